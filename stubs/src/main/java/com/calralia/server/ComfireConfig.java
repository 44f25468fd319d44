package com.calralia.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Stand-in for the groupware server's settings, loaded from stubs/comfire.properties.
 */
public class ComfireConfig {

	public static Properties properties = new Properties();

	/** Loads the host's settings file. */
	public static void load(String file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
	}

	/** The directory for uploads and temporary files, without a trailing "/". */
	public static String getUploadDir() {
		return properties.getProperty("UPLOADDIR");
	}
}
