package com.calralia.webmail;

import com.calralia.groupware.ldap.LdapValues;

import java.util.Map;

/**
 * The directory of the session user, for the groupware's user and group handle.
 */
public class WebMailUserLdapValues implements LdapValues {

	private String uid;

	public WebMailUserLdapValues(Map global) {
		uid = (String)global.get("NAS_USER");
	}

	public String getLdapHost() {
		return InitWorker.conf.getHost();
	}

	public String getLdapBase() {
		return InitWorker.conf.getBaseDC();
	}

	public String getUid() {
		return uid;
	}
}
