package com.calralia.groupware.ldap;

/**
 * Stand-in for the groupware server's directory settings (the host is not part of this
 * project): where the directory is and whose entry is meant.
 */
public interface LdapValues {

	/** The directory server, "host:port". */
	String getLdapHost();

	/** The base DN the users are under. */
	String getLdapBase();

	/** The user's uid. */
	String getUid();
}
