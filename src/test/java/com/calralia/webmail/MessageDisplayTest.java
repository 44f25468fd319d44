/*
 * Builds MIME messages, appends each to one shared folder under a subject made unique with
 * System.nanoTime, logs in, and checks the HTML of the RETR page or the bytes of a SITE=attach
 * download. append resolves the UID by subject, so every test must use a fresh subject. Parts are
 * addressed by level: the message itself is level 2 and its parts count upward from 3. Tests that
 * change a stored user setting put it back in a finally block, because later tests assume the
 * default.
 */
package com.calralia.webmail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.Test;

import com.sun.mail.util.UUEncoderStream;

/**
 * Display of a message (SITE=smail) and download of its parts (SITE=attach, loadattach), on
 * messages in alice's folder "MsgJob".
 */
class MessageDisplayTest {

	/**
	 * Messages pile up in this folder across runs, so lookups always go by the unique subject,
	 * never by position.
	 */
	static final String FOLDER = "MsgJob";

	/** Appends the message (with a unique subject) to alice's folder; returns its UID. */
	static long append(MimeMessage m) throws Exception {
		// saveChanges fills in derived headers such as Message-ID before the append; the receipt
		// test compares that Message-ID with the receipt's In-Reply-To.
		m.saveChanges();
		Mail.append("alice", FOLDER, m);
		// The lookup is by subject, so two stored messages with the same subject would make the
		// returned UID ambiguous.
		return Mail.uid("alice", FOLDER, m.getSubject());
	}

	static MimeMessage multipart(String subject, MimeBodyPart... parts) throws Exception {
		MimeMessage m = Mail.message("Bob Brown <bob@example.com>", "alice@example.com", subject, "");
		// An HTML first part gives multipart/related, so a later image part can be referenced by
		// cid: from the HTML; anything else gives mixed. An empty parts array fails here on
		// parts[0].
		Multipart mp = new MimeMultipart(parts[0].isMimeType("text/html") ? "related" : "mixed");
		for (MimeBodyPart p : parts)
			mp.addBodyPart(p);
		m.setContent(mp);
		return m;
	}

	/**
	 * Wraps raw bytes under the given MIME type; the file name is what makes the page list the
	 * part as an attachment.
	 */
	static MimeBodyPart part(byte[] bytes, String type, String name) throws Exception {
		MimeBodyPart p = new MimeBodyPart();
		p.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes, type)));
		p.setFileName(name);
		// base64 keeps the bytes as they are (7bit text would get CRLF line ends on APPEND)
		p.setHeader("Content-Transfer-Encoding", "base64");
		return p;
	}

	static String page(Host.Session s, long uid, String... more) throws Exception {
		// Fixed name/value pairs for a RETR request; the fid is looked up by folder name for the
		// session.
		String[] p = {"SITE", "smail", "cmd", "RETR", "fid", Mail.fid(s, FOLDER), "mid", "" + uid};
		// The extra arguments are appended after the fixed ones, so they must also come as
		// name/value pairs.
		String[] all = new String[p.length + more.length];
		System.arraycopy(p, 0, all, 0, p.length);
		System.arraycopy(more, 0, all, p.length, more.length);
		return s.get(all);
	}

	@Test
	void quotedLinesShowTheirQuoteLevels() throws Exception {
		String subject = "MsgJob quote " + System.nanoTime();
		// Each leading "> " is one quote level; "> > quoted at the end" follows an unquoted line,
		// so both levels must open at once.
		long uid = append(Mail.message("bob@example.com", "alice@example.com", subject, "my answer\n> first level\n> > second level\nafter\n> > quoted at the end\n"));
		String page = page(Host.login("alice", "secret"), uid);
		// Expected markup: level 1 is coloured #666666 and level 2 #0000CC; both blockquotes close
		// together before the cell ends. The comparison is exact, so any change in spacing or
		// colour breaks it.
		assertTrue(page.contains("my answer <br>\n<blockquote type=cite style=\"color:#666666;  border-color:#666666;\">first level <br>\n"
				+ "<blockquote type=cite style=\"color:#0000CC;  border-color:#0000CC;\">second level <br>\n</blockquote></blockquote>after <br>\n"
				+ "<blockquote type=cite style=\"color:#666666;  border-color:#666666;\"><blockquote type=cite style=\"color:#0000CC;  border-color:#0000CC;\">quoted at the end <br>\n"
				+ "</blockquote></blockquote></td>"), page);
	}

	@Test
	void aMailIdThatIsNoNumberShowsTheCodesMessage() throws Exception {
		Host.Session s = Host.login("alice", "secret");
		assertTrue(s.get("SITE", "smail", "cmd", "RETR", "fid", "1", "mid", "x1").contains("a0024<br><br><b>The given mail id (x1) is not valid!</b>"));
		// The single quote in the id must come back only URL-encoded (%27) in the reply link and
		// never as a raw x'1 anywhere in the page.
		String page = s.get("SITE", "smail", "cmd", "RETR", "fid", "1", "mid", "x'1");
		assertTrue(page.contains("&mid=x%271&fid=1&act=reply") && !page.contains("x'1"), page);
	}

	@Test
	void attachmentsAreListedOpenedAndSaved() throws Exception {
		String subject = "MsgJob attach " + System.nanoTime();
		// ISO-8859-1 maps each character to exactly one byte, so the expected download is a known
		// byte array.
		byte[] pdf = "%PDF-1.4\n\u00e2\u00e3 fake\n%%EOF\n".getBytes("ISO-8859-1");
		byte[] notes = "first note\nsecond note\n".getBytes();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("see the files", "UTF-8");
		long uid = append(multipart(subject, text, part(pdf, "application/pdf", "report.pdf"), part(notes, "text/plain", "notes.txt")));
		Host.Session s = Host.login("alice", "secret");
		String page = page(s, uid);
		assertTrue(page.contains("<u>report.pdf</u>") && page.contains("[ application/pdf ]") && page.contains("<u>notes.txt</u>"), page);
		// the message is level 2, its parts 3 (text), 4 (pdf) and 5 (notes)
		assertTrue(page(s, uid, "viewAttach", "open", "partLevel", "5").contains("first note <br>\nsecond note <br>"));
		String[] names = {"report.pdf", "notes.txt"};
		byte[][] bytes = {pdf, notes};
		for (int i = 0; i < 2; i++) {
			// Levels 4 and 5 are the two file parts; action=save must return the exact bytes,
			// which relies on part() forcing base64.
			HttpResponse<byte[]> r = s.response("SITE", "attach", "fid", Mail.fid(s, FOLDER), "mid", "" + uid, "partLevel", "" + (4 + i), "action", "save");
			// Saving forces a download: attachment disposition with the file name, and a generic
			// octet-stream type whatever the part's own type.
			assertEquals("attachment; filename=\"" + names[i] + "\";", r.headers().firstValue("Content-Disposition").get());
			assertEquals("application/octet-stream;", r.headers().firstValue("Content-Type").get());
			assertArrayEquals(bytes[i], r.body());
		}
	}

	@Test
	void theMailsMarkupIsShownWithoutScriptsAndItsNamesAndTextsEscaped() throws Exception {
		String subject = "MsgJob markup " + System.nanoTime();
		MimeBodyPart html = new MimeBodyPart();
		// The onclick handler and the script block are what the page must strip while keeping the
		// paragraph.
		html.setContent("<p onclick=\"go()\">Hello <b>HTML</b></p><script>var seen = 1;</script>", "text/html; charset=UTF-8");
		MimeMessage m = multipart(subject, html, part("<order><item>tea</item></order>".getBytes(), "text/xml", "order.xml"),
				part(new byte[] {1, 2}, "application/octet-stream", "notes \"final\" <v2>.bin"));
		// The apostrophe in the sender must reach the page as \' inside a single-quoted value.
		m.setFrom(new InternetAddress("o'neil@example.com"));
		// The page splits this header at the comma: "12" becomes objectID and " task members"
		// becomes memberTable, URL-encoded with + for the space.
		m.setHeader("X-OX-Remember", "12, task members");
		long uid = append(m);
		Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:55432/webmail", "webmail", "webmail");
		try {
			// HTML view is a per-user column, so it is switched on in the database before login;
			// the finally block sets it back to NO, the setting the inline-image test relies on.
			db.createStatement().executeUpdate("UPDATE usrdata SET htmlview = 'YES' WHERE username = 'alice'");
			Host.Session s = Host.login("alice", "secret");
			String page = page(s, uid);
			assertTrue(page.contains("<p>Hello <b>HTML</b></p>") && !page.contains("seen = 1") && !page.contains("go()"), page);
			assertTrue(page.contains("alt=\"notes &quot;final&quot; &lt;v2&gt;.bin\"") && page.contains("<u>notes &quot;final&quot; &lt;v2&gt;.bin</u>"), page);
			assertTrue(page.contains("value='o\\'neil@example.com'") && page.contains("&objectID=12&memberTable=task+members'"), page);
			// Opening the XML part shows its markup as escaped text.
			assertTrue(page(s, uid, "viewAttach", "open", "partLevel", "4").contains("&lt;order&gt;&lt;item&gt;tea&lt;/item&gt;&lt;/order&gt;"));
		} finally {
			db.createStatement().executeUpdate("UPDATE usrdata SET htmlview = 'NO' WHERE username = 'alice'");
			db.close();
		}
	}

	@Test
	void anInlineImageIsServedByItsContentId() throws Exception {
		String subject = "MsgJob html " + System.nanoTime();
		MimeBodyPart html = new MimeBodyPart();
		html.setContent("<p>Hello <b>HTML</b></p><img src=\"cid:logo7@x\">", "text/html; charset=UTF-8");
		byte[] png = {(byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2};
		MimeBodyPart img = part(png, "image/png", "logo.png");
		// The Content-ID is stored with angle brackets, while the HTML and the cid request below
		// use the bare id logo7@x.
		img.setContentID("<logo7@x>");
		long uid = append(multipart(subject, html, img));
		Host.Session s = Host.login("alice", "secret");
		// without HTML preview (a new user's setting) the body is shown when its part is opened
		assertTrue(page(s, uid, "viewAttach", "open", "partLevel", "3").contains("<p>Hello <b>HTML</b></p><img src=\"cid:logo7@x\">"));
		HttpResponse<byte[]> r = s.response("SITE", "attach", "fid", Mail.fid(s, FOLDER), "mid", "" + uid, "cid", "logo7@x");
		// A cid download keeps the part's own type and adds its name, unlike action=save.
		assertEquals("image/png; name=\"logo.png\";", r.headers().firstValue("Content-Type").get());
		assertArrayEquals(png, r.body());
	}

	@Test
	void aUuencodedFileInTheTextIsListedAndDownloadsDecoded() throws Exception {
		String subject = "MsgJob uu " + System.nanoTime();
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 7);
		ByteArrayOutputStream uu = new ByteArrayOutputStream();
		// The encoder writes a "begin 644 data.bin" header line; the check below looks for "begin
		// 644", so the mode must stay 644 for that check to mean anything.
		UUEncoderStream enc = new UUEncoderStream(uu, "data.bin", 644);
		enc.write(data);
		enc.close();
		// The uuencoded block sits between two ordinary lines inside a single-part text message.
		long uid = append(Mail.message("bob@example.com", "alice@example.com", subject, "before\n" + uu + "after\n"));
		Host.Session s = Host.login("alice", "secret");
		String page = page(s, uid);
		// The block must vanish from the text, leaving the surrounding lines, and appear as the
		// attachment data.bin.
		assertTrue(page.contains("before <br>\nafter <br>") && page.contains("<u>data.bin</u>") && !page.contains("begin 644"), page);
		// The extracted file is addressed as part level 3 and must download decoded, byte for
		// byte.
		HttpResponse<byte[]> r = s.response("SITE", "attach", "fid", Mail.fid(s, FOLDER), "mid", "" + uid, "partLevel", "3", "action", "save");
		assertEquals("attachment; filename=\"data.bin\";", r.headers().firstValue("Content-Disposition").get());
		assertArrayEquals(data, r.body());
	}

	@Test
	void aReadReceiptIsPreparedOnTheFirstDisplayAndReachesTheSender() throws Exception {
		String subject = "MsgJob receipt " + System.nanoTime();
		MimeMessage m = Mail.message("bob@example.com", "alice@example.com", subject, "please confirm");
		// Disposition-Notification-To requests a read receipt; the References value is carried
		// into the receipt's own References.
		m.setHeader("Disposition-Notification-To", "bob@example.com");
		m.setHeader("References", "<first@example.com>");
		long uid = append(m);
		Host.Session s = Host.login("alice", "secret");
		// Captures the composeUID of the receipt popup; the fid pattern also allows a leading
		// minus sign.
		Matcher popup = Pattern.compile("SITE=notification&mid=" + uid + "&fid=[0-9-]+&type=notification&act=notification&composeUID=(\\w+)").matcher(page(s, uid));
		assertTrue(popup.find());
		// A second display of the same message must not offer the receipt again.
		assertFalse(page(s, uid).contains("SITE=notification"));
		String form = s.get("SITE", "notification", "composeUID", popup.group(1));
		assertTrue(form.startsWith("bob@example.com" + subject) && form.contains("nottext1 alice@example.com nottext2") && form.contains("MDNPart1.txt</td><td class=\"td-list\">[message/disposition-notification]"), form);
		// Sending with that composeUID must answer with status code a0061.
		assertTrue(s.get("SITE", "send", "composeUID", popup.group(1), "to", "bob@example.com", "subject", subject, "mailtext", "nottext1 alice@example.com nottext2").contains("nmail_stat: a0061"));
		// The receipt is found in the sender's INBOX by the same subject, which the send request
		// passes along unchanged.
		MimeMessage receipt = Mail.copy("bob", "INBOX", Mail.uid("bob", "INBOX", subject));
		assertEquals(m.getMessageID(), receipt.getHeader("In-Reply-To")[0]);
		// The receipt's References is the old chain plus the original Message-ID, separated by a
		// space.
		assertEquals("<first@example.com> " + m.getMessageID(), receipt.getHeader("References")[0]);
		// The second body part (index 1) holds the disposition report text.
		String report = (String)((Multipart)receipt.getContent()).getBodyPart(1).getContent();
		assertTrue(report.contains("Final-Recipient: rfc822; alice@example.com") && report.contains("Disposition: manual-action/MDN-sent-manually; displayed"), report);
	}
}
