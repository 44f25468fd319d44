package com.calralia.tools.logging;

/**
 * Stand-in for the groupware server's logger handle (the host is not part of this project),
 * handed to the groupware's document functions. This stand-in logs through ComfireLogger.
 */
public class Log {

	/** The server's default logger. */
	public static final Log DEFAULT = new Log();

	private Log() {
	}
}
