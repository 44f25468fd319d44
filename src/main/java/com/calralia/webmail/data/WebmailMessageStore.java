package com.calralia.webmail.data;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One message being composed, or one message (or embedded message) taken apart for a reply,
 * forward or draft: the compose mode, the headers as text, the text bodies and the list of
 * attachment parts.
 *
 * The parts are kept in order. Each is a Hashtable with the keys "partLevel" (Integer),
 * "content-type", "filename", "fileLocation" (the file on disc; left out for parts that stay on
 * the IMAP server) and "size"; a null value leaves its key out.
 *
 * Removing parts: removePart only marks the part, so that the indexes of the other parts stay
 * as the page showed them while several parts are removed one after the other by those
 * indexes (getPart and removePart use the same indexes). The marked parts are dropped when the
 * list is next read or extended (getPartCount, getPartElement, addPart).
 */
public class WebmailMessageStore {

	/** The key of this store in the session's WebmailMessagePool. */
	public String composeUID;

	/** Compose mode, from the request's "act". */
	public boolean reply = false;
	public boolean replyall = false;
	public boolean forward = false;
	public boolean draft = false;
	public boolean notification = false;
	public boolean is_new = false;

	/** UID (as text) and folder full name of the original message. */
	public String messageID;
	public String folder;

	/** Set for a multipart/alternative with at least two parts. */
	public boolean multipartAlternative = false;

	/** For an embedded message: its nesting level and its part number. */
	public int messageLevel;
	public int partLevel;

	private String from;
	private String to;
	private String cc;
	private String bcc;
	private String replyTo;
	private String subject;
	private String sentDate;
	private String inReplyTo;
	private String references;
	private String priority;

	private StringBuffer mailText = new StringBuffer();
	private StringBuffer htmlMailText = new StringBuffer();

	private boolean appendvCard = false;
	private boolean dispositionNotification = false;

	private Vector parts = new Vector();

	/** Parts marked by removePart and not yet dropped from parts. */
	private Vector removedParts = new Vector();

	public WebmailMessageStore(){
	}

	public void setFrom(String from){ this.from = from; }
	public String getFrom(){ return from; }

	public void setTo(String to){ this.to = to; }
	public String getTo(){ return to; }

	public void setCC(String cc){ this.cc = cc; }
	public String getCC(){ return cc; }

	public void setBCC(String bcc){ this.bcc = bcc; }
	public String getBCC(){ return bcc; }

	public void setReplyTo(String replyTo){ this.replyTo = replyTo; }
	public String getReplyTo(){ return replyTo; }

	public void setSubject(String subject){ this.subject = subject; }
	public String getSubject(){ return subject; }

	/** The date is kept as formatted text. */
	public void setSentDate(String sentDate){ this.sentDate = sentDate; }
	public String getSentDate(){ return sentDate; }

	public void setInReplyTo(String inReplyTo){ this.inReplyTo = inReplyTo; }
	public String getInReplyTo(){ return inReplyTo; }

	public void setReferences(String references){ this.references = references; }
	public String getReferences(){ return references; }

	/** "1" to "5"; null means not set. */
	public void setPriority(String priority){ this.priority = priority; }
	public String getPriority(){ return priority; }

	/** The plain text body; it starts empty, and null clears it. */
	public void setMailText(StringBuffer mailText){ this.mailText = mailText; }
	public StringBuffer getMailText(){ return mailText; }

	/** The HTML body; it starts empty. */
	public void setHTMLMailtext(StringBuffer htmlMailText){ this.htmlMailText = htmlMailText; }
	public StringBuffer getHTMLMailText(){ return htmlMailText; }

	public void appendvCard(boolean appendvCard){ this.appendvCard = appendvCard; }
	public boolean appendvCard(){ return appendvCard; }

	public void dispositionNotification(boolean dispositionNotification){
		this.dispositionNotification = dispositionNotification;
	}
	public boolean dispositionNotification(){ return dispositionNotification; }

	/**
	 * Appends a part. partLevel is -1 for uploaded files; fileLocation is null for parts that
	 * stay on the IMAP server.
	 */
	public void addPart(int partLevel, String contentType, String filename, String fileLocation, String size){
		dropRemovedParts();
		Hashtable part = new Hashtable();
		part.put("partLevel", Integer.valueOf(partLevel));
		if(contentType != null) part.put("content-type", contentType);
		if(filename != null) part.put("filename", filename);
		if(fileLocation != null) part.put("fileLocation", fileLocation);
		if(size != null) part.put("size", size);
		parts.add(part);
	}

	public int getPartCount(){
		dropRemovedParts();
		return parts.size();
	}

	/**
	 * Returns the value of key for the part at index, or null when the part has none.
	 */
	public Object getPartElement(int index, String key){
		dropRemovedParts();
		return ((Hashtable)parts.get(index)).get(key);
	}

	/**
	 * Returns the part at index, by the indexes in force before any removePart since the list was
	 * last read.
	 */
	public Hashtable getPart(int index){
		return (Hashtable)parts.get(index);
	}

	/**
	 * Marks the part at index as removed; the other parts keep their indexes until the list is
	 * next read (see the class comment).
	 */
	public void removePart(int index){
		removedParts.add(parts.get(index));
	}

	private void dropRemovedParts(){
		if(removedParts.isEmpty())
			return;
		for(int i = parts.size() - 1; i >= 0; i--){
			for(int r = 0; r < removedParts.size(); r++){
				if(parts.get(i) == removedParts.get(r)){
					parts.remove(i);
					break;
				}
			}
		}
		removedParts.clear();
	}
}
