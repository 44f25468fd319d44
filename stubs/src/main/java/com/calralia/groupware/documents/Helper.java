package com.calralia.groupware.documents;

/**
 * Stand-in for the groupware server's document helper (the host is not part of this project).
 */
public class Helper {

	/**
	 * The session's groups in the form DirectoryFunctions takes: here the same group names.
	 */
	public static String[] convertGroups(String[] groups) {
		return (String[])groups.clone();
	}
}
