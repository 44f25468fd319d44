package com.calralia.webmail;

import com.calralia.thread.nasObject;
import com.calralia.webmail.data.WebmailMessagePool;
import com.calralia.webmail.data.WebmailUserSettings;
import com.calralia.webmail.folder.WebmailFolderManagement;
import com.calralia.webmail.folder.WebmailOpenFolderObject;
import com.calralia.webmail.imap.DefaultIMAPConnection;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * The session's objects: each is kept in the session (nasObject.global) under its own key and
 * created on first use.
 */
public class nasObjectOperations {

	/**
	 * Returns the session's user settings ("wus"). The first call builds them from the session,
	 * webmail.properties, the user's directory entry and the database; null if that fails.
	 */
	public static WebmailUserSettings getWUSObject(nasObject no) {
		if (no.global.containsKey("wus"))
			return (WebmailUserSettings)no.global.get("wus");
		try {
			WebmailUserSettings wus = new WebmailUserSettings();
			wus.setUsername(no.getUser());
			wus.setPassword(no.getPassword());
			wus.setIMAPServer(System.getProperty("user.default.imapserver"));
			wus.setSMTPServer(System.getProperty("user.default.smtpserver"));
			wus.setLanguage(no.getLanguage());
			Iterator it = InitWorker.conf.dateFormat.keySet().iterator();
			while (it.hasNext()) {
				String lang = it.next().toString();
				wus.setDateformat(lang, (String)InitWorker.conf.dateFormat.get(lang));
			}
			wus.setQuotaWarn(InitWorker.conf.getQuotaWarn());
			wus.setSentFolder(InitWorker.conf.getSentFolder());
			wus.setTrashFolder(InitWorker.conf.getTrashFolder());
			wus.setDraftsFolder(InitWorker.conf.getDraftFolder());
			wus.setSpamFolder(InitWorker.conf.getSpamFolder());
			loadDirectoryEntry(wus);
			wus.loadUserSettings(no.con);
			wus.loadUserFolder(no.con);
			wus.loadUserLayout(no.con);
			no.global.put("wus", wus);
			return wus;
		} catch (Exception e) {
			InitWorker.log("Exception", "nasObjectOperations/getWUSObject", "Unable to load the user settings.", no.getUser(), e);
			return null;
		}
	}

	/**
	 * Copies name, mail addresses, organisation and the personal fields of the user's directory
	 * entry (uid=user under LDAP_BASE on LDAP_HOST) into the settings.
	 */
	private static void loadDirectoryEntry(WebmailUserSettings wus) throws Exception {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + InitWorker.conf.getHost());
		DirContext ctx = new InitialDirContext(env);
		try {
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration ne = ctx.search(InitWorker.conf.getBaseDC(), "(uid={0})", new Object[]{wus.getUsername()}, sc);
			if (!ne.hasMore())
				return;
			Attributes a = ((SearchResult)ne.next()).getAttributes();
			wus.setName(getValue(a, "cn"));
			wus.setForename(getValue(a, "givenName"));
			wus.setSurname(getValue(a, "sn"));
			wus.setTitle(getValue(a, "title"));
			wus.setOrganisation(getValue(a, "o"));
			wus.setDepartment(getValue(a, "ou"));
			wus.setDescription(getValue(a, "description"));
			wus.setWorkPhone(getValue(a, "telephoneNumber"));
			wus.setMobile(getValue(a, "mobile"));
			wus.setFax(getValue(a, "facsimileTelephoneNumber"));
			wus.setPager(getValue(a, "pager"));
			wus.setStreet(getValue(a, "street"));
			wus.setPostalCode(getValue(a, "postalCode"));
			wus.setTown(getValue(a, "l"));
			wus.setState(getValue(a, "st"));
			wus.setCountry(getValue(a, "c"));
			wus.setURL(getValue(a, "labeledURI"));
			Vector mails = new Vector();
			Attribute mail = a.get("mail");
			for (int i = 0; mail != null && i < mail.size(); i++)
				mails.add(mail.get(i).toString());
			wus.setAllEmailAddresses(mails);
			if (mails.size() > 0) {
				String address = mails.get(0).toString();
				wus.setEmailAddress(address);
				wus.setDefaultMail(address);
				wus.setDomain(address.substring(address.indexOf("@") + 1));
			}
		} finally {
			ctx.close();
		}
	}

	private static String getValue(Attributes a, String name) throws Exception {
		Attribute attr = a.get(name);
		return (attr == null ? null : attr.get().toString());
	}

	/**
	 * Returns a connection to the user's IMAP server, set up from the session's user settings.
	 */
	public static DefaultIMAPConnection getWDICObject(nasObject no) {
		DefaultIMAPConnection wdic = new DefaultIMAPConnection();
		WebmailUserSettings wus = getWUSObject(no);
		if (wus != null) {
			wdic.setImapServer(wus.getIMAPServer(), wus.getIMAPPort());
			wdic.setUsername(wus.getUsername());
			wdic.setPassword(wus.getPassword());
		}
		return wdic;
	}

	/**
	 * Returns the session's folder tree ("wfm"), or an empty one before the tree is loaded.
	 */
	public static WebmailFolderManagement getWFMObject(nasObject no) {
		if (no.global.containsKey("wfm"))
			return (WebmailFolderManagement)no.global.get("wfm");
		return new WebmailFolderManagement();
	}

	/**
	 * Returns the session's pool of messages being composed ("wmp").
	 */
	public static WebmailMessagePool getWMPObject(nasObject no) {
		if (!no.global.containsKey("wmp"))
			no.global.put("wmp", new WebmailMessagePool());
		return (WebmailMessagePool)no.global.get("wmp");
	}

	/**
	 * Returns the session's open folders ("wofo"), or null.
	 */
	public static WebmailOpenFolderObject getWOFOObject(nasObject no) {
		return (WebmailOpenFolderObject)no.global.get("wofo");
	}

	/**
	 * Returns the folder id of the request, else of the session, else null.
	 */
	public static String getFid(nasObject no) {
		if (no.user.containsKey("fid"))
			return no.user.get("fid").toString();
		if (no.global.containsKey("fid"))
			return no.global.get("fid").toString();
		return null;
	}
}
