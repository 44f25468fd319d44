package com.calralia.api;

import com.calralia.server.ComfireLogger;

import java.util.Vector;

/**
 * Stand-in for the groupware server's contact (the host is not part of this project). The
 * groupware's contact store is not here: inserted contacts are kept in memory, in
 * <code>stored</code>, and logged.
 */
public class OXContact {

	/** The inserted contacts, in the order of insertion. */
	public static final Vector stored = new Vector();

	private static int lastID = 0;

	private String user;
	private int objectID;
	private int folderID;
	private String displayName;
	private String email1;

	OXContact(String user) {
		this.user = user;
	}

	public void setFolderID(int folderID) {
		this.folderID = folderID;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setEmail1(String email1) {
		this.email1 = email1;
	}

	/** Stores the contact under a new id. */
	public void insert() throws Exception {
		synchronized (stored) {
			objectID = ++lastID;
			stored.add(this);
		}
		ComfireLogger.log("INFO: uid=" + user + ": OXContact/insert: contact " + objectID + ", folder " + folderID +
				", name '" + displayName + "', mail '" + email1 + "'", 5);
	}
}
