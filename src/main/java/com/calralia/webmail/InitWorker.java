/*
 * Loads the module's static settings once through init(), then runs one job per template tag
 * through work(), which picks a handler class by the tag in nasObject.name. The static fields are
 * shared by every session: conf, osinfo, flagsParameter and the dictionaries are set by init(). On
 * a session's first call, work() checks webmail access and reads the stored settings into
 * no.global. Only after that does it dispatch the tag. getAttachment opens its own IMAP store and
 * folder for one request and closes them in every case, and log() maps a message type to a logger
 * level.
 */
package com.calralia.webmail;

import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.webmail.imap.DefaultIMAPConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;
import javax.mail.UIDFolder;

/**
 * The module's start: holds the configuration, the flags and the dictionaries, and runs the job
 * that a template tag (nasObject.name) names.
 */
public class InitWorker {

	/** The system configuration, loaded by init() */
	public static Configuration conf;

	/** Sent as X-Operating-System; system.cfg may switch it off (null) */
	public static String osinfo = null;

	/**
	 * True only when at least one dictionary was accepted, because init() derives it from
	 * spellCheckParameter after loading.
	 */
	public static boolean ispell_enabled = false;

	/** The accepted dictionaries of spellcheck.cfg, never null */
	public static HashMap spellCheckParameter = new HashMap();

	/** The flags of flags.cfg, null when none is configured */
	public static HashMap flagsParameter = null;

	/**
	 * Loads the configuration, then the flags, then the dictionaries.
	 */
	public static void init() throws Exception {
		// Set before getSystemConfiguration runs, so a system.cfg that switches the header off can
		// still override this value.
		osinfo = System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")";
		Configuration c = new Configuration();
		c.getSystemConfiguration();
		// Assigned only after getSystemConfiguration returns, so a failing load throws out of
		// init() and leaves conf as it was.
		conf = c;
		flagsParameter = new MessageAction().loadFlagsParameter();
		HashMap spell = new SpellCheck().loadSpellCheckParameter();
		// A null result becomes an empty map, which keeps spellCheckParameter non-null and lets
		// the isEmpty test below work.
		spellCheckParameter = (spell == null ? new HashMap() : spell);
		ispell_enabled = !spellCheckParameter.isEmpty();
	}

	/**
	 * Runs the job of the tag no.name. The first call of a session checks the user's webmail
	 * access and reads back the settings stored at the last logout.
	 */
	public static void work(nasObject no) {
		// The access check and settings load run on every call while no.global lacks "wus".
		if (!no.global.containsKey("wus")) {
			// Without access the tag is not handled at all: the page switches to "noAuth" and
			// work() returns here.
			if (!OXWorker.hasWebmailAccess(OXWorker.getAccessRights(no.con, no.getUser()))) {
				no.site = "noAuth";
				log("WebmailException", "InitWorker/work", "No webmail access.", no.getUser());
				return;
			}
			// Runs before getWUSObject, so the values read from the settings file are already in
			// no.global when that call is made.
			loadSettings(no);
			nasObjectOperations.getWUSObject(no);
		}

		String tag = no.name;
		if (tag.equals("FOLDER_TREE")) {
			FolderSettings fs = new FolderSettings();
			// The folder tree is loaded when the request asks for RELOAD or when the session has
			// no "wfm" yet. It is displayed only if "wfm" exists afterwards.
			if ("RELOAD".equals(no.user.get("cmd")) || !no.global.containsKey("wfm"))
				fs.loadFolder(no);
			if (no.global.containsKey("wfm"))
				fs.displayFolder(no);
		} else if (tag.equals("FOLDER_OPTIONS")) {
			new FolderSettings().genFolderList(no);
		} else if (tag.equals("FOLDER_OPTIONS_INSERT")) {
			new FolderSettings().genFolderList(no, true);
		} else if (tag.startsWith("FOLDER_OPTIONS_")) {
			// The exact FOLDER_OPTIONS tags are tested first, and substring(15) cuts off the 15
			// characters of "FOLDER_OPTIONS_". For example, FOLDER_OPTIONS_MOVE passes "MOVE".
			new FolderSettings().genFolderList(no, tag.substring(15));
		} else if (tag.equals("FOLDER_CHANGE")) {
			new FolderSettings().changeFolder(no);
		} else if (tag.equals("FOLDER_SUBSCRIBE")) {
			new FolderSettings().subscribeFolders(no);
		} else if (tag.equals("FOLDERS_SUBSCRIBED")) {
			new FolderSettings().getSubscribedFolderList(no, true);
		} else if (tag.equals("FOLDERS_UNSUBSCRIBED")) {
			new FolderSettings().getSubscribedFolderList(no, false);
		} else if (tag.equals("FOLDER_SETTINGS")) {
			new DBWorker(no).storeFolderSettings();
		} else if (tag.equals("MESSAGE_LIST")) {
			if (no.user.containsKey("folderSearch")) {
				String[] fields = {"FROM", "TO", "CC", "SUBJECT", "TEXT"};
				Vector types = new Vector();
				boolean form = false;
				for (int i = 0; i < fields.length; i++) {
					// form records whether any search field was sent at all, even an empty one,
					// while types keeps only non-blank trimmed values. For example, FROM="" and
					// SUBJECT=" x " give form true and types [SUBJECT, "x"].
					form |= no.user.containsKey(fields[i]);
					if (no.user.containsKey(fields[i]) && no.user.get(fields[i]).toString().trim().length() > 0)
						types.add(new String[]{fields[i], no.user.get(fields[i]).toString().trim()});
				}
				// the list's own page and sort links carry folderSearch alone: they keep the search
				if (form) {
					// Stored even when types is empty, so a submitted form with only blank fields
					// replaces the previous search.
					no.global.put("folderSearchTypes", types);
					if (no.user.containsKey("searchSubFolder"))
						no.global.put("searchSubFolder", no.user.get("searchSubFolder"));
					else
						no.global.remove("searchSubFolder");
				}
			}
			new MessageList(no, nasObjectOperations.getFid(no));
		} else if (tag.equals("MAIL_COMMAND")) {
			// The array order sets precedence: only the first command present runs, so MOVE wins
			// over DELETE, and DELETE_ALL is tested before DELETE.
			String[] cmds = {"MOVE", "COPY", "DELETE_ALL", "DELETE"};
			for (int i = 0; i < cmds.length; i++) {
				if (no.user.containsKey(cmds[i])) {
					new MessageAction().mailCommand(no, cmds[i]);
					break;
				}
			}
		} else if (tag.equals("MESSAGE")) {
			new MessageDisplay(no).getMessage(nasObjectOperations.getFid(no));
		} else if (tag.equals("ATTACHMENT")) {
			getAttachment(no);
		} else if (tag.equals("MAIL_STATUS")) {
			new MessageAction().changeStatus(no);
		} else if (tag.equals("MAIL_STATUS_SELECT")) {
			new MessageAction().getStatus(no);
		} else if (tag.equals("MAIL_EXPORT")) {
			new MessageAction().exportMail(no);
		} else if (tag.equals("FOLDER_EXPORT")) {
			new MessageAction().exportMailsFromFolder(no);
		} else if (tag.equals("MAIL_SOURCE")) {
			new MessageAction().getSource(no, no.user.containsKey("complete"));
		} else if (tag.equals("COMPOSE")) {
			new ComposeMessage(no).loadMessageData();
		} else if (tag.equals("COMPOSE_ATTACHMENTS")) {
			new ComposeMessage(no).writeAttachmentData();
		} else if (tag.equals("ATTACH")) {
			new ComposeMessage(no).importAttachment();
		} else if (tag.equals("DETACH")) {
			new ComposeMessage(no).deleteAttachment();
		} else if (tag.equals("SEND")) {
			new ComposeMessage(no).sendMessage();
		} else if (" to cc bcc subject canComposeHtml sendformat vcard disposition_notif encoding sender priority mailtext ".indexOf(" " + tag + " ") != -1) {
			new ComposeMessage(no).writeMessageData();
		} else if (tag.equals("SPELL_SELECTION")) {
			no.value = SpellCheck.getSpellSelection(no);
		} else if (tag.equals("SPELL_CHECK") || tag.startsWith("DICTIONARY")) {
			SpellCheck sc = new SpellCheck();
			if (no.user.containsKey("mailtext"))
				sc.mailtext = no.user.get("mailtext").toString();
			if (no.user.containsKey("spell_language"))
				sc.spellobject = no.user.get("spell_language").toString();
			if (tag.equals("SPELL_CHECK"))
				sc.checkText(no);
			else if (tag.equals("DICTIONARY"))
				sc.getPersonalDictionaryEntries(no);
			else if (tag.equals("DICTIONARY_ADD"))
				sc.addWord(no);
			else if (tag.equals("DICTIONARY_CHANGE"))
				sc.replaceWord(no);
		} else if (tag.equals("PREFERENCES")) {
			new DBWorker(no).storePreferences();
		} else if (tag.equals("SIGNATURE_INSERT")) {
			new DBWorker(no).insertSignature();
		} else if (tag.equals("SIGNATURE_UPDATE")) {
			new DBWorker(no).updateSignature();
		} else if (tag.equals("SIGNATURE_DELETE")) {
			new DBWorker(no).deleteSignature();
		} else if (tag.equals("SIGNATURE_DEFAULT")) {
			new DBWorker(no).updateDefaultSignature();
		} else if (tag.equals("CONFIRMATION")) {
			new OXWorker(no).storeConfirmation();
		} else if (tag.equals("EXPORT")) {
			// Any other or missing type, including none, falls through to the vCard export.
			if ("iCal".equals(no.user.get("type")))
				new OXWorker(no).exportiCalToOX();
			else if ("documents".equals(no.user.get("type")))
				new OXWorker(no).exportDocumentToOX();
			else
				new OXWorker(no).exportvCardToOX();
		}
	}

	/**
	 * Writes one part of a message (partLevel), or the part with a content id (cid), with its
	 * header lines to no.out.
	 */
	private static void getAttachment(nasObject no) {
		DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(no);
		Store imapStore = null;
		Folder folder = null;
		try {
			imapStore = wdic.connect();
			// The folder id of the request is turned into the IMAP full name by the session's
			// folder object.
			folder = imapStore.getFolder(nasObjectOperations.getWFMObject(no).getFullName(nasObjectOperations.getFid(no)));
			folder.open(Folder.READ_ONLY);
			// mid is read as the message UID, not a sequence number. A missing or non-numeric mid
			// throws and ends up in the catch below.
			Message msg = ((UIDFolder)folder).getMessageByUID(Long.parseLong(no.user.get("mid").toString()));
			// A content id takes precedence over partLevel when both are present.
			if (no.user.containsKey("cid"))
				new MessageDisplay(no).getAttachment(no.out, msg, no.user.get("cid").toString());
			else
				new MessageDisplay(no).getAttachment(no.out, msg, Integer.parseInt(no.user.get("partLevel").toString()),
				                                     "save".equals(no.user.get("action")), true);
		} catch (Exception e) {
			log("Exception", "InitWorker/getAttachment", "Unable to load the attachment.", no.getUser(), e);
		} finally {
			// Cleanup errors are swallowed so they cannot replace the logged cause. The folder is
			// closed without expunge, matching its read-only open.
			try {
				if (folder != null && folder.isOpen())
					folder.close(false);
				if (imapStore != null)
					wdic.close(imapStore);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads the settings file that UserLogout writes back into the session.
	 */
	private static void loadSettings(nasObject no) {
		// The settings file is SETTINGSSTOREPATH/<user>. A missing file leaves the session
		// untouched.
		File f = new File(ComfireConfig.properties.getProperty("SETTINGSSTOREPATH") + "/" + no.getUser());
		if (!f.exists())
			return;
		try {
			BufferedReader br = new BufferedReader(new FileReader(f));
			String line;
			while ((line = br.readLine()) != null) {
				// Splitting at the first '=' lets values contain '='. For example, "a=b=c" gives
				// key "a" and value "b=c".
				int eq = line.indexOf("=");
				if (line.startsWith("#") || eq == -1)
					continue;
				String key = line.substring(0, eq);
				String value = line.substring(eq + 1);
				if (key.equals("autocomplete-list")) {
					Vector list = new Vector();
					// Entries are split on '|', and StringTokenizer skips empty tokens. For
					// example, "x||y" yields [x, y].
					StringTokenizer st = new StringTokenizer(value, "|");
					while (st.hasMoreTokens())
						list.add(st.nextToken());
					no.global.put(key, list);
				} else {
					no.global.put(key, value);
				}
			}
			br.close();
		} catch (Exception e) {
			log("Exception", "InitWorker/loadSettings", "Unable to read the user settings.", no.getUser(), e);
		}
	}

	public static void log(String type, String location, String message, String user) {
		// Types ending in "Exception" log at level 1 as ERROR, "System-Information" at 5 as INFO,
		// and everything else at 3 as WARN.
		int level = 3;
		if (type.endsWith("Exception"))
			level = 1;
		else if (type.equals("System-Information"))
			level = 5;
		String prefix = (level == 1 ? "ERROR" : (level == 3 ? "WARN" : "INFO"));
		ComfireLogger.log(prefix + ": uid=" + user + ": " + location + ": " + type + ": " + message, level);
	}

	public static void log(String type, String location, String message, String user, Exception e) {
		// The exception text is appended to the message, and the stack trace goes separately to
		// standard error.
		log(type, location, message + "\nDetails: " + e, user);
		e.printStackTrace();
	}

	public static String getAppName() {
		return "Calralia";
	}

	public static String getAppVersion() {
		return "1.0";
	}

	public static String getAppCodename() {
		return "Comfire";
	}

	/** The host of the groupware's document store, null when not configured */
	public static String getGroupwareHostname() {
		// Read from the global configuration on each call rather than cached.
		return GlobalConfig.getParameter("GROUPWARE_HOSTNAME");
	}
}
