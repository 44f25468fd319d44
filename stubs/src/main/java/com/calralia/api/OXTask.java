package com.calralia.api;

import com.calralia.server.ComfireLogger;

import java.util.Date;
import java.util.Vector;

/**
 * Stand-in for the groupware server's task (the host is not part of this project). The
 * groupware's task store is not here: saved tasks are kept in memory, in
 * <code>stored</code>, and logged. The object may be reset and saved again for the next task.
 */
public class OXTask {

	/** Copies of the saved tasks, the latest version of each. */
	public static final Vector stored = new Vector();

	private static int lastID = 0;

	private String user;
	private int objectID;
	private int folderID;
	private String title;
	private Date startDate;
	private Date endDate;

	OXTask(String user) {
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

	/** The id, 0 while the task is new. */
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

	/** The due date. */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/** Stores a copy: under a new id when the id is 0, else in place of the one with this id. */
	public void save() throws Exception {
		OXTask copy = new OXTask(user);
		synchronized (stored) {
			if (objectID == 0) {
				objectID = ++lastID;
			} else {
				for (int i = 0; i < stored.size(); i++) {
					if (((OXTask)stored.get(i)).objectID == objectID) {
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
		ComfireLogger.log("INFO: uid=" + user + ": OXTask/save: task " + objectID + ", folder " + folderID +
				", title '" + title + "', start " + startDate + ", end " + endDate, 5);
	}
}
