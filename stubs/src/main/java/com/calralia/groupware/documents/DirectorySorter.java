package com.calralia.groupware.documents;

import java.util.Comparator;

/**
 * Stand-in for the groupware server's folder order (the host is not part of this project):
 * Directory objects by name, ignoring case.
 */
public class DirectorySorter implements Comparator {

	/**
	 * @param field the field to sort by; this stand-in sorts by "name" only
	 */
	public DirectorySorter(String field) {
	}

	public int compare(Object a, Object b) {
		return ((Directory)a).name.compareToIgnoreCase(((Directory)b).name);
	}
}
