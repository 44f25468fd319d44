/*
 * Exercises the webmail's export links into the groupware. mails() runs once before all tests: it
 * fills alice's GwJob folder with four mails, each holding a text part and one attachment, and
 * opens the shared session s and folder id fid. Every test then depends on that setup. export
 * looks up a mail's UID by subject, reads the attachment's partLevel from the export link on the
 * mail's page, and returns the export parameters with any extras appended. withLog sends those
 * parameters while capturing System.err, so a test can check both the answer page and the host's
 * log line for what it stored.
 */
package com.calralia.webmail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.api.OXContact;
import com.calralia.server.ComfireConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The links into the groupware: confirmations, and attachments of mails in alice's folder GwJob
 * exported as contact, appointments and tasks, or document.
 */
class GroupwareTest {

	/**
	 * Two cards, so the test can show that only the first one becomes a contact. Lines end in
	 * CRLF.
	 */
	static final String VCARDS = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Carol Clark\r\nN:Clark;Carol;;;\r\nEMAIL:carol@example.org\r\nEND:VCARD\r\n"
			+ "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Dan Dorsey\r\nN:Dorsey;Dan;;;\r\nEMAIL:dan@example.org\r\nEND:VCARD\r\n";
	/**
	 * One event and one task, which the calendar export reports as two separate inserts.
	 */
	static final String ICAL = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//GwJob//EN\r\n"
			+ "BEGIN:VEVENT\r\nUID:ev1@example.org\r\nDTSTAMP:20240101T090000Z\r\nDTSTART:20240110T100000Z\r\nDTEND:20240110T110000Z\r\nSUMMARY:Review meeting\r\nEND:VEVENT\r\n"
			+ "BEGIN:VTODO\r\nUID:todo1@example.org\r\nDTSTAMP:20240101T090000Z\r\nDUE:20240115T170000Z\r\nSUMMARY:Write report\r\nEND:VTODO\r\n"
			+ "END:VCALENDAR\r\n";
	/**
	 * Binary content, filled in mails(), so the byte comparison after saving catches any change
	 * made on the way.
	 */
	static final byte[] DOCUMENT = new byte[3000];

	/**
	 * Set once by mails() and shared by all tests. Tests run against one login.
	 */
	static Host.Session s;
	static String fid;

	@BeforeAll
	static void mails() throws Exception {
		// Each byte is i*7 + i/256 truncated to a byte. For example, i = 1 gives 7, and i = 40
		// gives 280, which truncates to 24.
		for (int i = 0; i < DOCUMENT.length; i++)
			DOCUMENT[i] = (byte)(i * 7 + i / 256);
		// Starts from an empty folder, creating and subscribing it if it is missing.
		Mail.clear("alice", "GwJob");
		Mail.append("alice", "GwJob", mail("GwJob vcard", "people.vcf", "text/x-vcard", VCARDS.getBytes()),
				mail("GwJob text", "notes.txt", "text/plain", "Just notes, no card.".getBytes()),
				mail("GwJob ical", "plan.ics", "text/calendar", ICAL.getBytes()),
				mail("GwJob document", "gwjob report.bin", "application/octet-stream", DOCUMENT));
		s = Host.login("alice", "secret");
		// The fid is read from this session's own folder tree, because ids come from the session's
		// tree.
		fid = Mail.fid(s, "GwJob");
	}

	@Test
	void aVCardOfTwoPeopleAddsTheFirstAsContact() throws Exception {
		// Comparing against the count taken before keeps the check valid whatever earlier tests
		// stored. A rise of exactly one shows that the second card was not added.
		int before = OXContact.stored.size();
		String[] page = withLog(export("GwJob vcard"));
		assertEquals("vcard_export_successful<br><br>", page[0]);
		assertEquals(before + 1, OXContact.stored.size());
		assertTrue(page[1].contains("name 'Carol Clark', mail 'carol@example.org'"), page[1]);
	}

	@Test
	void aTextThatIsNoVCardAnswersSo() throws Exception {
		// A plain text attachment gets this answer.
		assertEquals("Object seems not to be a valid vCard!<br><br>", s.get(export("GwJob text")));
	}

	@Test
	void anICalendarStoresItsEventAndTask() throws Exception {
		// type=iCal selects the calendar import for the attachment.
		String[] page = withLog(export("GwJob ical", "type", "iCal"));
		// The two groups capture the ids of the appointment and of the task, in that order. The
		// log lines below must name the same ids.
		Matcher m = Pattern.compile("ical_export_successful \\(APPOINTMENT, INSERT, (\\d+)\\)<BR>ical_export_successful \\(TASK, INSERT, (\\d+)\\)<BR>").matcher(page[0]);
		assertTrue(m.find(), page[0]);
		assertTrue(page[1].contains("appointment " + m.group(1) + ", folder -1, title 'Review meeting'"), page[1]);
		assertTrue(page[1].contains("task " + m.group(2) + ", folder -1, title 'Write report'"), page[1]);
	}

	@Test
	void aDocumentGoesIntoTheChosenFolderOfTheStore() throws Exception {
		// The directory must exist to be offered in the picker. The old copy is deleted so the
		// byte check reads only this run's file.
		File folder = new File(ComfireConfig.properties.getProperty("DOCUMENTSDIR"), "GwJob/Sub");
		folder.mkdirs();
		File stored = new File(folder, "gwjob report.bin");
		stored.delete();
		String[] link = export("GwJob document", "fileName", "gwjob report.bin", "type", "documents");
		// The link without save answers with the folder picker. A name containing a space is shown
		// unchanged.
		String picker = s.get(link);
		assertTrue(picker.startsWith("<b>filename:</b> gwjob report.bin<br><br><select") && picker.contains("<option value=\"GwJob/Sub\">"), picker);

		// Builds the save request: the link's pairs followed by folderName and save.
		String[] save = new String[link.length + 4];
		System.arraycopy(link, 0, save, 0, link.length);
		System.arraycopy(new String[] { "folderName", "GwJob/Sub", "save", "save" }, 0, save, link.length, 4);
		assertTrue(s.get(save).contains("document_saved 'GwJob/Sub'"));
		// Compares every byte of the saved file with the attachment.
		assertArrayEquals(DOCUMENT, Files.readAllBytes(stored.toPath()));
	}

	@Test
	void aConfirmationWithAReasonIsRecordedAndRedirects() throws Exception {
		// The object id and the member table identify the confirmation. The page answers with a
		// redirect site, and the log records the answer and comment.
		String[] page = withLog(new String[] { "SITE", "slox_remember", "objectID", "4711", "memberTable", "prg_date_members",
				"HTMLConfirmReason", "accepted", "HTMLConfirmComment", "GwJob" });
		assertTrue(page[0].contains("site: EN/slox_redirect"), page[0]);
		assertTrue(page[1].contains("appointment 4711: answer 'accepted', comment 'GwJob'"), page[1]);
	}

	/** A mail to alice with a text part and the attachment. */
	static MimeMessage mail(String subject, String fileName, String type, byte[] data) throws Exception {
		// The empty text is replaced by the multipart set below. saveChanges then updates the
		// headers to fit that content.
		MimeMessage m = Mail.message("bob@example.com", "alice@example.com", subject, "");
		MimeBodyPart text = new MimeBodyPart();
		text.setText("See the attachment.");
		MimeBodyPart att = new MimeBodyPart();
		// The data source's type becomes the attachment's content type.
		att.setDataHandler(new DataHandler(new ByteArrayDataSource(data, type)));
		att.setFileName(fileName);
		m.setContent(new MimeMultipart(text, att));
		m.saveChanges();
		return m;
	}

	/** The export page's parameters for the attachment of the mail, its part level read from the mail's page. */
	static String[] export(String subject, String... more) throws Exception {
		// Mail.uid polls until the mail is visible on the server.
		String mid = String.valueOf(Mail.uid("alice", "GwJob", subject));
		// The mail's page is fetched with cmd=RETR, and the export link on it gives the
		// attachment's partLevel. If there is no link, the assertion fails the test here.
		Matcher m = Pattern.compile("SITE=export&fid=[^&]*&mid=\\d+&partLevel=(\\d+)").matcher(s.get("SITE", "smail", "cmd", "RETR", "fid", fid, "mid", mid));
		assertTrue(m.find());
		String[] p = { "SITE", "export", "fid", fid, "mid", mid, "partLevel", m.group(1) };
		// Appends the extra name and value pairs after the base parameters.
		String[] all = new String[p.length + more.length];
		System.arraycopy(p, 0, all, 0, p.length);
		System.arraycopy(more, 0, all, p.length, more.length);
		return all;
	}

	/** The page for the parameters, and what the host logged while it ran. */
	static String[] withLog(String[] params) throws Exception {
		// The original stream is kept so it can be restored.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			// The log is read only after get returns, so it holds what the host printed for this
			// request.
			return new String[] { s.get(params), log.toString("UTF-8") };
		} finally {
			// Restoring in finally, and printing the captured text to the real stream, keeps the
			// host's output visible even when a test fails.
			System.setErr(err);
			err.print(log.toString("UTF-8"));
		}
	}
}
