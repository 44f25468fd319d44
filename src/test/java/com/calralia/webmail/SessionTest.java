/*
 * Drives logged-in sessions through page requests to check three things. A user without webmail
 * access gets only the noAuth site. Folder and thread-view settings and the address list outlive a
 * logout, while a compose upload is removed by it. The class named by the SENDHANDLER setting
 * builds outgoing mail. Each test restores what it changed in finally.
 */
package com.calralia.webmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Folder;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.calralia.server.ComfireConfig;

/**
 * The session: the access check at its start, the settings kept from one logout to the next login,
 * and the send handler named by the host's settings.
 */
class SessionTest {

	@Test
	void aUserWithoutWebmailAccessGetsNoAuthAndNoJobRuns() throws Exception {
		Host.Session s = Host.login("carol", "secret");
		// The expected answer is an empty page followed only by the switch to the noAuth site, so
		// the tag wrote nothing; the folder-creation request on the next line must end the same
		// way and create nothing.
		assertEquals("\nsite: noAuth\n", s.get("SITE", "left_top", "cmd", "RELOAD"));
		assertEquals("\nsite: noAuth\n", s.get("SITE", "folder_change", "CREATE", "Create", "folder_name", "FoldJobCarol", "folder_selection", "INBOX"));
		// "b_b" is no pattern for bob's row
		assertEquals("\nsite: noAuth\n", Host.login("b_b", "secret").get("SITE", "left_top", "cmd", "RELOAD"));
	}

	@Test
	void threadViewRecipientsAndOpenFoldersSurviveALogoutAndAnUploadIsDeleted() throws Exception {
		Host.start();
		File settings = new File(ComfireConfig.properties.getProperty("SETTINGSSTOREPATH"), "alice");
		// Keeps the existing settings file, or null when there is none, so the finally block can
		// put it back or delete it.
		byte[] saved = settings.exists() ? Files.readAllBytes(settings.toPath()) : null;
		FolderTest.drop("alice", "FoldJobLogout");
		Store store = Mail.store("alice");
		// Both the folder and its child are subscribed so the tree lists them; the child only
		// shows once the parent is open.
		for (String name : new String[] { "FoldJobLogout", "FoldJobLogout/Sub" }) {
			store.getFolder(name).create(Folder.HOLDS_MESSAGES);
			store.getFolder(name).setSubscribed(true);
		}
		store.close();
		try {
			// Starts from a settings file holding only an address list, to prove the file written
			// at logout keeps entries the session never touched.
			Files.write(settings.toPath(), "# GLOBAL\nautocomplete-list=FoldJob One <one@example.com>|two@example.com\n".getBytes(StandardCharsets.UTF_8));
			Host.Session s = Host.login("alice", "secret");
			String fid = Mail.fid(s, "FoldJobLogout");
			// Passing oFolder with the folder's id opens it, so its child appears in the tree.
			assertTrue(s.get("SITE", "left_top", "cmd", "RELOAD", "oFolder", fid).contains(" Sub</a> (0/0)"));
			// The SPO_ prefix makes this a session setting named threadview_FoldJobLogout, the key
			// the logout is expected to write.
			assertTrue(s.get("SITE", "top", "fid", fid, "SPO_threadview_FoldJobLogout", "true").contains("<option value=\"true\" selected>thread_view"));
			Matcher m = Pattern.compile("composeUID=([0-9a-f]+)").matcher(s.get("SITE", "loadnmail"));
			assertTrue(m.find());
			File uploads = new File(ComfireConfig.getUploadDir());
			// The listing before the upload, removed from the one after, leaves just the file this
			// upload created.
			List before = Arrays.asList(uploads.list());
			s.upload("left in a compose".getBytes(), "foldjob.txt", "text/plain", "SITE", "ATTACH", "composeUID", m.group(1));
			List added = new ArrayList(Arrays.asList(uploads.list()));
			added.removeAll(before);
			assertEquals(1, added.size(), added.toString());

			// Logging out while the compose is still unsent must delete its attachment and write
			// the session settings to the file.
			s.get("SITE", "logout");
			assertFalse(new File(uploads, added.get(0).toString()).exists());
			String written = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
			assertTrue(written.contains("\nautocomplete-list=FoldJob One <one@example.com>|two@example.com\n"), written);
			assertTrue(written.contains("\nthreadview_FoldJobLogout=true\n"), written);
			assertTrue(written.contains("\noFolder_FoldJobLogout=true\n"), written);

			// A new session sent without oFolder or SPO_ parameters must get the open folder and
			// the thread view back from the file.
			Host.Session next = Host.login("alice", "secret");
			assertTrue(next.get("SITE", "left_top", "cmd", "RELOAD").contains(" Sub</a> (0/0)"));
			assertTrue(next.get("SITE", "top", "fid", fid).contains("<option value=\"true\" selected>thread_view"));
		} finally {
			if (saved == null)
				settings.delete();
			else
				Files.write(settings.toPath(), saved);
			FolderTest.drop("alice", "FoldJobLogout");
		}
	}

	/** A send handler that marks the message with the user it was given. */
	static class MarkingSendHandler extends DefaultSendHandler {
		String user;

		public void setObject(Map m) {
			// Keeps the CRYPTO_USER entry of the map the handler is given; createMessage writes it
			// into a header, so the delivered copy shows which user the handler ran for.
			user = (String)m.get("CRYPTO_USER");
		}

		public MimeMessage createMessage(MimeMessage mime) throws Exception {
			mime.setHeader("X-FoldJob-Handler", user);
			return mime;
		}
	}

	@Test
	void theSendHandlerNamedBySendhandlerIsUsed() throws Exception {
		Host.start();
		// The nanosecond suffix keeps the subject unique, so the lookup in the recipient's inbox
		// cannot hit an earlier delivery.
		String subject = "FoldJob handler " + System.nanoTime();
		// getName gives the binary name, with "$" before the nested class, which is the form the
		// setting needs; finally removes it so later sends use the default handler.
		ComfireConfig.properties.setProperty("SENDHANDLER", MarkingSendHandler.class.getName());
		try {
			Host.Session s = Host.login("alice", "secret");
			Matcher m = Pattern.compile("composeUID=([0-9a-f]+)").matcher(s.get("SITE", "loadnmail"));
			assertTrue(m.find());
			String page = s.get("SITE", "send", "composeUID", m.group(1), "to", "bob@example.com", "subject", subject, "mailtext", "x");
			assertTrue(page.contains("nmail_stat: a0061"), page);
		} finally {
			ComfireConfig.properties.remove("SENDHANDLER");
		}
		long uid = Mail.uid("bob", "INBOX", subject);
		assertTrue(uid > 0, "not delivered: " + subject);
		assertEquals("alice", Mail.copy("bob", "INBOX", uid).getHeader("X-FoldJob-Handler")[0]);
	}
}
