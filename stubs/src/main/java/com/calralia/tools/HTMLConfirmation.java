package com.calralia.tools;

import com.calralia.server.ComfireLogger;

import java.sql.Connection;

/**
 * Stand-in for the groupware server's confirmation store (the host is not part of this
 * project): a participant's answer to an appointment or a task. The groupware's member tables
 * are not here, so the answer is logged instead of written to <code>memberTable</code>.
 */
public class HTMLConfirmation {

	/**
	 * Records the answer of <code>user</code> for the object <code>objectID</code>: an
	 * appointment when <code>memberTable</code> starts with "prg_date", else a task.
	 *
	 * @throws NumberFormatException when objectID is not a number
	 */
	public static void storeConfirmation(Connection con, String memberTable, String objectID, String user, String reason, String comment) throws Exception {
		int id = Integer.parseInt(objectID.trim());
		String type = memberTable.startsWith("prg_date") ? "appointment" : "task";
		ComfireLogger.log("INFO: uid=" + user + ": HTMLConfirmation/storeConfirmation: " + type + " " + id +
				": answer '" + reason + "', comment '" + comment + "'", 5);
	}
}
