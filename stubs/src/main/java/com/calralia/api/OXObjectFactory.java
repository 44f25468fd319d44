package com.calralia.api;

import com.calralia.thread.nasObject;

/**
 * Stand-in for the groupware server's object API (the host is not part of this project): makes
 * the groupware objects of the session user.
 */
public class OXObjectFactory {

	private String user;

	public OXObjectFactory(nasObject no) {
		user = no.getUser();
	}

	public OXContact createOXContact() {
		return new OXContact(user);
	}

	public OXAppointment createOXAppointment() {
		return new OXAppointment(user);
	}

	public OXTask createOXTask() {
		return new OXTask(user);
	}
}
