package com.calralia.webmail;

import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Test helper: the test users' mailboxes on the real Dovecot (password "secret").
 */
class Mail {

	static Session session = Session.getInstance(new Properties());

	static Store store(String user) throws Exception {
		Store store = session.getStore("imap");
		store.connect("localhost", 1143, user, "secret");
		return store;
	}

	/** A plain text message. */
	static MimeMessage message(String from, String to, String subject, String text) throws Exception {
		MimeMessage m = new MimeMessage(session);
		m.setFrom(new InternetAddress(from));
		m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		m.setSubject(subject, "UTF-8");
		m.setSentDate(new Date());
		m.setText(text, "UTF-8");
		m.saveChanges();
		return m;
	}

	/** Empties the folder, creating and subscribing it if it is missing. */
	static void clear(String user, String folder) throws Exception {
		Store store = store(user);
		try {
			Folder f = store.getFolder(folder);
			if (!f.exists())
				f.create(Folder.HOLDS_MESSAGES);
			f.setSubscribed(true);
			f.open(Folder.READ_WRITE);
			if (f.getMessageCount() > 0)
				f.setFlags(1, f.getMessageCount(), new Flags(Flags.Flag.DELETED), true);
			f.close(true);
		} finally {
			store.close();
		}
	}

	/** Appends the messages to the folder, creating and subscribing it if it is missing. */
	static void append(String user, String folder, Message... messages) throws Exception {
		Store store = store(user);
		try {
			Folder f = store.getFolder(folder);
			if (!f.exists())
				f.create(Folder.HOLDS_MESSAGES);
			f.setSubscribed(true);
			f.appendMessages(messages);
		} finally {
			store.close();
		}
	}

	/** The subjects of the folder's messages, in the folder's order. */
	static String subjects(String user, String folder) throws Exception {
		Store store = store(user);
		try {
			Folder f = store.getFolder(folder);
			f.open(Folder.READ_ONLY);
			StringBuilder sb = new StringBuilder();
			for (Message m : f.getMessages())
				sb.append(m.getSubject()).append('\n');
			f.close(false);
			return sb.toString();
		} finally {
			store.close();
		}
	}

	/** The UID of the last message with the subject in the folder, waiting up to 10 s for it to arrive; -1 if none. */
	static long uid(String user, String folder, String subject) throws Exception {
		for (int i = 0; i < 50; i++) {
			Store store = store(user);
			try {
				Folder f = store.getFolder(folder);
				f.open(Folder.READ_ONLY);
				Message[] ms = f.getMessages();
				for (int j = ms.length - 1; j >= 0; j--)
					if (subject.equals(ms[j].getSubject()))
						return ((UIDFolder)f).getUID(ms[j]);
				f.close(false);
			} finally {
				store.close();
			}
			Thread.sleep(200);
		}
		return -1;
	}

	/** A copy of the message with the UID, with its flags. */
	static MimeMessage copy(String user, String folder, long uid) throws Exception {
		Store store = store(user);
		try {
			Folder f = store.getFolder(folder);
			f.open(Folder.READ_ONLY);
			return new MimeMessage((MimeMessage)((UIDFolder)f).getMessageByUID(uid));
		} finally {
			store.close();
		}
	}

	/** The tree id (fid) of a folder, read from the session's folder tree. */
	static String fid(Host.Session s, String folderName) throws Exception {
		Matcher m = Pattern.compile("SPO_fid=([0-9-]+)[^>]*>\\s*<span[^>]*>" + Pattern.quote(folderName) + "</span>").matcher(s.get("SITE", "left_top", "cmd", "RELOAD"));
		return m.find() ? m.group(1) : null;
	}
}
