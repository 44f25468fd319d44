/*
 * Holds one entry of the folder tree: mail data (name, full name, id, total and unread counts),
 * display data (entry text, link, image names by position, extra table cells) and a list of
 * children. Children live in a Vector; getSubFolder hands out a fresh array on each call, and
 * sortSubFolder replaces the Vector with one ordered by sort text through compareTo.
 */
package com.calralia.webmail.folder;

import java.util.Arrays;
import java.util.Vector;

public class WebmailFolderNode implements Comparable{
	private Vector subFolders;
	private String folderName;
	private String fullName;
	private boolean folder;
	/**
	 * Index 0 is the total message count, index 1 the unread count.
	 */
	private int[] messageCount;
	private Vector endTDs;
	private String href;
	private String sortText;
	private String entryText;
	private String folderImage;
	private String tdAttributes;
	
	private String middleEntryImage;
	private String endEntryImage;
	
	

	private String middleFolderImageOpen;
	private String middleFolderImageClosed;
	
	private String endFolderImageOpen;
	private String endFolderImageClosed;
	
	private String id;

	
	/**
	 * Defaults keep the strings non-null; an empty sort text orders before any non-empty one.
	 */
	public WebmailFolderNode()
	
	{
	    subFolders = new Vector();
		folderName = "";
		fullName = "";
		folder = false;	
		messageCount = new int[2];
		endTDs = new Vector();
		sortText = "";
		entryText = "";
		id = "0";
		
	}
	
	/**
	 * Copies only the six position images and the td attributes; children, texts, id and counts
	 * start at constructor defaults, giving an empty node styled like this one.
	 */
	public WebmailFolderNode cloneWithImages(){
		WebmailFolderNode retval = new WebmailFolderNode();
		retval.setMiddleFolderImageClosed(middleFolderImageClosed);
		retval.setEndFolderImageClosed(endFolderImageClosed);
		retval.setMiddleFolderImageOpen(middleFolderImageOpen);
		retval.setEndFolderImageOpen(endFolderImageOpen);
		retval.setMiddleEntryImage(middleEntryImage);
		retval.setEndEntryImage(endEntryImage);
		retval.setTDAttributes(tdAttributes);
		return retval;
	}
	
	
	public void setID(String id){this.id = id;}
	public String getID(){return id;}

	
	public void setMiddleEntryImage(String middleEntryImage) { this.middleEntryImage = middleEntryImage; }
	public String getMiddleEntryImage() { return middleEntryImage; }
	public void setEndEntryImage(String endEntryImage) { this.endEntryImage = endEntryImage; }
	public String getEndEntryImage() { return endEntryImage;} 

	public void setMiddleFolderImageOpen(String middleFolderImageOpen) { this.middleFolderImageOpen = middleFolderImageOpen; }
	public String getMiddleFolderImageOpen() { return middleFolderImageOpen; }
	public void setMiddleFolderImageClosed(String middleFolderImageClosed) { this.middleFolderImageClosed = middleFolderImageClosed; }
	public String getMiddleFolderImageClosed() { return middleFolderImageClosed; }
	public void setEndFolderImageOpen(String endFolderImageOpen) { this.endFolderImageOpen = endFolderImageOpen; }
	public String getEndFolderImageOpen() { return endFolderImageOpen; }
	public void setEndFolderImageClosed(String endFolderImageClosed) { this.endFolderImageClosed = endFolderImageClosed; }
	public String getEndFolderImageClosed() { return endFolderImageClosed; }

	public void setEntryText(String entryText) { this.entryText = entryText ; }
	public String getEntryText() { return entryText; }
	
	public void setFolderImage(String folderImage) { this.folderImage = folderImage; }
	public String getFolderImage() { return folderImage; }
	
	public void setName(String folderName)
	{
		this.folderName = folderName;
	}
	public void setFullName(String fullName){
	    this.fullName = fullName;
	}
	
	public void setFolder(boolean folder){
		this.folder = folder;
	}
	
	public void setMessageCount(int mc){
		messageCount[0] = mc;
	}
	public void setUnreadMessageCount(int nmc){
		messageCount[1] = nmc;
	}
	
	public void addSubFolder(WebmailFolderNode subFolder) {
		this.subFolders.add(subFolder);
	}
	
	public void addEndTD(String td){
		endTDs.add(td);
	}
	
	public void setHREF(String href){
		this.href = href;
	}
	
	public void setTDAttributes(String tdAttributes) { this.tdAttributes = tdAttributes; }
	public String getTDAttributes() { return tdAttributes; }
	
	/**
	 * Returns a new array, so changing it does not alter the stored cells.
	 */
	String[] getEndTDs(){
		String[] retval = new String[endTDs.size()];
		for(int i = 0; i < endTDs.size(); i++){
			retval[i] = (String)endTDs.get(i);
		}
		
		return retval;
	}
	
	String getHREF(){
		return href; 
	}
	
	int getNumEndTDs(){
		return endTDs.size();
	}
	
	public String getName(){	
		return folderName; 
	}
	public String getFullName(){ return fullName; }
	
	/**
	 * True only when the node is marked as a folder and has at least one child.
	 */
	public boolean hasSubFolder(){ return (folder && subFolders.size() != 0); } 
	public boolean isFolder(){ return folder; } 
	public int getMessageCount(){ return messageCount[0]; }
	public int getUnreadMessageCount(){ return messageCount[1]; }
	/**
	 * Child references in insertion order; an empty array when there are none.
	 */
	public WebmailFolderNode[] getSubFolder(){ 
		WebmailFolderNode[] retval;
		retval = new WebmailFolderNode[subFolders.size()];
		for(int i = 0; i < subFolders.size(); i++){
			retval[i] = (WebmailFolderNode)subFolders.get(i);
		}
		
		return retval; 
	}
	
	/**
	 * Arrays.sort on objects is stable, so nodes with equal sort text keep their insertion order;
	 * the Vector is replaced rather than reordered in place.
	 */
	void sortSubFolder(){
		WebmailFolderNode[] folders = getSubFolder();
		Arrays.sort(folders);
		
		subFolders = new Vector();
		for(int i = 0; i < folders.length;i++){
			subFolders.add(folders[i]);
		}
	}
	
	public void setSortText(String sortText){
		this.sortText = sortText;
	}
	
	private String getSortText(){
		return sortText;
	}
	
	/**
	 * The cast makes any argument other than a WebmailFolderNode throw ClassCastException. String
	 * comparison is case-sensitive by UTF-16 code unit, so "Zebra" sorts before "apple".
	 */
	public int compareTo(Object obj) throws ClassCastException {
		WebmailFolderNode other = (WebmailFolderNode)obj;
		
	    return sortText.compareTo(other.getSortText());
	}

}
