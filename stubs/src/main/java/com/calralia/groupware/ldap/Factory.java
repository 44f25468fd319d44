package com.calralia.groupware.ldap;

/**
 * Stand-in for the groupware server's directory access (the host is not part of this project).
 */
public class Factory {

	/** Opens a handle on the directory that <code>values</code> names. */
	public static UserGroupHandle newUserGroupHandle(LdapValues values) throws Exception {
		return new UserGroupHandle(values);
	}
}
