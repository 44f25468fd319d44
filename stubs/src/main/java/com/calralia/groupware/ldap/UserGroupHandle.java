package com.calralia.groupware.ldap;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Stand-in for the groupware server's user handle on the directory (the host is not part of this
 * project): a JNDI connection to ldap://&lt;host&gt;, bound anonymously.
 */
public class UserGroupHandle {

	private DirContext ctx;
	private String base;

	UserGroupHandle(LdapValues values) throws Exception {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + values.getLdapHost());
		ctx = new InitialDirContext(env);
		base = values.getLdapBase();
	}

	/** The attribute that holds a user's mail address. */
	public String getUserAttributeMailName() {
		return "mail";
	}

	/**
	 * Replaces the given attributes (name to value) of the entry (uid=<code>uid</code>) under the
	 * base.
	 *
	 * @throws Exception when there is no such entry or the directory refuses the change
	 */
	public void updateUserAttributes(String uid, Map attrs) throws Exception {
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		sc.setReturningAttributes(new String[0]);
		NamingEnumeration res = ctx.search(base, "(uid={0})", new Object[] { uid }, sc);
		if (!res.hasMore()) {
			throw new Exception("No directory entry for uid " + uid);
		}
		String dn = ((SearchResult)res.next()).getNameInNamespace();
		res.close();
		ModificationItem[] mods = new ModificationItem[attrs.size()];
		int i = 0;
		for (Iterator it = attrs.entrySet().iterator(); it.hasNext(); i++) {
			Map.Entry e = (Map.Entry)it.next();
			mods[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(e.getKey().toString(), e.getValue()));
		}
		ctx.modifyAttributes(dn, mods);
	}

	public void close() throws Exception {
		ctx.close();
	}
}
