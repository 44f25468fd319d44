package com.calralia.webmail.data;

import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

/**
 * The compose stores of one session, kept under a composeUID that is unique and safe to put
 * into a URL without encoding.
 */
public class WebmailMessagePool {
	private Hashtable pool = new Hashtable();

	public WebmailMessagePool(){
	}

	/**
	 * Keeps the store and returns its new composeUID.
	 */
	public String addNewMessage(WebmailMessageStore wms){
		String composeUID = UUID.randomUUID().toString().replace("-", "");
		pool.put(composeUID, wms);
		return composeUID;
	}

	/**
	 * Returns the store kept under composeUID, or null for an unknown or null id.
	 */
	public WebmailMessageStore getMessage(String composeUID){
		if(composeUID == null)
			return null;
		return (WebmailMessageStore)pool.get(composeUID);
	}

	/**
	 * Drops the store kept under composeUID; an unknown or null id is ignored.
	 */
	public void removeMessage(String composeUID){
		if(composeUID != null)
			pool.remove(composeUID);
	}

	/**
	 * Returns the pool itself (composeUID to store), not a copy: removing through it removes from
	 * the pool.
	 */
	public Map getMessagePool(){
		return pool;
	}
}
