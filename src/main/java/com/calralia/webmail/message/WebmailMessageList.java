package com.calralia.webmail.message;

import com.calralia.webmail.InitWorker;
import com.calralia.webmail.data.TreeNode;
import com.calralia.webmail.imap.IMAPCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.search.AndTerm;
import javax.mail.search.BodyTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.RecipientStringTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

/**
 * Holds a list of Messages.
 * This list supports server and client side searching and sorting.
 * In addition a display portion (maxHop) can be set, that is returned when getList() is called.
 * @see #getList()
 */
public class WebmailMessageList {
	
	/* VARIABLES */
	
	protected List wmiList = new ArrayList();
	
	/**
	 * currentPos is the start of the display window, maxHop its size (0 shows the whole list), and
	 * nextHop the exclusive end that getList() sets.
	 */
	public int currentPos = 0;
	public int maxHop = 0;
	public int nextHop = 0;
	public int msgCount   = 0;
	
	public boolean serverSearch = false;
	public boolean serverSort   = false;
	public String 	  sortCrit   = "REVERSE DATE";
	public boolean thread       = false;
	
	/**
	 * Allows at most one retry per instance. Nothing in this class sets it back to false.
	 */
	public boolean getListFailed = false;
	
	/* METHODS */
	
	/**
	 * Returns the message that is at a given position inside of the main list.
	 * @param index the position of the messge
	 * @return the message at the position index
	 */
	public Message get(int index) {
		return (Message)wmiList.get(index);
	}
	
	/**
	 * Returns the size of the main list.
	 * @return the number of messages in the main list
	 */
	public int size() {
		return wmiList.size();
	}
	
	/**
	 * Returns the display list (maxHop). This depends on the current position currentPos.
	 * @return the display list.
	 */
	public List getList() {
		// For example, currentPos 40, maxHop 20 and 50 messages give nextHop 50 and entries 40 to
		// 49. If currentPos is at or past the end, the whole list is returned.
		if((maxHop>0)&&((currentPos<size()))) {
			nextHop = currentPos + maxHop;
			if(nextHop>size()) nextHop = size();
			return getSubList(currentPos, nextHop);
		} else {
			return wmiList;
		}
	}
	
	/**
	 * Sorts the main list according to the given criterion.
	 * @param sort defines the sort criterion
	 */
	public void sortList(Comparator sort) {
		if(wmiList!=null) Collections.sort(wmiList, sort);
	}
	
	/**
	 * Cleans up.
	 */
	@Override
	public void finalize() {
		if(wmiList!=null) wmiList.clear();
	}
	
	/**
	 * Returns a portion of the main list that is between a start and end position.
	 * @param fromIndex the start index
	 * @param toIndex the end index
	 * @return the portion of the main list as List instance
	 */
	public List getSubList(int fromIndex, int toIndex) {
		// The returned list is a view backed by the main list, not a copy.
		return wmiList.subList(fromIndex, toIndex);
	}
	
	/**
	 * Searches for the given terms.
	 * Currenty only the intersection of all fields is returned (AND).
	 * Additional search criteria must be integrated here.
	 * @param f the mailbox to search
	 * @param searchSubFolder searches also sub-mailboxes of the given mailbox when set to true
	 * @param searchTypesOrig contains the search criteria
	 */
	public void createWebmailMessageListSearch(Folder f, boolean searchSubFolder, List searchTypesOrig) throws Exception {
		try{
			wmiList = new ArrayList();
			
			msgCount  = this.size();
			
			List searchTypes = new ArrayList();
			// Each entry is a String[] of {field, text}. Pairs with an empty field or text are
			// dropped.
			for(int i=0; i<searchTypesOrig.size(); i++) {
				String searchFor  = ((String[])searchTypesOrig.get(i))[0];
				String searchCrit = ((String[])searchTypesOrig.get(i))[1];
				if((searchFor.length()!=0)&&(searchCrit.length()!=0)) searchTypes.add(searchTypesOrig.get(i));
			}
			
			SearchTerm[] sta  = new SearchTerm[searchTypes.size()];
			for(int i=0; i<searchTypes.size(); i++) {
				String searchFor  = ((String[])searchTypes.get(i))[0];
				String searchCrit = ((String[])searchTypes.get(i))[1];
				
				SearchTerm st = null;
				
				// Any field name other than these four searches the message body.
				if(searchFor.equals("FROM"))
					st = new FromStringTerm(searchCrit);
				else
				if(searchFor.equals("TO"))
					st = new RecipientStringTerm(Message.RecipientType.TO, searchCrit);
				else
				if(searchFor.equals("CC"))
					st = new RecipientStringTerm(Message.RecipientType.CC, searchCrit);
				else
				if(searchFor.equals("SUBJECT"))
					st = new SubjectTerm(searchCrit);
				else st = new BodyTerm(searchCrit);
					
				sta[i] = st;
			}			
			// With no usable criteria, nothing is searched and the list stays empty.
			if((sta!=null)&&(sta.length!=0)) this.dumpFolder(wmiList, searchSubFolder, f, sta);
			
			msgCount  = this.size();
		
		}catch (Exception e) {
			InitWorker.log("Exception", "WebmailMessageList/createServerWebmailMessageListSearch", "Unable to fetch messages", "unkown", e);
			
			// Only a MessagingException triggers the single retry. Other exceptions are logged and
			// leave whatever the list holds.
			if(e instanceof MessagingException) {
				// Search failed. Retry it!
				if(serverSort) {
					serverSort = false;
				}
				if(!getListFailed) {
					// Okay, retry it!
					getListFailed = true;
					this.createWebmailMessageListSearch(f, searchSubFolder, searchTypesOrig);
				}
			}
		}
	}
	
	/**
	 * Adds every match from this folder and, when asked, from all folders below it. Unsubscribed
	 * folders and folders that cannot hold messages add nothing, but their sub-folders are still
	 * visited.
	 */
	private void dumpFolder(List wmiList, boolean searchSubFolders, Folder tmpFolder, SearchTerm[] sta) throws Exception {
		
		if((tmpFolder.isSubscribed()) && ((tmpFolder.getType() & Folder.HOLDS_MESSAGES) != 0)) {
			if (!tmpFolder.isOpen()) {
				try {
					// If the folder cannot be opened for writing, it is opened read-only instead.
					tmpFolder.open(Folder.READ_WRITE);
				} catch (MessagingException ex) {
					tmpFolder.open(Folder.READ_ONLY);
				}
			}
			
			FetchProfile fp = new FetchProfile();
			fp.add(FetchProfile.Item.ENVELOPE);
			fp.add(FetchProfile.Item.FLAGS);
			
			try {
				Message[] msgs = tmpFolder.search(new AndTerm(sta));
						
				tmpFolder.fetch(msgs, fp);
			
				for (int i = 0; i < msgs.length; i++)
					wmiList.add(msgs[i]);
			} finally {
				// close(false) leaves messages flagged as deleted in place.
				if (tmpFolder.isOpen()) tmpFolder.close(false);
			}
		}
		
		if(searchSubFolders)
			for (int i = 0; i < tmpFolder.list().length; i++)
				this.dumpFolder(wmiList, searchSubFolders, tmpFolder.list()[i], sta);
		else
			return;
	}

	/**
	 * Builds a list of messages by a given search and (when neccessary) a given sort criterion.
	 * During process it is determined if client side sorting or searching is needed(server side is ok, if this feature is supported by the server).
	 * If no search nor sort criterion was given, all messages will be added to the list.
	 * The given sort or search criterion is compared against that list's metadata.
	 * Thread is set, if the message list should be threaded.
	 * @param f Contains the mailbox name
	 * @param searchFor Contains the criterion, that is either FROM, TO, CC, SUBJECT or TEXT
	 * @param searchCrit Contains the searched content
	 */
	public void createWebmailMessageList(Folder f, String searchFor, String searchCrit) throws Exception {
		
		try{
			// Lower-cased once here because the client-side matchers below compare it against
			// lower-cased header text.
			if(searchCrit!=null) searchCrit = searchCrit.toLowerCase();
			
			if(!f.isOpen()) {
				try {
					f.open(Folder.READ_WRITE);
				} catch (MessagingException ex) {
					f.open(Folder.READ_ONLY);
				}
			}
			
			StringBuffer data = new StringBuffer(1000);
			
			FetchProfile	fp = new FetchProfile();
			fp.add(FetchProfile.Item.ENVELOPE);
			fp.add(FetchProfile.Item.FLAGS);
			
			if((searchFor!=null)&&(searchCrit!=null)) {
				// TEXT always goes to the server because the client-side branch has no body
				// matcher; there it would match nothing.
				if((searchFor.equals("TEXT"))||(serverSearch)) {
					// server-side searching is possible
					SearchTerm st;
					
					if(searchFor.equals("FROM"))
						st = new FromStringTerm(searchCrit);
					else
					if(searchFor.equals("TO"))
						st = new RecipientStringTerm(Message.RecipientType.TO, searchCrit);
					else
					if(searchFor.equals("CC"))
						st = new RecipientStringTerm(Message.RecipientType.CC, searchCrit);
					else
					if(searchFor.equals("SUBJECT"))
						st = new SubjectTerm(searchCrit);
					else st = new BodyTerm(searchCrit);
					
					Message[] msgs = f.search(st);
					
					f.fetch(msgs, fp);
						
					wmiList = new ArrayList(msgs.length);
					
					for (int i = 0; i < msgs.length; i++) {
						// When threading or sorting on the server, only message numbers are
						// collected, for example "3,7,12", and the list is filled later.
						if((thread)||(serverSort)) {
							data.append(msgs[i].getMessageNumber());
							if(i<msgs.length-1) data.append(",");
						} else {
							wmiList.add(msgs[i]);
						}
					}
				}
				else{
					// client-side searching is needed, fetch all msgs and filter them
					Message[] msgs = f.getMessages();
					
					f.fetch(msgs, fp);
										
					wmiList = new ArrayList();
					for(int i=0; i<msgs.length; i++) {
						boolean found = false;
						
						if(searchFor.equals("FROM"))
							found = this.searchFrom(msgs[i], searchCrit);
						else
						if(searchFor.equals("TO"))
							found = this.searchTo(msgs[i], searchCrit);
						else
						if(searchFor.equals("CC"))
							found = this.searchCC(msgs[i], searchCrit);
						else
						if(searchFor.equals("SUBJECT"))
							found = this.searchSubject(msgs[i], searchCrit);
						
						if(found) {
							if((thread)||(serverSort)) {
								if(data.length()!=0) data.append(",");
								data.append(msgs[i].getMessageNumber());
							} else {
								wmiList.add(msgs[i]);
							}
						}
					}
				}
			} else {
				// "ALL" takes the place of a number list when there is no search.
				if((thread)||(serverSort))
					data.append("ALL");
				else{
					Message[] msgs = f.getMessages();
					
					f.fetch(msgs, fp);
					
					wmiList = new ArrayList(msgs.length);
					for (int i = 0; i < msgs.length; i++) wmiList.add(msgs[i]);
				}
			}
			
			// In threaded mode, entries are String[] pairs of node data and indent depth rather
			// than Message objects, so callers must not read them through get().
			if(thread) {
				wmiList = new ArrayList();
				getRootThreadedList(new IMAPCommand().getThreadList(f, data), f, "");
			} else {
				// Empty data means no matches, so the list stays empty and no sort request is
				// made.
				if((serverSort)&&(data.length()!=0))
					wmiList = new IMAPCommand().getServerSortList(f, sortCrit, data);
			}
			
			msgCount  = this.size();
			
			data = null;
			
		}catch (Exception e) {
			InitWorker.log("Exception", "WebmailMessageList/createServerWebmailMessageList", "Unable to fetch messages", "unkown", e);
			
			// The retry turns off server sorting and threading, so the second attempt builds a
			// plain list.
			if(e instanceof MessagingException) {
				// Search failed. Retry it!
				if(serverSort) {
					// Retry it without server sorting!
					serverSort = false;
				}
				if(thread) {
					// Retry it without server threading!
					thread = false;
				}
				if(!getListFailed) {
					// Okay, retry it!
					getListFailed = true;
					this.createWebmailMessageList(f, searchFor, searchCrit);
				}
			}
		}
	}
	
	/**
	 * Root threads are walked from last to first and their children in order. The depth is the
	 * indent length, so a root is 0 and its child is 1.
	 */
	private void getRootThreadedList(List threads, Folder folder, String indent) {
		try{
			for(int i=threads.size()-1; i>=0; i--) {
				TreeNode actual = (TreeNode)threads.get(i);
				wmiList.add(new String[]{actual.nodeData.toString(), String.valueOf(indent.length())});
				
				List childs = actual.getChilds();
				getSubThreadedList(childs, folder, indent+" ");
			}
		}catch(Exception e) {
			InitWorker.log("Exception", "WebmailMessageList/getThreadedList", "Unable to fetch threaded message list.", "unkown", e);
		}		
	}
	
	private void getSubThreadedList(List threads, Folder folder, String indent) {
		try{
			for(int i=0; i<threads.size(); i++) {
				TreeNode actual = (TreeNode)threads.get(i);
				wmiList.add(new String[]{actual.nodeData.toString(), String.valueOf(indent.length())});
				
				List childs = actual.getChilds();
				getSubThreadedList(childs, folder, indent+" ");
			}
		}catch(Exception e) {
			InitWorker.log("Exception", "WebmailMessageList/getThreadedList", "Unable to fetch threaded message list.", "unkown", e);
		}
	}
	
	/**
	 * searchCrit must already be lower case; a match is any substring of the lower-cased
	 * addresses.
	 */
	private boolean searchFrom(Message msg, String searchCrit) throws MessagingException {
		if((msg.getFrom()!=null)&&(WebmailMessageTools.getAllAddresses(msg.getFrom()).toLowerCase().indexOf(searchCrit)!=-1))
			return true;
		else
			return false;
	}
	
	private boolean searchTo(Message msg, String searchCrit) throws MessagingException {
		if((msg.getRecipients(Message.RecipientType.TO)!=null)&&
		   (WebmailMessageTools.getAllAddresses(msg.getRecipients(Message.RecipientType.TO)).toLowerCase().indexOf(searchCrit)!=-1))
			return true;
		else
			return false;
	}
	
	private boolean searchCC(Message msg, String searchCrit) throws MessagingException {
		if((msg.getRecipients(Message.RecipientType.CC)!=null)&&
		   (WebmailMessageTools.getAllAddresses(msg.getRecipients(Message.RecipientType.CC)).toLowerCase().indexOf(searchCrit)!=-1))
			return true;
		else
			return false;
	}
	
	private boolean searchSubject(Message msg, String searchCrit) throws MessagingException {
		if((msg.getSubject()!=null)&&(msg.getSubject().toLowerCase().indexOf(searchCrit)!=-1))
			return true;
		else
			return false;
	}
}
