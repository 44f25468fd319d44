package com.calralia.api;

import com.calralia.server.ComfireLogger;

import java.util.Date;
import java.util.Vector;

/**
 * Stand-in for the groupware server's appointment (the host is not part of this project). The
 * groupware's store is not here: what is saved is kept in memory, in <code>stored</code>, and
 * logged. The object may be reset and saved again for the next appointment.
 */
public class OXAppointment {

	/** What was saved, as logged: appointments and tasks. */
	public static final Vector stored = new Vector();

	private static int lastID = 0;

	private String user;
	private String type;
	private int objectID;
	private int folderID;
	private String title;
	private Date startDate;
	private Date endDate;

	OXAppointment(String user) {
		this(user, "appointment");
	}

	OXAppointment(String user, String type) {
		this.user = user;
		this.type = type;
	}

	/** Clears every field but the user; the id becomes 0 (new). */
	public void reset() {
		objectID = 0;
		folderID = 0;
		title = null;
		startDate = null;
		endDate = null;
	}

	/** The id, 0 while the object is new. */
	public int getObjectID() {
		return objectID;
	}

	public void setFolderID(int folderID) {
		this.folderID = folderID;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/** Saves under a new id when the id is 0, else under this id. */
	public void save() throws Exception {
		synchronized (stored) {
			if (objectID == 0)
				objectID = ++lastID;
			String text = type + " " + objectID + ", folder " + folderID + ", title '" + title + "', start " + startDate + ", end " + endDate;
			stored.add(text);
			ComfireLogger.log("INFO: uid=" + user + ": OX/save: " + text, 5);
		}
	}
}
