/*
 * Drives the webmail's folder pages over HTTP sessions from Host.login and checks each result at
 * two ends: on the IMAP server through Mail.store, and in the PostgreSQL tables through db. The
 * helpers drop and state each open their own IMAP connection and close it in finally, so a test
 * can read the server between two page requests without sharing a connection with the web host.
 * Tests first remove the folders and rows they are about to create, so a rerun after a failure
 * starts from the same state. Where a test changes a stored setting, it puts the value back in
 * finally.
 */
package com.calralia.webmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.regex.Pattern;

import javax.mail.Folder;
import javax.mail.Store;

import org.junit.jupiter.api.Test;

/**
 * The folder jobs as a user runs them: the tree at a first login, create / rename / delete,
 * subscribe / unsubscribe, and the choice of the special folders.
 */
class FolderTest {

	/**
	 * Opens a new connection on every call; each caller closes it in its own finally block.
	 */
	static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:55432/webmail", "webmail", "webmail");
	}

	/** Deletes the folder and its sub-folders and drops their subscriptions, if it exists. */
	static void drop(String user, String name) throws Exception {
		Store store = Mail.store(user);
		try {
			Folder f = store.getFolder(name);
			if (f.exists()) {
				// list("*") returns descendants at any depth, so every sub-folder loses its
				// subscription before the recursive delete removes the names; state reads both
				// flags, so a leftover subscription would show up later.
				for (Folder c : f.list("*"))
					c.setSubscribed(false);
				f.setSubscribed(false);
				// The exists check above makes drop a no-op for a missing folder, and true deletes
				// the sub-folders with it.
				f.delete(true);
			}
		} finally {
			// Closing in finally frees the IMAP connection even when unsubscribe or delete throws.
			store.close();
		}
	}

	/** "exists subscribed" of the folder on the server. */
	static String state(String user, String name) throws Exception {
		Store store = Mail.store(user);
		try {
			Folder f = store.getFolder(name);
			// Joins the two booleans with a space. For example, "true false" means the folder
			// exists but is not subscribed, and a missing folder reads "false false" in these
			// tests.
			return f.exists() + " " + f.isSubscribed();
		} finally {
			store.close();
		}
	}

	/** The tree shows the folder as a top-level entry. */
	static boolean inTree(String tree, String name) {
		// Pattern.quote matches the name literally, and the span must hold exactly the name, so
		// "FoldJobArchive" does not match a span reading "FoldJobArchive2".
		return Pattern.compile("<span[^>]*>" + Pattern.quote(name) + "</span>").matcher(tree).find();
	}

	@Test
	void firstLoginCreatesTheRowsAndTheSpecialFolders() throws Exception {
		Connection con = db();
		try {
			// Removing bob's rows in all three tables makes the next login count as his first.
			for (String table : new String[] { "usrdata", "foldersettings", "layout" })
				con.createStatement().executeUpdate("DELETE FROM " + table + " WHERE username = 'bob'");
			// The special folders are removed too, so the login has to create them again.
			for (String name : new String[] { "Sent", "Trash", "Drafts", "Spam" })
				drop("bob", name);

			String tree = Host.login("bob", "secret").get("SITE", "left_top", "cmd", "RELOAD");

			// The implicit join returns a row only if bob has a row in each of the three tables.
			// fstyle is only checked for presence, not for a value.
			ResultSet rs = con.createStatement().executeQuery("SELECT u.defaultmail, f.sent, f.trash, f.drafts, f.spam, l.fstyle IS NOT NULL "
			                                                  + "FROM usrdata u, foldersettings f, layout l WHERE u.username = 'bob' AND f.username = 'bob' AND l.username = 'bob'");
			assertTrue(rs.next());
			// Expects the default address, the four standard special-folder names and a set layout
			// style, all space-joined in one string so that a failure shows every column at once.
			assertEquals("bob@example.com Sent Trash Drafts Spam true",
			             rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5) + " " + rs.getBoolean(6));
			// The third argument names the folder in the failure message.
			for (String name : new String[] { "Sent", "Trash", "Drafts", "Spam" })
				assertEquals("true true", state("bob", name), name);
			assertTrue(tree.contains("<b>bob@example.com</b>"), tree);
			// The sent-mail icon link must be followed directly by the Sent span, which marks that
			// folder as the sent folder in the tree.
			assertTrue(Pattern.compile("email_sentmail\\.png\"[^>]*></a><a [^>]*> <span[^>]*>Sent</span>").matcher(tree).find(), tree);
			assertTrue(Pattern.compile("email_trash\\.png\"[^>]*></a><a [^>]*> <span[^>]*>Trash</span>").matcher(tree).find(), tree);
		} finally {
			con.close();
		}
	}

	@Test
	void createRenameAndDeleteChangeTheServerAndTheTree() throws Exception {
		// Both names are dropped, because an aborted earlier run may have left either one behind.
		drop("alice", "FoldJobProjects");
		drop("alice", "FoldJobArchive");
		Host.Session s = Host.login("alice", "secret");
		s.get("SITE", "left_top", "cmd", "RELOAD");

		// The parent comes from folder_selection. The success text names the full path, with the
		// selection as prefix.
		String page = s.get("SITE", "folder_change", "CREATE", "Create", "folder_name", "FoldJobProjects", "folder_selection", "INBOX");
		assertTrue(page.contains("success: Folder \"INBOX/FoldJobProjects\" successfully created."), page);
		// A created folder is also subscribed, so both flags read true.
		assertEquals("true true", state("alice", "FoldJobProjects"));
		assertTrue(inTree(s.get("SITE", "left_top"), "FoldJobProjects"));

		// For a rename, folder_name carries the new name and folder_selection the old one.
		page = s.get("SITE", "folder_change", "RENAME", "Rename", "folder_name", "FoldJobArchive", "folder_selection", "FoldJobProjects");
		assertTrue(page.contains("successfully renamed."), page);
		// Nothing is left under the old name, including no subscription, and the new name is both
		// present and subscribed.
		assertEquals("false false", state("alice", "FoldJobProjects"));
		assertEquals("true true", state("alice", "FoldJobArchive"));
		String tree = s.get("SITE", "left_top");
		assertTrue(inTree(tree, "FoldJobArchive") && !inTree(tree, "FoldJobProjects"), tree);

		// A delete needs only folder_selection.
		page = s.get("SITE", "folder_change", "DELETE", "Delete", "folder_selection", "FoldJobArchive");
		assertTrue(page.contains("successfully deleted."), page);
		assertEquals("false false", state("alice", "FoldJobArchive"));
		assertFalse(inTree(s.get("SITE", "left_top"), "FoldJobArchive"));
	}

	@Test
	void folderChangeChecksAnswerAsWritten() throws Exception {
		Host.Session s = Host.login("alice", "secret");
		// Without folder_name, the create fails with this text. Without folder_selection (next
		// line), it fails with the other text.
		assertTrue(s.get("SITE", "folder_change", "CREATE", "Create", "folder_selection", "INBOX").contains("error: No folder name given!"));
		assertTrue(s.get("SITE", "folder_change", "CREATE", "Create", "folder_name", "FoldJobX").contains("error: Please choose the source folder!"));
		// Renaming INBOX is refused with the generic error.
		String page = s.get("SITE", "folder_change", "RENAME", "Rename", "folder_name", "FoldJobInbox", "folder_selection", "INBOX");
		assertTrue(page.contains("error: Unable to create/rename/delete folder."), page);
		// The angle brackets in the name come back escaped as &lt; and &gt; inside the exception
		// text that the error page shows.
		page = s.get("SITE", "folder_change", "DELETE", "Delete", "folder_selection", "FoldJob <old>");
		assertTrue(page.contains("error: Unable to create/rename/delete folder : javax.mail.FolderNotFoundException: FoldJob &lt;old&gt; not found"), page);
		// The failed rename left no new folder, and INBOX is still present and subscribed.
		assertEquals("false false", state("alice", "FoldJobInbox"));
		assertEquals("true true", state("alice", "INBOX"));
	}

	@Test
	void unsubscribingRemovesAFolderFromTheTreeAndSubscribingBringsItBack() throws Exception {
		drop("alice", "FoldJobSubscribe");
		// Append creates and subscribes the folder, holding one message, so the tree shows it with
		// a count after the name.
		Mail.append("alice", "FoldJobSubscribe", Mail.message("bob@example.com", "alice@example.com", "FoldJob subscribe", "x"));
		try {
			Host.Session s = Host.login("alice", "secret");
			assertTrue(s.get("SITE", "left_top", "cmd", "RELOAD").contains(">FoldJobSubscribe</span></a> (1/1)"));

			// Sending the folder in the subscribed list, with no SUBSCRIBE button, is answered as
			// an unsubscribe.
			String page = s.get("SITE", "folder_subscribe", "SUBSCRIBED_FOLDERS1", "FoldJobSubscribe");
			assertTrue(page.contains("success: Folders successfully unsubscribed."), page);
			// The folder still exists; only its subscription is gone.
			assertEquals("true false", state("alice", "FoldJobSubscribe"));
			assertFalse(inTree(s.get("SITE", "left_top"), "FoldJobSubscribe"));
			// only in the list of unsubscribed folders
			assertEquals(1, s.get("SITE", "folder").split("<option value=\"FoldJobSubscribe\">FoldJobSubscribe</option>", -1).length - 1);

			page = s.get("SITE", "folder_subscribe", "SUBSCRIBE", "Subscribe", "UNSUBSCRIBED_FOLDERS1", "FoldJobSubscribe");
			assertTrue(page.contains("success: Folders successfully subscribed."), page);
			assertEquals("true true", state("alice", "FoldJobSubscribe"));
			// Counted as before: split with limit -1 keeps a trailing empty piece, so occurrences
			// equal pieces minus one. For example, two options give three pieces.
			assertTrue(inTree(s.get("SITE", "left_top"), "FoldJobSubscribe"));
			// in the folder options and the list of subscribed folders
			assertEquals(2, s.get("SITE", "folder").split("<option value=\"FoldJobSubscribe\">FoldJobSubscribe</option>", -1).length - 1);
		} finally {
			// Dropping in finally removes the folder even when an assertion above fails.
			drop("alice", "FoldJobSubscribe");
		}
	}

	@Test
	void anotherSentFolderIsStoredAndReadBackAtTheNextSession() throws Exception {
		drop("bob", "FoldJobSent");
		// The folder needs a message, so that it exists and is subscribed before it is chosen as
		// the sent folder.
		Mail.append("bob", "FoldJobSent", Mail.message("bob@example.com", "bob@example.com", "FoldJob sent", "x"));
		Connection con = db();
		try {
			Host.Session s = Host.login("bob", "secret");
			s.get("SITE", "left_top", "cmd", "RELOAD");
			// The parameter name rs1.foldersettings.sent sets the sent column of bob's
			// foldersettings row.
			s.get("SITE", "folder_settings", "rs1.foldersettings.sent", "FoldJobSent");
			ResultSet rs = con.createStatement().executeQuery("SELECT sent, trash FROM foldersettings WHERE username = 'bob'");
			assertTrue(rs.next());
			// Only sent changes; trash keeps its value.
			assertEquals("FoldJobSent Trash", rs.getString(1) + " " + rs.getString(2));

			// A second, fresh login shows that the choice is read back from the database rather
			// than kept in the first session.
			Host.Session next = Host.login("bob", "secret");
			String tree = next.get("SITE", "left_top", "cmd", "RELOAD");
			assertTrue(Pattern.compile("email_sentmail\\.png\"[^>]*></a><a [^>]*> <span[^>]*>FoldJobSent</span>").matcher(tree).find(), tree);
			String options = next.get("SITE", "folder_options_sent");
			// The chosen folder is the selected option, while the default Sent is still offered
			// unselected.
			assertTrue(options.contains("<option value=\"FoldJobSent\" selected>FoldJobSent</option>"), options);
			assertTrue(options.contains("<option value=\"Sent\">Sent</option>"), options);
		} finally {
			// Restores the default sent folder before the folder is dropped, so later sessions do
			// not point at a missing folder.
			con.createStatement().executeUpdate("UPDATE foldersettings SET sent = 'Sent' WHERE username = 'bob'");
			con.close();
			drop("bob", "FoldJobSent");
		}
	}
}
