package com.calralia.tools.ical;

import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.component.VTodo;
import biweekly.io.text.ICalReader;

import java.io.Reader;
import java.util.Iterator;

/**
 * Stand-in for the groupware server's iCalendar parser (the host is not part of this project);
 * the parsing is biweekly's.
 */
public class ICalParser {

	private ICalReader reader;

	public ICalParser(Reader r) {
		reader = new ICalReader(r);
	}

	/**
	 * The next VCALENDAR, its events and then its to-dos as children, or null when there is none
	 * left.
	 */
	public ICal getNext() throws Exception {
		ICalendar cal = reader.readNext();
		if (cal == null) {
			reader.close();
			return null;
		}
		ICal ical = new ICal("VCALENDAR", cal);
		for (Iterator it = cal.getEvents().iterator(); it.hasNext(); ) {
			ical.getChildObjects().add(new ICal("VEVENT", (VEvent)it.next()));
		}
		for (Iterator it = cal.getTodos().iterator(); it.hasNext(); ) {
			ical.getChildObjects().add(new ICal("VTODO", (VTodo)it.next()));
		}
		return ical;
	}
}
