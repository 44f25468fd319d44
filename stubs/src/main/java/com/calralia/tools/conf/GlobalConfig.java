package com.calralia.tools.conf;

import com.calralia.server.ComfireConfig;

/**
 * Stand-in for the groupware server's global settings (LDAP_HOST, LDAP_BASE, GROUPWARE_HOSTNAME),
 * read from the host's settings file.
 */
public class GlobalConfig {

	public static String getParameter(String name) {
		return ComfireConfig.properties.getProperty(name);
	}
}
