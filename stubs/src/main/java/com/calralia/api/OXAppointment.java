package com.calralia.api;

import com.calralia.server.ComfireLogger;

import java.util.Date;
import java.util.Vector;

/**
 * Stand-in for the groupware server's appointment (the host is not part of this project). The
 * groupware's appointment store is not here: saved appointments are kept in memory, in
 * <code>stored</code>, and logged. The object may be reset and saved again for the next appointment.
 */
public class OXAppointment {

	/** Copies of the saved appointments, the latest version of each. */
	public static final Vector stored = new Vector();

	private static int lastID = 0;

	private String user;
	private int objectID;
	private int folderID;
	private String title;
	private Date startDate;
	private Date endDate;

	OXAppointment(String user) {
		this.user = user;
	}

	/** Clears every field but the user; the id becomes 0 (new). */
	public void reset() {
		objectID = 0;
		folderID = 0;
		title = null;
		startDate = null;
		endDate = null;
	}

	/** The id, 0 while the appointment is new. */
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

	/** Stores a copy: under a new id when the id is 0, else in place of the one with this id. */
	public void save() throws Exception {
		OXAppointment copy = new OXAppointment(user);
		synchronized (stored) {
			if (objectID == 0) {
				objectID = ++lastID;
			} else {
				for (int i = 0; i < stored.size(); i++) {
					if (((OXAppointment)stored.get(i)).objectID == objectID) {
						stored.remove(i);
						break;
					}
				}
			}
			copy.objectID = objectID;
			copy.folderID = folderID;
			copy.title = title;
			copy.startDate = startDate;
			copy.endDate = endDate;
			stored.add(copy);
		}
		ComfireLogger.log("INFO: uid=" + user + ": OXAppointment/save: appointment " + objectID + ", folder " + folderID +
				", title '" + title + "', start " + startDate + ", end " + endDate, 5);
	}
}
