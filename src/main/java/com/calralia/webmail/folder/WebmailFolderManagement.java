/*
 * Renders a tree of WebmailFolderNode objects as HTML table rows written to a stream. It also
 * keeps a separate list of HashMap records for translating between folder ids, names and full
 * names. Callers set the root, image names and cell attributes first. writeFolder then writes one
 * title row for the root and recurses through writeSubFolder for each descendant, padding every
 * row to the same number of trailing cells. When sorting is on, writing reorders each node's
 * children in place, so the tree keeps that order afterwards.
 */
package com.calralia.webmail.folder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Vector;

public class WebmailFolderManagement	extends Vector{
	private WebmailFolderNode root;
	/**
	 * Each element is cast to a HashMap whose "id", "name" and "full_name" entries are read as
	 * Strings by the lookups below.
	 */
	private Vector folderList;
	
	private String trAttributes;
	private String imagePath;
	private String rootImage;
	private String rootText;
	private boolean sorted = false;
	private String tdAttributes;
	private String emptyImage;
	private String lineImage;
	/**
	 * Extra cells written after the root's title cell, in insertion order.
	 */
	private Vector endTitleTDs = new Vector();
	private String selectedFolder;

	
	public  WebmailFolderManagement() {
		
		folderList = new Vector();
		
		
	}
	
	public WebmailFolderNode getRoot(){return root;}
	
	
	public void setSelectedFolder(String selectedFolder) { 
	    this.selectedFolder = selectedFolder;
	}
	
	public void setLineImage(String lineImage) { this.lineImage = lineImage; }
	public void setEmptyImage(String emptyImage) { this.emptyImage = emptyImage; }
	
	public void setSorted(boolean sorted) { this.sorted = sorted; }
	public void setTRAttributes(String trAttributes) { this.trAttributes = trAttributes; }
	public void setTDAttributes(String tdAttributes) { this.tdAttributes = tdAttributes; }
	public void setRoot(WebmailFolderNode wfn) { this.root = wfn; }
	public void setRootText(String rootText) { this.rootText = rootText; }
	
	public void addTitleEndTD(String td) { endTitleTDs.add(td); }
	
	public void setImagePath(String imagePath) { this.imagePath = imagePath; }
	public void setRootImage(String rootImage) { this.rootImage = rootImage; }
	
	public Vector getFolderList(){
		return folderList;
	}
	
	/**
	 * Linear scan returning the "full_name" of the first entry whose "id" matches; with no match
	 * or an empty list the result is "INBOX".
	 */
	public String getFullName(String id){
		String fullname = "INBOX";
		
		for(int i = 0; i < folderList.size(); i++){
			HashMap tmp = (HashMap)folderList.elementAt(i);
			String tid = (String)tmp.get("id");
			
			if(tid != null && tid.equals(id)){
				return (String)tmp.get("full_name");
			}
		}
		
		return fullname;
	}
	
	/**
	 * Same scan, returning the "name" entry, also with "INBOX" as fallback.
	 */
	public String getName(String id){
		String fullname = "INBOX";
		
		for(int i = 0; i < folderList.size(); i++){
			HashMap tmp = (HashMap)folderList.elementAt(i);
			String tid = (String)tmp.get("id");
			
			if(tid != null && tid.equals(id)){
				return (String)tmp.get("name");
			}
		}
		
		return fullname;
	}
	
	/**
	 * Reverse lookup by "full_name"; returns "1" when nothing matches.
	 */
	public String getID(String full_name){
		String id = "1";
		
		for(int i = 0; i < folderList.size(); i++){
			HashMap tmp = (HashMap)folderList.elementAt(i);
			String fn = (String)tmp.get("full_name");
			
			if(fn != null && fn.equals(full_name)){
				return (String)tmp.get("id");
			}
		}
		
		return id;
	}
	
	/**
	 * Pre-order search that tests a node before its children and stops at the first hit, so with
	 * duplicate ids the earliest in child order wins; null start or no match gives null.
	 */
	public WebmailFolderNode getNode(WebmailFolderNode wfn,String id){
		WebmailFolderNode found = null;
		
		if(wfn == null)return found;
			
		if(wfn.getID().equals(id)){
			found = wfn;
		}else{
			WebmailFolderNode[] subfolders = wfn.getSubFolder();
			for(int i = 0; i < subfolders.length && found == null ;i++){
				found = getNode(subfolders[i],id);
			}
		}
		
		return found;
	}
	
	public void writeFolder(OutputStream os) {
		if(root == null) return;
		
		// Example: two title cells and a deepest node holding three cells give 3, so the title row
		// gets one filler cell.
		int endTDs =  Math.max(endTitleTDs.size(), maxEndTDs(root));
		
		write(os,"<tr");
		if(trAttributes != null){
			write(os," ");
			write(os,trAttributes);
		}
		write(os,"><td");
		if(tdAttributes != null){
			write(os," ");
			write(os,tdAttributes);
		}
		write(os," valign=\"bottom\">");
		if(rootImage != null){
			write(os,"<img src=\"");
			write(os,imagePath+rootImage);
			write(os,"\" align=\"absmiddle\">");
		}else write(os,"&nbsp;");
		if(rootText != null) write(os,rootText);
		else write(os,"&nbsp;");
		write(os,"</td>");
		
		
		
		for(int i = 0; i < endTitleTDs.size();i++){
			write(os,(String)endTitleTDs.get(i));
		}
		for(int i = 0; i < endTDs - endTitleTDs.size(); i++){
			write(os,"<td");
			if(tdAttributes != null){
				write(os," ");
				write(os,tdAttributes);
			}
			write(os,">&nbsp;</td>");
		}
		write(os,"</tr>\n");
		
		// Sorted before the children are read, so rows follow sort-text order.
		if(sorted){
			root.sortSubFolder();
		}
		WebmailFolderNode[] subfolders = root.getSubFolder();
		for(int i = 0; i < subfolders.length;i++){
			// The flag is false only for the last child and picks middle or end images.
			writeSubFolder(os,subfolders[i],endTDs,"",(i+1) < subfolders.length);
		}
	}
	
	/**
	 * anfang is the prefix of indentation images built by the ancestors; next is true when a later
	 * sibling follows. The node's image depends on whether it is a folder, whether a sibling
	 * follows, and for folders whether it has children (open) or not (closed).
	 */
	private void writeSubFolder(OutputStream os,WebmailFolderNode folder,int endTDs,
			String anfang,boolean next){
		write(os,"<tr");
		if(trAttributes != null){
			write(os," ");
			write(os,trAttributes);
		}
		write(os,">");
		write(os,"<td");
		if(tdAttributes != null){
			write(os," ");
			write(os,tdAttributes);
		}
		write(os,">");
		write(os,anfang);
		if(folder.getHREF() != null){
			write(os,"<a href=\"");
			write(os,folder.getHREF());

			write(os,"\">");
			
		}

		if(!folder.isFolder()){
			if(next){
				if(folder.getMiddleEntryImage() != null){
					write(os,"<img src=\"");
					write(os,imagePath+folder.getMiddleEntryImage());
					write(os,"\" border=\"0\" align=\"absmiddle\">");
				}
			}else{
				if(folder.getEndEntryImage() != null){
					write(os,"<img src=\"");
					write(os,imagePath+folder.getEndEntryImage());
					write(os,"\" border=\"0\" align=\"absmiddle\">");
				}
			}	
		}else{
			if(next){
				if(folder.hasSubFolder()){
					if(folder.getMiddleFolderImageOpen() != null){
						write(os,"<img src=\"");
						write(os,imagePath+folder.getMiddleFolderImageOpen());
						write(os,"\" border=\"0\" align=\"absmiddle\">");
						
					}
				}else{
					if(folder.getMiddleFolderImageClosed() != null){
						write(os,"<img src=\"");
						write(os,imagePath+folder.getMiddleFolderImageClosed());
						write(os,"\" border=\"0\" align=\"absmiddle\">");
						
					}
				}			
			}else{
				if(folder.hasSubFolder()){
					if(folder.getEndFolderImageOpen() != null){
						write(os,"<img src=\"");
						write(os,imagePath+folder.getEndFolderImageOpen());
						write(os,"\" border=\"0\" align=\"absmiddle\">");
						
					}
				}else{
					if(folder.getEndFolderImageClosed() != null){
						write(os,"<img src=\"");
						write(os,imagePath+folder.getEndFolderImageClosed());
						write(os,"\" border=\"0\" align=\"absmiddle\">");
						
					}
				}			
			}
		}
		if(folder.getHREF() != null) write(os,"</a>");
		write(os,folder.getEntryText());
		write(os,"</td>");
		
		String[] endTD = folder.getEndTDs();
		for(int i = 0; i < endTD.length; i++){
			write(os,endTD[i]);
		}
		
		// endTDs is at least this node's count because maxEndTDs saw every node, so each row ends
		// with exactly endTDs cells after the first.
		for(int i = 0; i < endTDs - endTD.length; i++){
			write(os,"<td");
			if(tdAttributes != null){
				write(os," ");
				write(os,tdAttributes);
			}
			write(os,">&nbsp;</td>");
		}
		write(os,"</tr>\n");
		
		// hasSubFolder is false for nodes not marked as folders, so children of plain entries are
		// not written.
		if(folder.hasSubFolder()){
			StringBuffer sb = new StringBuffer(anfang);
			sb.append("<img src=\"");
			
			// With a later sibling the descendants get the line image to continue the connector;
			// under a last child they get the empty image. Example: a grandchild of a non-last
			// top-level folder starts with one line image.
			if(next){
				if(lineImage != null){
					sb.append(imagePath+lineImage);
				}
			}else{
				if(emptyImage != null){
					sb.append(imagePath+emptyImage);
				}
			}
			sb.append("\" align=\"absmiddle\">");
			if(sorted){
				folder.sortSubFolder();
			}
			WebmailFolderNode[] subfolders = folder.getSubFolder();
			for(int i = 0; i < subfolders.length;i++){
				writeSubFolder(os,subfolders[i],endTDs,sb.toString(),(i+1) < subfolders.length);
			}
		}
	}
	
	
	
	/**
	 * Largest end-cell count over this node and all descendants, walked regardless of the folder
	 * flag.
	 */
	private int maxEndTDs(WebmailFolderNode temp){
		int retint = temp.getNumEndTDs();
		WebmailFolderNode[] subfolders = temp.getSubFolder();
		for(int i = 0; i < subfolders.length; i++){
			retint = Math.max(retint,maxEndTDs(subfolders[i]));
		}
		return retint;
	}
	
	/**
	 * Each fragment is encoded as UTF-8 and flushed at once.
	 */
	private void write(OutputStream os, String text) {
		try {
			os.write(text.getBytes("UTF-8"));
			os.flush();
		} catch (IOException ioe) {
			// Stops the tree, so that the caller learns that the output is incomplete.
			throw new UncheckedIOException(ioe);
		}
	}


	
}
