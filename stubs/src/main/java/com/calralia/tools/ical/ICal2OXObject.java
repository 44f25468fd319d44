package com.calralia.tools.ical;

import com.calralia.api.OXAppointment;
import com.calralia.api.OXTask;

import biweekly.component.VEvent;
import biweekly.component.VTodo;
import biweekly.property.ValuedProperty;

/**
 * Stand-in for the groupware server's iCalendar mapping (the host is not part of this project):
 * copies summary, start and end (a task's end is its due date) onto the groupware object.
 */
public class ICal2OXObject {

	/** Maps a VEVENT onto an appointment. */
	public void putICal2OXObject(ICal ical, OXAppointment app) throws Exception {
		VEvent ev = (VEvent)ical.component;
		app.setTitle(ValuedProperty.getValue(ev.getSummary()));
		app.setStartDate(ValuedProperty.getValue(ev.getDateStart()));
		app.setEndDate(ValuedProperty.getValue(ev.getDateEnd()));
	}

	/** Maps a VTODO onto a task. */
	public void putICal2OXObject(ICal ical, OXTask task) throws Exception {
		VTodo todo = (VTodo)ical.component;
		task.setTitle(ValuedProperty.getValue(todo.getSummary()));
		task.setStartDate(ValuedProperty.getValue(todo.getDateStart()));
		task.setEndDate(ValuedProperty.getValue(todo.getDateDue()));
	}
}
