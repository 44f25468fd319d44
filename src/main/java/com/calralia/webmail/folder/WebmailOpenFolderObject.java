/*
 * Tracks which folder ids are expanded in a tree view, as a set of strings, plus a selected folder
 * string.
 */
package com.calralia.webmail.folder;

import java.util.HashSet;

public class WebmailOpenFolderObject{
	private HashSet opendirs;
	private String selectedFolder;
	
	
	public WebmailOpenFolderObject(){
		opendirs = new HashSet();
		
	}
	
	public boolean isOpen(String id){
		
		return opendirs.contains(id);
	}	
	
	/**
	 * Adding an id that is already open has no effect.
	 */
	public void setOpen(String id){
			
		opendirs.add(id);
		
	}

	/**
	 * Removing an id that is not open does nothing.
	 */
	public void setClose(String id){
		
		opendirs.remove(id);
	}
	 public void setSelectedFolder(String selectedFolder) {
	        this.selectedFolder = selectedFolder;
	    }
	 
	 public String getSelectedFolder(){
	     return selectedFolder;
	 }
	
	/**
	 * Returns the live set, so changes made through it affect isOpen.
	 */
	public HashSet getOpenFolderObjects(){ return opendirs; }

}
