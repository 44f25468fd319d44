/*
 * Drives compose, reply, reply-all, forward, draft and send end to end. Most tests log in through
 * Host and read the resulting mail back with Mail. The compose page hands out a composeUID, and
 * every later upload, detach or send names it. forwardInlineCarriesTheOriginalsParts instead runs
 * the tags directly through InitWorker.work, with a session map it holds itself. Each subject ends
 * in System.nanoTime(), so lookups by subject find this run's mail and not mail left by earlier
 * runs.
 */
package com.calralia.webmail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.Test;

import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.webmail.data.WebmailUserSettings;

/**
 * Compose, reply, forward, drafts, attachments and send, as alice and bob; originals are kept in
 * bob's folder "ComposeJob".
 */
class ComposeTest {

	static final String FOLDER = "ComposeJob";
	/**
	 * The bytes are taken in ISO-8859-1 and include one non-ASCII byte, so a later byte-for-byte
	 * comparison shows that the attachment passed through unchanged.
	 */
	static final byte[] PDF = "%PDF-1.4\n\u00e2 plan\n%%EOF\n".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);

	/** Opens the compose page (SITE=loadnmail) with the name, value pairs; returns its composeUID. */
	static String compose(Host.Session s, String... params) throws Exception {
		// SITE=loadnmail goes in front of the caller's pairs, which keep their order behind it.
		String[] all = new String[params.length + 2];
		all[0] = "SITE";
		all[1] = "loadnmail";
		System.arraycopy(params, 0, all, 2, params.length);
		// The composeUID is read from the nmail_main link on the returned page; the assertion
		// fails when no such link is present.
		Matcher m = Pattern.compile("SITE=nmail_main&composeUID=(\\w+)").matcher(s.get(all));
		assertTrue(m.find());
		return m.group(1);
	}

	/** A mail from alice to bob (cc as given) with a text and the PDF, appended to bob's folder; returns its UID. */
	static long original(String subject, String to, String cc) throws Exception {
		// The empty body is replaced below by the text and PDF multipart.
		MimeMessage m = Mail.message("Alice Adams <alice@example.com>", to, subject, "");
		if (cc != null)
			m.setRecipients(Message.RecipientType.CC, cc);
		MimeBodyPart text = new MimeBodyPart();
		text.setText("hello bob\nthe plan is attached", "UTF-8");
		MimeBodyPart pdf = new MimeBodyPart();
		pdf.setDataHandler(new DataHandler(new ByteArrayDataSource(PDF, "application/pdf")));
		pdf.setFileName("plan.pdf");
		Multipart mp = new MimeMultipart();
		mp.addBodyPart(text);
		mp.addBodyPart(pdf);
		m.setContent(mp);
		// saveChanges writes the headers, including the MIME headers of the new content, before
		// the message is appended.
		m.saveChanges();
		Mail.append("bob", FOLDER, m);
		// The UID is found by subject, which relies on the unique subject.
		return Mail.uid("bob", FOLDER, subject);
	}

	/** The bytes of part i of a received multipart message. */
	static byte[] bytes(MimeMessage m, int i) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((Multipart)m.getContent()).getBodyPart(i).getDataHandler().writeTo(out);
		return out.toByteArray();
	}

	@Test
	void aliceSendsBobAMailWithCcAndAnUploadedFile() throws Exception {
		String subject = "ComposeJob send " + System.nanoTime();
		Host.Session s = Host.login("alice", "secret");
		String uid = compose(s);
		byte[] file = {'p', 'l', 'a', 'n', 0, 1, 2};
		// The file name carries a Windows path, and the list shows only "plan.bin", so the upload
		// keeps just the last path component.
		s.upload(file, "C:\\docs\\plan.bin", "application/octet-stream", "SITE", "ATTACH", "composeUID", uid);
		assertTrue(s.get("SITE", "nmail_main", "composeUID", uid).contains("<td class=\"td-list\">plan.bin</td>"));
		// a sender address that is not alice's own is not taken
		String done = s.get("SITE", "send", "composeUID", uid, "to", "bob@example.com", "cc", "alice@example.com", "subject", subject, "mailtext", "Dear Bob,\nthe plan.", "sender_address", "ceo@example.org");
		assertTrue(done.contains("site: EN/nmail_stat") && done.contains("nmail_stat: a0061"), done);
		MimeMessage m = Mail.copy("bob", "INBOX", Mail.uid("bob", "INBOX", subject));
		// From is alice's own address with her display name, not the sender_address given on the
		// form.
		assertEquals("Alice Adams <alice@example.com>", m.getFrom()[0].toString());
		assertEquals("alice@example.com", m.getHeader("Cc")[0]);
		// Carriage returns are removed because the received text may use CRLF line ends. The body
		// also gains a trailing newline.
		assertEquals("Dear Bob,\nthe plan.\n", ((Multipart)m.getContent()).getBodyPart(0).getContent().toString().replace("\r", ""));
		assertEquals("plan.bin", ((Multipart)m.getContent()).getBodyPart(1).getFileName());
		// The file holds a zero byte and other control bytes, and it must arrive byte for byte.
		assertArrayEquals(file, bytes(m, 1));
		// The sent mail is also stored in alice's Sent folder. The check expects -1 when no mail
		// matches.
		assertTrue(Mail.uid("alice", "Sent", subject) != -1);
	}

	@Test
	void detachRemovesEveryCheckedPart() throws Exception {
		Host.Session s = Host.login("alice", "secret");
		String uid = compose(s);
		for (String name : new String[] {"a.txt", "b.txt", "c.txt"})
			s.upload(name.getBytes(), name, "text/plain", "SITE", "ATTACH", "composeUID", uid);
		// DF0 and DF2 check the first and third attachments, counting from 0. Afterwards only
		// b.txt remains, listed as number 1.
		s.get("SITE", "DETACH", "composeUID", uid, "DF0", "0", "DF2", "2");
		String list = s.get("SITE", "COMPOSE_ATTACHMENTS", "composeUID", uid);
		assertTrue(list.contains("<td class=\"td-list\">1.</td><td class=\"td-list\">b.txt</td>") && !list.contains("a.txt") && !list.contains("c.txt"), list);
	}

	@Test
	void bobsReplyQuotesAliceAndMarksHerMailAnswered() throws Exception {
		String subject = "ComposeJob reply " + System.nanoTime();
		long orig = original(subject, "bob@example.com", null);
		Host.Session s = Host.login("bob", "secret");
		String uid = compose(s, "act", "reply", "mid", "" + orig, "fid", Mail.fid(s, FOLDER));
		String form = s.get("SITE", "nmail_main", "composeUID", uid);
		// The form starts with the To value, followed by the subject with "Re: ". The original
		// body is HTML-escaped, and each of its lines is quoted with "> ".
		assertTrue(form.startsWith("Alice Adams &lt;alice@example.com&gt;Re: " + subject) && form.contains("<br>&gt; hello bob<br>&gt; the plan is attached<br>"), form);
		// A second reply to the same mail is only saved as a draft. The next assertion shows that
		// saving does not set ANSWERED on the original; only the send that follows does.
		String draft = compose(s, "act", "reply", "mid", "" + orig, "fid", Mail.fid(s, FOLDER));
		s.get("SITE", "send", "savedraft", "1", "composeUID", draft, "to", "alice@example.com", "subject", "Re: " + subject, "mailtext", "later");
		assertFalse(Mail.copy("bob", FOLDER, orig).isSet(Flags.Flag.ANSWERED));
		s.get("SITE", "send", "composeUID", uid, "to", "Alice Adams <alice@example.com>", "subject", "Re: " + subject, "mailtext", "fine\n> hello bob");
		MimeMessage reply = Mail.copy("alice", "INBOX", Mail.uid("alice", "INBOX", "Re: " + subject));
		MimeMessage original = Mail.copy("bob", FOLDER, orig);
		// The reply's In-Reply-To header carries the original's Message-ID.
		assertEquals(original.getMessageID(), reply.getHeader("In-Reply-To")[0]);
		assertTrue(original.isSet(Flags.Flag.ANSWERED));
	}

	@Test
	void replyAllKeepsTheOtherRecipientsWithoutTheOwnAddresses() throws Exception {
		String subject = "ComposeJob replyall " + System.nanoTime();
		// bob appears in To as a bare address and in Cc with a display name.
		long orig = original(subject, "bob@example.com, carol@example.com", "dave@example.com, Bob <bob@example.com>");
		Host.Session s = Host.login("bob", "secret");
		String uid = compose(s, "act", "replyall", "mid", "" + orig, "fid", Mail.fid(s, FOLDER));
		String form = s.get("SITE", "nmail_main", "composeUID", uid);
		// Reply-all puts the sender in To and carol and dave in Cc. Both of bob's entries are left
		// out, the one with a display name as well.
		assertTrue(form.startsWith("Alice Adams &lt;alice@example.com&gt;carol@example.com, dave@example.comRe: " + subject), form);
	}

	@Test
	void forwardAsAttachmentCarriesTheOriginalMessage() throws Exception {
		String subject = "ComposeJob forward " + System.nanoTime();
		long orig = original(subject, "bob@example.com", null);
		Host.Session s = Host.login("bob", "secret");
		String uid = compose(s, "act", "forward", "mid", "" + orig, "fid", Mail.fid(s, FOLDER));
		assertTrue(s.get("SITE", "nmail_main", "composeUID", uid).contains("[Fwd: " + subject + "]"));
		s.get("SITE", "send", "composeUID", uid, "to", "alice@example.com", "subject", "[Fwd: " + subject + "]", "mailtext", "see below");
		MimeMessage m = Mail.copy("alice", "INBOX", Mail.uid("alice", "INBOX", "[Fwd: " + subject + "]"));
		Part attached = ((Multipart)m.getContent()).getBodyPart(1);
		// The original is attached whole as message/rfc822, as part 1 after the text.
		assertTrue(attached.isMimeType("message/rfc822"));
		assertEquals(subject, ((MimeMessage)attached.getContent()).getSubject());
	}

	/** Runs a tag in a session of bob held here (session map global), as the host runs it; returns its output. */
	static String work(Hashtable global, String tag, String... params) throws Exception {
		// Each call opens its own database connection and closes it again at the end. The session
		// state lives only in global, so the settings and folder tree cached there carry over from
		// one call to the next.
		Host.start();
		nasObject no = new nasObject("composeTest", "/webmail", "bob", "secret", global,
				DriverManager.getConnection(ComfireConfig.properties.getProperty("JDBC_URL"), "webmail", "webmail"));
		no.name = tag;
		no.site = "nmail_main";
		no.out = new ByteArrayOutputStream();
		// Parameters are read as name, value pairs, and an odd last element is ignored.
		for (int i = 0; i + 1 < params.length; i += 2)
			no.user.put(params[i], params[i + 1]);
		no.user.put("client_info", "test");
		InitWorker.work(no);
		no.con.close();
		// The page output comes first, followed by no.value if the tag set one.
		return no.out.toString() + (no.value == null ? "" : no.value);
	}

	@Test
	void forwardInlineCarriesTheOriginalsParts() throws Exception {
		String subject = "ComposeJob inline " + System.nanoTime();
		long orig = original(subject, "bob@example.com", null);
		Hashtable global = new Hashtable();
		// The RELOAD of the folder tree both returns the tree HTML and fills the session map. The
		// regex takes the SPO_fid of the link whose span shows the folder name.
		Matcher fid = Pattern.compile("SPO_fid=([0-9-]+)[^>]*>\\s*<span[^>]*>" + FOLDER + "</span>").matcher(work(global, "FOLDER_TREE", "cmd", "RELOAD"));
		assertTrue(fid.find());
		// the user's preference "forward inline", for this session only
		((WebmailUserSettings)global.get("wus")).forwardInline(true);
		Matcher uid = Pattern.compile("composeUID=(\\w+)").matcher(work(global, "COMPOSE", "act", "forward", "mid", "" + orig, "fid", fid.group(1)));
		assertTrue(uid.find());
		// With inline forwarding, the original text goes into the mail text, after a header line
		// with the subject and blank lines. The attachment becomes a part of the new mail.
		assertTrue(work(global, "mailtext", "composeUID", uid.group(1)).contains("a0016: " + subject + "<br><br><br>hello bob<br>the plan is attached<br>"));
		assertTrue(work(global, "COMPOSE_ATTACHMENTS", "composeUID", uid.group(1)).contains("plan.pdf"));
		work(global, "SEND", "composeUID", uid.group(1), "to", "alice@example.com", "subject", "[Fwd: " + subject + "]", "mailtext", "inline");
		MimeMessage m = Mail.copy("alice", "INBOX", Mail.uid("alice", "INBOX", "[Fwd: " + subject + "]"));
		assertEquals("plan.pdf", ((Multipart)m.getContent()).getBodyPart(1).getFileName());
		// The forwarded PDF must equal the original bytes exactly.
		assertArrayEquals(PDF, bytes(m, 1));
	}

	@Test
	void aDraftSavedAndLoadedKeepsItsFieldsAndParts() throws Exception {
		String subject = "ComposeJob draft " + System.nanoTime();
		Host.Session s = Host.login("alice", "secret");
		String uid = compose(s);
		s.upload("draft file".getBytes(), "draft.txt", "text/plain", "SITE", "ATTACH", "composeUID", uid);
		// bob is in both To and Cc, so the loaded draft should drop him from Cc.
		String done = s.get("SITE", "send", "savedraft", "1", "composeUID", uid, "to", "bob@example.com, carol@example.com", "cc", "bob@example.com, dave@example.com", "subject", subject, "mailtext", "draft text");
		assertTrue(done.contains("nmail_stat: a0061b"), done);
		long draft = Mail.uid("alice", "Drafts", subject);
		// loaddraft opens the saved draft, found in Drafts by its subject, as a new compose form.
		String loaded = compose(s, "act", "loaddraft", "mid", "" + draft, "fid", Mail.fid(s, "Drafts"));
		String form = s.get("SITE", "nmail_main", "composeUID", loaded);
		// bob, already in To, is left out of Cc
		assertTrue(form.startsWith("bob@example.com, carol@example.comdave@example.com" + subject) && form.contains("draft text<br>") && form.contains("<td class=\"td-list\">draft.txt</td>"), form);
	}

	@Test
	void anInvalidAddressAnswersTheAddressErrorAndSendsNothing() throws Exception {
		String subject = "ComposeJob invalid " + System.nanoTime();
		Host.Session s = Host.login("alice", "secret");
		String uid = compose(s);
		// The To value opens an angle bracket that is never closed.
		String done = s.get("SITE", "send", "composeUID", uid, "to", "<bob@example.com", "subject", subject, "mailtext", "x");
		// The page carries the address error and no send status, and the check below finds no copy
		// in Sent.
		assertTrue(done.contains("error: <br>\na0075") && !done.contains("nmail_stat"), done);
		assertFalse(Mail.subjects("alice", "Sent").contains(subject));
	}
}
