package com.calralia.webmail;

import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.webmail.data.WebmailMessagePool;
import com.calralia.webmail.folder.WebmailFolderManagement;
import com.calralia.webmail.folder.WebmailOpenFolderObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class will be called when the user performs a logout and the nas-session / user is still valid.
 */
public class UserLogout extends com.calralia.server.UserLogout {

	static {
		// Loading the class registers the single instance with the base class. The private
		// constructor prevents any other instance.
		com.calralia.server.UserLogout.registerUserLogout(new UserLogout());
	}
	
	/**
	 * Private constructor
	 */
	private UserLogout() {		 
		// singleton
	}
	
	/**
	 * Do the main logout.
	 */
	public void logout(Map global) {

		// DELETE TEMPORARY OBJECT(S)
		deleteTemporaryObjects(global);

		// STORE USER SETTINGS!
		storeSettings(global);
		
		// JUST LOG CURRENT MEMORY USAGE
        long totalMemory = Runtime.getRuntime().totalMemory() / 1024;
        // Figures are in KB, and used memory is total minus free. For example, 262144 total and
        // 65536 free log 196608 used.
        long freeMemory = Runtime.getRuntime().freeMemory() / 1024;
        long usedMemory = totalMemory - freeMemory;

        InitWorker.log("System-Information", "UserLogout", "Closing session - Getting Java-VM stats ..." + "\n" +
        												   "VM Total Memory : " + DecimalFormat.getNumberInstance().format(totalMemory) + " KB" + "\n" +
        												   "VM Free Memory  : " + DecimalFormat.getNumberInstance().format(freeMemory) + " KB" + "\n" +
        												   "VM Used Memory  : " + DecimalFormat.getNumberInstance().format(usedMemory) + " KB", global.get("NAS_USER").toString());		
	}

	/**
	 * Deletes uploaded temporary files on disc and cleans up the message pool.
	 */
	private void deleteTemporaryObjects(Map global) {

		// DELETING UPLOADED FILE(S) FROM ATTACHMENTS
		try {
			Iterator i = global.keySet().iterator();
			while (i.hasNext()) {
				String key = i.next().toString();
				// Keys with this prefix hold file paths. Only files that exist are deleted, and
				// the result of delete is not checked.
				if (key.startsWith("DELETEUPLOADFILE")) {
					String filename = global.get(key).toString();
					File f = new File(filename);
					if (f.exists()) {
						ComfireLogger.log("INFO: " + global.get("NAS_USER").toString() + " - Deleting temporary file: " + filename, 5);
						f.delete();
						i.remove(); // REMOVE FROM GLOBAL
					}
				}
			}
		} catch (Exception e) {
			ComfireLogger.log("WARN: " + global.get("NAS_USER").toString() + " - Unable to delete temporary file(s).", 3);			
		}
				
		// DELETING WebmailMessagePool for CHILD OBJECTS
		try {
			if (global.containsKey("wmp")) {
				WebmailMessagePool wmp = (WebmailMessagePool)global.get("wmp");
				// CLEAN ALL MESSAGES IN POOL
				java.util.Iterator it = wmp.getMessagePool().keySet().iterator();
				while (it.hasNext()) {
					String key = it.next().toString();
					// Removing through the iterator keeps the iteration over the pool map valid.
					it.remove();
					wmp.removeMessage(key);
				}
				wmp = null; // NULL DOWN the object
			}
		} catch (Exception e) {
			e.printStackTrace();
			ComfireLogger.log("WARN: " + global.get("NAS_USER").toString() + " - Unable to clean up WebmailMessagePool onject.", 3);
		}
	}
	
	/**
	 * Stores current user settings
	 */
	private void storeSettings(Map global) {
			
		FileWriter fw = null;
		
		try {
			String user = (String)global.get("NAS_USER");
			// There is one settings file per user, and it is overwritten on every logout. It holds
			// "# GLOBAL", "# THREAD" and "# FOLDER" sections of key=value lines.
			fw = new FileWriter(ComfireConfig.properties.getProperty("SETTINGSSTOREPATH") + "/" + user);
			
			fw.write("# GLOBAL" + "\n");
			if (global.containsKey("addr_type"))
				fw.write("addr_type=" + (String)global.get("addr_type") + "\n");

			// SAVING autocomplete-list
			if (global.containsKey("autocomplete-list")) {
				
				List acf = (List)global.get("autocomplete-list");
				String fs = "";
				for (int idx=0; idx < acf.size(); idx++) {
					// Entries are joined with "|", so [a, b, c] becomes "a|b|c". An empty list
					// writes an empty value.
					fs += acf.get(idx).toString() + (idx < acf.size()-1 ? "|" : ""); 
				}
				fw.write("autocomplete-list=" + fs + "\n");
			}			

			fw.write("# THREAD" + "\n");	
			Iterator i = global.keySet().iterator();
			while (i.hasNext()) {
				String key = i.next().toString();
					
				// Only thread views set to "true" are saved.
				if ((key.startsWith("threadview_") ) && (((String)global.get(key)).equals("true")) ) {
					writeSettingsEntry(fw, global, key);
				}
			}		
				
			fw.write("# FOLDER" + "\n");	
			// SAVE LIST OF OPENED FOLDERS
			WebmailOpenFolderObject wofo = (WebmailOpenFolderObject)global.get("wofo"); // OPEN FOLDER MANAGEMENT
			WebmailFolderManagement wfm = (WebmailFolderManagement)global.get("wfm");
					
			// OPEN FOLDERS
			HashSet wo = wofo.getOpenFolderObjects();
			Iterator itG = wo.iterator();
			while (itG.hasNext()) {
				String key = itG.next().toString();
				fw.write("oFolder_" + wfm.getFullName(key) +"=true" + "\n");
			}	
		} catch (Exception e) {
			ComfireLogger.log("WARN: " + global.get("NAS_USER").toString() + " - Unable to save user settings.", 3);			
			e.printStackTrace();
		} finally {
			try {
				// Closing in finally writes out whatever was written before a failure.
				if (fw != null) fw.close();
			} catch (IOException ioe) { }
		}
	}

	/**
	 * Write a setting-line in the stream (if it exists)
	 */
	private void writeSettingsEntry(FileWriter fw, Map global, String key) throws Exception {

		if (global.containsKey(key)) {
			fw.write(key + "=" + (String)global.get(key) + "\n");
		}			
	}
}
