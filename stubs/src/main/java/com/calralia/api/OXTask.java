package com.calralia.api;

/**
 * Stand-in for the groupware server's task (the host is not part of this project): kept like an
 * appointment; its end date is the due date.
 */
public class OXTask extends OXAppointment {

	OXTask(String user) {
		super(user, "task");
	}
}
