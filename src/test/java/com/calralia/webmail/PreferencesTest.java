/*
 * Changes the logged-in user's preferences and signatures through page requests, then checks the
 * database rows, the directory entry and the pages that follow. Before each test the user's
 * usrdata and layout rows are read into maps. After it, restore writes every saved column back,
 * signatures marked "PrefJob" are deleted and the directory mail is reset, so tests leave no trace
 * for one another.
 */
package com.calralia.webmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.server.ComfireConfig;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Preferences and signatures of alice, against the real PostgreSQL and the host's directory; her
 * rows and her directory mail are put back after each test.
 */
class PreferencesTest {

	/**
	 * Directory entry whose mail attribute follows the defaultmail preference.
	 */
	static final String DN = "uid=alice,ou=users,dc=example,dc=com";

	Connection db;
	Map usrdata;
	Map layout;
	Host.Session s;

	@BeforeEach
	void saveRows() throws Exception {
		s = Host.login("alice", "secret");
		s.get("SITE", "left_top", "cmd", "RELOAD");
		db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:55432/webmail", "webmail", "webmail");
		usrdata = row("usrdata");
		layout = row("layout");
	}

	@AfterEach
	void restoreRows() throws Exception {
		restore("usrdata", usrdata);
		restore("layout", layout);
		db.createStatement().executeUpdate("DELETE FROM signature WHERE username = 'alice' AND stext LIKE '%PrefJob%'");
		db.close();
		LDAPConnection ldap = ldap();
		ldap.modify(DN, new Modification(ModificationType.REPLACE, "mail", "alice@example.com"));
		ldap.close();
	}

	@Test
	void rowsWrapQuotationForwardAndAddressChangeTheRowTheListComposeAndDirectory() throws Exception {
		Mail.clear("alice", "PrefJob");
		for (int i = 1; i <= 3; i++)
			Mail.append("alice", "PrefJob", Mail.message("bob@example.com", "alice@example.com", "PrefJob " + i, "PrefJob body " + i));
		String fid = Mail.fid(s, "PrefJob");

		s.get("SITE", "preferences", "rs2.usrdata.maxrows", "2", "rs2.usrdata.line_wrap", "40", "rs2.usrdata.quotation", "NO",
				"rs2.usrdata.forward", "INLINE", "rs2.usrdata.defaultmail", "alice.prefjob@example.com");

		assertEquals("{maxrows=2, line_wrap=40, quotation=NO, forward=INLINE, defaultmail=alice.prefjob@example.com}",
				row("usrdata", "maxrows, line_wrap, quotation, forward, defaultmail").toString());
		assertEquals("alice.prefjob@example.com", ldap().getEntry(DN).getAttributeValue("mail"));
		String list = s.get("SITE", "top", "fid", fid);
		// Counts subject links ("PrefJob" and a digit before a tag): splitting gives one more
		// piece than there are matches, so maxrows 2 gives 2.
		assertEquals(2, list.split("PrefJob \\d<").length - 1, list);
		String mid = uid(list);
		String reply = compose("act", "reply", "fid", fid, "mid", mid);
		// With quotation NO the reply carries no quoted body.
		assertTrue(reply.contains("Re: PrefJob") && !reply.contains("&gt; PrefJob body"), reply);
		// INLINE forward puts the original text into the body between <br> tags.
		assertTrue(compose("act", "forward", "fid", fid, "mid", mid).matches("(?s).*original_message.*<br>PrefJob body \\d<br>.*"));
	}

	@Test
	void aLineWrapThatIsNoNumberAnswersTheErrorAndKeepsTheRowAndTheSettings() throws Exception {
		Mail.clear("alice", "PrefJob");
		for (int i = 1; i <= 3; i++)
			Mail.append("alice", "PrefJob", Mail.message("bob@example.com", "alice@example.com", "PrefJob " + i, "PrefJob body " + i));
		// The invalid line_wrap must reject the whole form, so maxrows 2 is not stored either and
		// the list still shows 3.
		String page = s.get("SITE", "preferences", "rs2.usrdata.maxrows", "2", "rs2.usrdata.line_wrap", "wide");
		assertTrue(page.contains("error: sloxremerror<br>java.lang.Exception: Given Line wrap is not a valid number!"), page);
		assertEquals(usrdata, row("usrdata"));
		String list = s.get("SITE", "top", "fid", Mail.fid(s, "PrefJob"));
		assertEquals(3, list.split("PrefJob \\d<").length - 1, list);
	}

	@Test
	void aSignatureIsInsertedUpdatedMadeDefaultAndDeleted() throws Exception {
		s.get("SITE", "signature_insert", "rs0.signature.description", "Work", "rs0.signature.stext", "-- Alice, PrefJob");
		// The signature row is found by its "PrefJob" text, which row() adds for that table.
		String id = row("signature", "object_id").get("object_id").toString();
		s.get("SITE", "signature_update", "rs0.signature.object_id", id, "rs0.signature.description", "Office", "rs0.signature.stext", "-- Alice A., PrefJob");
		assertEquals("{description=Office, stext=-- Alice A., PrefJob}", row("signature", "description, stext").toString());

		s.get("SITE", "signature_default", "rs3.usrdata.signature", id, "rs3.usrdata.signature_pos", "below");
		assertEquals("{signature=" + id + ", signature_pos=below}", row("usrdata", "signature, signature_pos").toString());
		assertTrue(compose().contains("<br><br>-- Alice A., PrefJob"));
		s.get("SITE", "signature_default", "rs3.usrdata.signature", id, "rs3.usrdata.signature_pos", "above");
		String composeUID = ComposeTest.compose(s);
		// With position above, the signature comes before the typed text.
		assertTrue(s.get("SITE", "nmail_main", "composeUID", composeUID, "signature", id, "mailtext", "Hi Bob")
				.contains("<br><br>-- Alice A., PrefJob<br><br>Hi Bob"));

		s.get("SITE", "signature_delete", "rs0.signature.object_id", id);
		// After deletion, row() returns an empty map.
		assertTrue(row("signature", "object_id").isEmpty());
	}

	/** The compose page of a message opened with the given parameters. */
	String compose(String... params) throws Exception {
		return s.get("SITE", "nmail_main", "composeUID", ComposeTest.compose(s, params));
	}

	/** The uid of the first message in the list page. */
	static String uid(String list) {
		Matcher m = Pattern.compile("&mid=(\\d+)").matcher(list);
		assertTrue(m.find(), list);
		return m.group(1);
	}

	static LDAPConnection ldap() throws Exception {
		return new LDAPConnection("127.0.0.1", Integer.parseInt(ComfireConfig.properties.getProperty("LDAP_PORT")));
	}

	Map row(String table) throws Exception {
		return row(table, "*");
	}

	/** The columns of alice's row (the test's signature for table signature), empty when none. */
	Map row(String table, String columns) throws Exception {
		ResultSet rs = db.createStatement().executeQuery("SELECT " + columns + " FROM " + table + " WHERE username = 'alice'"
				+ (table.equals("signature") ? " AND stext LIKE '%PrefJob%'" : ""));
		// LinkedHashMap keeps the column order, so the toString checks above are fixed; only the
		// first row is read.
		Map row = new LinkedHashMap();
		if (rs.next())
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				row.put(rs.getMetaData().getColumnName(i), rs.getObject(i));
		rs.close();
		return row;
	}

	void restore(String table, Map row) throws Exception {
		StringBuilder sql = new StringBuilder();
		for (Object c : row.keySet())
			sql.append(sql.length() == 0 ? "" : ", ").append('"').append(c).append("\" = ?");
		PreparedStatement st = db.prepareStatement("UPDATE " + table + " SET " + sql + " WHERE username = 'alice'");
		int i = 1;
		for (Object v : row.values())
			st.setObject(i++, v);
		st.executeUpdate();
		st.close();
	}
}
