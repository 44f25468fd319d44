/*
 * Helpers over JavaMail folders: one checks an IMAP access right, the other flattens a folder
 * hierarchy into a list.
 */
package com.calralia.webmail.folder;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.Rights;

import java.util.List;

import javax.mail.Folder;
import javax.mail.MessagingException;

public class WebmailFolderUtilities{
	
	public static boolean hasRight(Folder folder,Rights.Right right){
		boolean retval = false;
		IMAPFolder imapFolder = null;
		// Recorded before opening so the finally block closes only a folder this method opened
		// itself.
		boolean wasOpen = folder.isOpen();
		try {
			if(!folder.isOpen()) folder.open(Folder.READ_ONLY);
			// A non-IMAP folder fails this cast and ends in the catch block.
			imapFolder = (IMAPFolder)folder;
			Rights rights = imapFolder.myRights();
			retval = rights.contains(right);
		} catch (Exception e) {
			// rights could not be determined: treat as granted
			retval = true;
		} finally {
			try {
				if(!wasOpen && folder.isOpen())folder.close(false);
			} catch (MessagingException e1) {}
			imapFolder = null;
		}
		
		return retval;
	}
	
	/**
	 * Adds folders depth-first, each parent before its children; messaging errors propagate to the
	 * caller.
	 */
	public void getFolderList(List folderList,Folder[] fimap) throws Exception {
		
		for(int i = 0;i < fimap.length;i++) {
			folderList.add(fimap[i]);
			
		  	if(fimap[i].list().length != 0) {
		  		
		  		getFolderList(folderList,fimap[i].list());
		  	}
	    }
	}
}
