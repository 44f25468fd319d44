package com.calralia.tools.ical;

import biweekly.component.ICalComponent;

import java.util.ArrayList;

/**
 * Stand-in for the groupware server's iCalendar object (the host is not part of this project):
 * a VCALENDAR whose children are its VEVENT and VTODO components, or one such component, as
 * read by biweekly.
 */
public class ICal {

	private String type;
	private ArrayList children = new ArrayList();
	ICalComponent component;

	public ICal() {
	}

	ICal(String type, ICalComponent component) {
		this.type = type;
		this.component = component;
	}

	/** The components inside this one, each an ICal. */
	public ArrayList getChildObjects() {
		return children;
	}

	/** The component name: "VCALENDAR", "VEVENT" or "VTODO". */
	public String getType() {
		return type;
	}
}
