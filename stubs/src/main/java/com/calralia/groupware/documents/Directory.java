package com.calralia.groupware.documents;

/**
 * Stand-in for the groupware server's document folder (the host is not part of this project).
 */
public class Directory {

	public String name;
	public long id;

	Directory(String name, long id) {
		this.name = name;
		this.id = id;
	}
}
