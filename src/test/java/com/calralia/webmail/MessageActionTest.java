/*
 * Tests the webmail's message actions against alice's and bob's real IMAP folders. fill resets a
 * folder pair, appends one message per subject and returns their UIDs in subject order. Tests then
 * pass those UIDs as mark0, mark1 and so on to loadall or mail_status, and read the result back
 * through Mail.subjects, Mail.uid and Mail.copy, which go around the web host. Every subject
 * carries System.nanoTime, so mails left over from earlier runs never match. Tests that change
 * ACLs or quota usage undo those changes in finally.
 */
package com.calralia.webmail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.mail.Flags;
import javax.mail.Quota;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.sun.mail.imap.ACL;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.imap.Rights;

/**
 * Move, copy and delete (SITE=loadall), flags (SITE=mail_status, load_mail_options), export
 * (mail_export, folder_export) and source (mail_source) of messages in alice's folders "ActJob"
 * and "ActJob2".
 */
class MessageActionTest {

	static final String FOLDER = "ActJob";

	/** Empties the folders, then appends a message per subject to the first; returns their UIDs. */
	static long[] fill(String user, String folder, String empty, String... subjects) throws Exception {
		// When both names are the same folder, it is simply cleared twice.
		Mail.clear(user, folder);
		Mail.clear(user, empty);
		long[] uids = new long[subjects.length];
		for (int i = 0; i < subjects.length; i++) {
			// The body line starting with "From" lets the mbox export test check that quoting.
			Mail.append(user, folder, Mail.message("Act Sender <act@example.org>", user + "@example.com", subjects[i], "From the first line\nplain = text\n"));
			// The UID is looked up right after each append, so uids[i] belongs to subjects[i].
			uids[i] = Mail.uid(user, folder, subjects[i]);
		}
		return uids;
	}

	@Test
	void moveAndCopyMarkedMessagesAndAMissingDestination() throws Exception {
		String t = "ActMove " + System.nanoTime();
		long[] uid = fill("alice", FOLDER, "ActJob2", t + " a", t + " b", t + " c");
		Host.Session s = Host.login("alice", "secret");
		String fid = Mail.fid(s, FOLDER);
		// MOVE names the action, mvfolder the destination, and each markN one UID.
		String list = s.get("SITE", "loadall", "fid", fid, "MOVE", "move", "mark0", "" + uid[0], "mark1", "" + uid[1], "mvfolder", "ActJob2");
		assertFalse(list.contains(t + " a") || list.contains(t + " b"), list);
		assertEquals(t + " c\n", Mail.subjects("alice", FOLDER));
		// The destination's list page now shows the moved mail.
		assertTrue(s.get("SITE", "top", "fid", Mail.fid(s, "ActJob2")).contains(t + " b"));
		// COPY leaves the source unchanged, so c is both still in ActJob and now in ActJob2.
		s.get("SITE", "loadall", "fid", fid, "COPY", "copy", "mark0", "" + uid[2], "mvfolder", "ActJob2");
		assertEquals(t + " c\n", Mail.subjects("alice", FOLDER));
		assertEquals(t + " a\n" + t + " b\n" + t + " c\n", Mail.subjects("alice", "ActJob2"));
		// A missing destination gives this error and moves nothing, as the next line confirms.
		assertTrue(s.get("SITE", "loadall", "fid", fid, "MOVE", "move", "mark0", "" + uid[2], "mvfolder", "ActJobMissing")
		            .contains("\nerror: Folder 'ActJobMissing' doesn't exists.<br><br><input type=\"button\""));
		assertEquals(t + " c\n", Mail.subjects("alice", FOLDER));
		// a folder that holds only folders refuses the move, and the page says why
		Mail.clear("alice", "ActJobParent/Child");
		try {
			// Clearing ActJobParent/Child created the parent only as a path, and the move into it
			// fails with this text.
			assertTrue(s.get("SITE", "loadall", "fid", fid, "MOVE", "move", "mark0", "" + uid[2], "mvfolder", "ActJobParent").contains("\nerror: ActJobParent does not exist"));
		} finally {
			// drop deletes the child together with the parent.
			FolderTest.drop("alice", "ActJobParent");
		}
	}

	@Test
	void deleteMovesToTrashWhereDeletingRemovesAndDeleteAllEmptiesAFolder() throws Exception {
		String t = "ActDelete " + System.nanoTime();
		long[] uid = fill("alice", FOLDER, "ActJob2", t + " a", t + " b");
		Host.Session s = Host.login("alice", "secret");
		// A delete outside Trash moves the mail into Trash, where it is looked up next.
		s.get("SITE", "loadall", "fid", Mail.fid(s, FOLDER), "DELETE", "delete", "mark0", "" + uid[0]);
		assertEquals(t + " b\n", Mail.subjects("alice", FOLDER));
		long trashed = Mail.uid("alice", "Trash", t + " a");
		// Mail.uid returns -1 when nothing arrives within its wait, so a positive UID proves the
		// mail reached Trash.
		assertTrue(trashed > 0);
		// Deleting inside Trash removes the mail for good.
		s.get("SITE", "loadall", "fid", Mail.fid(s, "Trash"), "DELETE", "delete", "mark0", "" + trashed);
		assertFalse(Mail.subjects("alice", "Trash").contains(t + " a"));
		// DELETE_ALL empties the folder; its mails also go to Trash, and b is removed from there
		// next.
		String list = s.get("SITE", "loadall", "fid", Mail.fid(s, FOLDER), "DELETE_ALL", "empty");
		assertTrue(list.contains("no_messages"), list);
		assertEquals("", Mail.subjects("alice", FOLDER));
		s.get("SITE", "loadall", "fid", Mail.fid(s, "Trash"), "DELETE", "delete", "mark0", "" + Mail.uid("alice", "Trash", t + " b"));
		// a Trash that takes messages but lets none be deleted from it still takes the deleted ones
		long[] kept = fill("alice", FOLDER, "ActJob2", t + " c");
		// A separate store is used for the ACL change, and finally closes it.
		IMAPFolder trash = (IMAPFolder)Mail.store("alice").getFolder("Trash");
		// The IMAP rights letters here include i (insert) but neither t nor e, the rights to flag
		// messages deleted and to expunge.
		trash.addACL(new ACL("alice", new Rights("lrwsip")));
		try {
			String page = s.get("SITE", "loadall", "fid", Mail.fid(s, FOLDER), "DELETE", "delete", "mark0", "" + kept[0]);
			assertFalse(page.contains("error:"), page);
			assertTrue(Mail.uid("alice", "Trash", t + " c") > 0);
		} finally {
			// Removes the ACL entry added above.
			trash.removeACL("alice");
			trash.getStore().close();
		}
	}

	@Test
	void deletingOverTheQuotaOffersTheRetryThatSkipsTheTrash() throws Exception {
		String t = "ActQuota " + System.nanoTime();
		// One small message in a folder that is both filled and cleared.
		long[] uid = fill("bob", "ActJobQuota", "ActJobQuota", t);
		Store store = Mail.store("bob");
		// Takes the first resource of INBOX's first quota root; its limit and usage are counted in
		// units of 1024 bytes.
		Quota.Resource r = ((IMAPStore)store).getQuota("INBOX")[0].resources[0];
		store.close();
		// fits once, but not a second time as the copy to Trash
		MimeMessage big = Mail.message("bob@example.com", "bob@example.com", t + " big", "x".repeat(75).concat("\n").repeat((int)((r.limit - r.usage) * 1024 * 6 / 10 / 76)));
		// The body holds lines of 76 bytes, filling about six tenths of the free space. For
		// example, 1000 units free gives 1000 * 1024 * 6 / 10 / 76 = 8084 lines, about 614 KB.
		// That fits once, but a second copy in Trash would pass the limit.
		Mail.append("bob", "ActJobQuota", big);
		try {
			long bigUid = Mail.uid("bob", "ActJobQuota", t + " big");
			Host.Session s = Host.login("bob", "secret");
			String fid = Mail.fid(s, "ActJobQuota");
			// The first delete fails on the Trash copy, and the page offers a form that resubmits
			// the same mark with ignore_quota set.
			String form = s.get("SITE", "loadall", "fid", fid, "DELETE", "delete", "mark0", "" + bigUid);
			assertTrue(form.contains("\nerror: <input type=\"hidden\" name=\"ignore_quota\" value=\"true\">\n<input type=\"hidden\" name=\"mark0\" value=\"" + bigUid + "\">"), form);
			assertTrue(form.contains("<input class=\"button_1\" type=\"SUBMIT\" name=\"DELETE\""), form);
			// The retry with ignore_quota=true removes the big mail without copying it to Trash,
			// as the next two assertions show.
			s.get("SITE", "loadall", "fid", fid, "DELETE", "a0023", "ignore_quota", "true", "mark0", "" + bigUid);
			assertEquals(t + "\n", Mail.subjects("bob", "ActJobQuota"));
			assertFalse(Mail.subjects("bob", "Trash").contains(t + " big"));
		} finally {
			// Clearing in finally frees the quota again for later tests.
			Mail.clear("bob", "ActJobQuota");
		}
	}

	@Test
	void markingChangesTheFlagsThatTheListShows() throws Exception {
		String t = "ActFlag " + System.nanoTime();
		long[] uid = fill("alice", FOLDER, FOLDER, t + " a", t + " b");
		Host.Session s = Host.login("alice", "secret");
		String fid = Mail.fid(s, FOLDER);
		// Sets seen on both messages. The next steps clear seen on b, add answered to a, and set
		// the keyword $Label1 on b.
		s.get("SITE", "mail_status", "fid", fid, "mark0", "" + uid[0], "mark1", "" + uid[1], "status", "seen");
		s.get("SITE", "mail_status", "fid", fid, "mark0", "" + uid[1], "status", "!seen");
		s.get("SITE", "mail_status", "fid", fid, "mark0", "" + uid[0], "status", "answered");
		s.get("SITE", "mail_status", "fid", fid, "mark0", "" + uid[1], "status", "$Label1");
		// Copies read the flags straight from the server.
		Flags a = Mail.copy("alice", FOLDER, uid[0]).getFlags(), b = Mail.copy("alice", FOLDER, uid[1]).getFlags();
		assertTrue(a.contains(Flags.Flag.SEEN) && a.contains(Flags.Flag.ANSWERED) && !b.contains(Flags.Flag.SEEN) && b.contains("$Label1"));
		String list = s.get("SITE", "top", "fid", fid);
		// The list writes each message's flags into a value attribute, and these strings are the
		// expected forms for b and a.
		assertTrue(list.contains("value=\"$Label1|UD|") && list.contains("value=\"AD|SN\""), list);
		// The row of the labelled message gets the flag-important class, and its id joins the fid
		// and the UID.
		assertTrue(list.contains("<tr class=\"flag-important\" id=\"" + fid + "_" + uid[1] + "\">"), list);
		assertTrue(s.get("SITE", "load_mail_options", "fid", fid, "mid", "" + uid[0]).contains("<option value=\"seen\" selected>"));
		// The status none removes the label, and the status new clears seen.
		s.get("SITE", "mail_status", "fid", fid, "mark0", "" + uid[1], "status", "none");
		assertFalse(Mail.copy("alice", FOLDER, uid[1]).getFlags().contains("$Label1"));
		s.get("SITE", "mail_status", "fid", fid, "mark0", "" + uid[0], "status", "new");
		assertFalse(Mail.copy("alice", FOLDER, uid[0]).getFlags().contains(Flags.Flag.SEEN));
	}

	@Test
	void exportGivesTheRawMessageAndTheFolderExportEveryMessageAsMbox() throws Exception {
		String t = "ActExport " + System.nanoTime();
		long[] uid = fill("alice", FOLDER, FOLDER, t + " a", t + " b");
		// A third message, with non-ASCII text and a base64 transfer-encoding header, is checked
		// at the end of the mbox.
		MimeMessage base64 = Mail.message("Act Sender <act@example.org>", "alice@example.com", t + " c", "Grüße aus Köln\n");
		base64.setHeader("Content-Transfer-Encoding", "base64");
		Mail.append("alice", FOLDER, base64);
		Host.Session s = Host.login("alice", "secret");
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// The raw bytes as the server delivers them must equal mail_export's answer byte for byte.
		Mail.copy("alice", FOLDER, uid[0]).writeTo(raw);
		assertArrayEquals(raw.toByteArray(), s.getBytes("SITE", "mail_export", "fid", Mail.fid(s, FOLDER), "mid", "" + uid[0]));
		String mbox = s.get("SITE", "folder_export", "fid", Mail.fid(s, FOLDER));
		// The mbox starts with a From line holding the sender's address.
		assertTrue(mbox.startsWith("From act@example.org "), mbox);
		// A body line starting with "From" is quoted with ">", and the next message starts after a
		// blank line.
		assertTrue(mbox.contains("Subject: " + t + " b\n") && mbox.contains("\n\n>From the first line\nplain = text\n\nFrom act@example.org "), mbox);
		// the stored body, still encoded as its header says
		assertTrue(mbox.endsWith("base64\n\n" + Base64.getEncoder().encodeToString("Grüße aus Köln\n".getBytes(StandardCharsets.UTF_8)) + "\n\n"), mbox);
	}

	@Test
	void sourceListsTheHeadersAndWithCompleteTheBody() throws Exception {
		String t = "ActSource " + System.nanoTime();
		long[] uid = fill("alice", FOLDER, FOLDER, t);
		Host.Session s = Host.login("alice", "secret");
		String fid = Mail.fid(s, FOLDER);
		// Without complete, the page holds only the header table, with HTML-escaped values and no
		// body text.
		String headers = s.get("SITE", "mail_source", "fid", fid, "mid", "" + uid[0]);
		assertTrue(headers.contains("<tr>\n<td valign=\"top\"><b>From:</b></td><td>Act Sender &lt;act@example.org&gt;</td></tr>\n"), headers);
		assertTrue(headers.contains("<b>Subject:</b></td><td>" + t + "</td>") && !headers.contains("first line"), headers);
		// With complete=true, a last row holds the body, with each line ended by <br>.
		String complete = s.get("SITE", "mail_source", "fid", fid, "mid", "" + uid[0], "complete", "true");
		assertTrue(complete.endsWith("<tr>\n<td colspan=\"2\">From the first line<br>plain = text<br></td></tr>\n"), complete);
	}
}
