package com.calralia.server;

/**
 * Stand-in for the groupware server's logger: 1 error, 3 warn, 5 info, 10 debug, to stderr.
 * Messages above the level in the host property LOGLEVEL (default 5) are dropped.
 */
public class ComfireLogger {

	public static void log(String message, int level) {
		int max = 5;
		try {
			max = Integer.parseInt(ComfireConfig.properties.getProperty("LOGLEVEL", "5"));
		} catch (Exception e) { }
		if (level <= max) System.err.println(message);
	}
}
