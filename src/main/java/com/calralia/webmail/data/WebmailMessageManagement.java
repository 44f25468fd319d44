package com.calralia.webmail.data;

import java.util.Vector;

/**
 * The stores extracted from one message in depth-first order: index 0 is the message itself,
 * the later ones are the messages embedded in it (message/rfc822).
 */
public class WebmailMessageManagement extends Vector{

	public WebmailMessageManagement(){
	}

	/**
	 * Appends a store.
	 */
	public void addNode(WebmailMessageStore wms){
		add(wms);
	}

	/**
	 * Returns the store at index, or null when there is none (also for an empty list).
	 */
	public WebmailMessageStore getStore(int index){
		if(index < 0 || index >= size())
			return null;
		return (WebmailMessageStore)get(index);
	}
}
