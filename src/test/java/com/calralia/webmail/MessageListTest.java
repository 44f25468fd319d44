/*
 * Fills a folder once, in @BeforeAll, with 30 generated messages, keeping each in the static list
 * messages so that expected results are computed from the same data. Tests fetch SITE=top pages,
 * parse them with rows(), and compare columns with that list: paging, client and server sorting,
 * thread view, simple and folder search, and a direct WebmailMessageList call. rows() puts the
 * subject cell's raw HTML at index 0 and the state value last, so the visible cells start at 1.
 * InitWorker.conf is static and shared, so every test that changes it restores it in finally.
 */
package com.calralia.webmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calralia.server.ComfireConfig;
import com.calralia.webmail.message.WebmailMessageList;

/**
 * The message list (SITE=top) of alice's folder "ListJob": 30 messages of six senders over 45
 * days, of different sizes, a third of them seen, with one thread of replies; "ListJob/Sub" holds
 * one more for the folder search.
 */
class MessageListTest {

	static final String FOLDER = "ListJob";
	static final String[] FROM = {"Anna Berg <anna@example.org>", "Carl Dorn <carl@example.net>", "Eva Frey <eva@example.com>",
	                              "Gus Hahn <gus@example.org>", "Ida Jung <ida@example.net>", "Kurt Lang <kurt@example.com>"};
	static final String[] WORDS = {"budget", "meeting", "invoice", "holiday", "report", "lunch", "server", "party", "review", "travel", "zebra", "apple"};
	/**
	 * Every message made by message() lands here, in creation order; matching() and the
	 * folder-search test read it back.
	 */
	static final List<MimeMessage> messages = new ArrayList<>();

	/**
	 * The sent date is a fixed base plus whole days plus i minutes, so messages on the same day
	 * still differ. The Message-ID is fixed by index so replies can point at it, and every third
	 * message (i = 0, 3, … 27, ten in all) is seen.
	 */
	static MimeMessage message(int i, int from, String subject, String text, int day) throws Exception {
		MimeMessage m = Mail.message(FROM[from], "alice@example.com", subject, text);
		m.setSentDate(new Date(1677661200000L + day * 86400000L + i * 60000L));
		m.setHeader("Message-ID", "<listjob" + i + "@example.org>");
		m.setFlag(Flags.Flag.SEEN, i % 3 == 0);
		messages.add(m);
		return m;
	}

	@BeforeAll
	static void fill() throws Exception {
		// Clearing first lets reruns start from a known state; ListJobEmpty is cleared and left
		// empty for the empty-folder check.
		Mail.clear("alice", FOLDER);
		Mail.clear("alice", FOLDER + "/Sub");
		Mail.clear("alice", "ListJobEmpty");
		// Subject: capitalised WORDS[i%12], then WORDS[i*5%12], then "no" and a two-digit i. Body:
		// "padding line" repeated (i*i%97)*3 times to vary size. Day: i*11%40. For i=18 this gives
		// "Server server no18" on day 38, the latest day among the 26.
		for (int i = 0; i < 26; i++)
			message(i, i % 6, WORDS[i % 12].toUpperCase().charAt(0) + WORDS[i % 12].substring(1) + " " + WORDS[i * 5 % 12] + " no" + (i < 10 ? "0" : "") + i,
			        "About " + WORDS[i * 7 % 12] + ".\n" + "padding line\n".repeat(i * i % 97 * 3), i * 11 % 40);
		// Thread on days 41 to 44, later than every other message: 27 and 29 reply to 26 through
		// In-Reply-To, and 28 through References to 26 and 27, giving levels 0, 1, 2, 1.
		message(26, 0, "Threadroot plan", "the root", 41);
		message(27, 1, "Re: Threadroot plan", "first reply", 42).setHeader("In-Reply-To", "<listjob26@example.org>");
		message(28, 0, "Re: Re: Threadroot plan", "reply to the reply", 43).setHeader("References", "<listjob26@example.org> <listjob27@example.org>");
		message(29, 2, "Re: Threadroot plan", "second reply", 44).setHeader("In-Reply-To", "<listjob26@example.org>");
		Mail.append("alice", FOLDER, messages.toArray(new MimeMessage[0]));
		// The only "zebra" outside ListJob, used by the sub-folder search.
		Mail.append("alice", FOLDER + "/Sub", Mail.message(FROM[5], "alice@example.com", "Subfolder note", "a zebra in the sub-folder"));
	}

	/** The rows of a list page: the cells' text, the state field last, the subject cell's raw HTML at index 0. */
	static List<String[]> rows(String page) {
		List<String[]> rows = new ArrayList<>();
		Matcher tr = Pattern.compile("<tr class=\"[^\"]*\" id=\"[^\"]+\">(.*?)</tr>", Pattern.DOTALL).matcher(page);
		while (tr.find()) {
			List<String> cells = new ArrayList<>();
			Matcher td = Pattern.compile("<td[^>]*>(.*?)</td>", Pattern.DOTALL).matcher(tr.group(1));
			while (td.find())
				cells.add(td.group(1));
			// The subject cell is counted from the end: 3 back when the page has "mark"
			// checkboxes, 4 back otherwise. Its raw HTML is copied to index 0 before the tags are
			// stripped.
			cells.add(0, cells.get(cells.size() - (page.contains("name=\"mark") ? 3 : 4)));
			for (int i = 1; i < cells.size(); i++)
				cells.set(i, cells.get(i).replaceAll("<[^>]+>", "").replace("&nbsp;", " ").trim());
			Matcher st = Pattern.compile("name=\"state\\d+\" value=\"([^\"]*)\"").matcher(tr.group(1));
			// A row without a state field gets "" so the state is always the last element.
			cells.add(st.find() ? st.group(1) : "");
			rows.add(cells.toArray(new String[0]));
		}
		return rows;
	}

	static List<String> subjects(List<String[]> rows, int column) {
		List<String> s = new ArrayList<>();
		for (String[] r : rows)
			s.add(r[column]);
		return s;
	}

	/** The subjects of the messages of ListJob whose From, Subject or text contains the word. */
	static TreeSet<String> matching(String field, String word) throws Exception {
		TreeSet<String> s = new TreeSet<>();
		for (MimeMessage m : messages) {
			// FROM uses the first From address's toString, display name included; TEXT uses the
			// content's toString, the plain body here. Matching ignores case.
			String v = field.equals("FROM") ? m.getFrom()[0].toString() : field.equals("SUBJECT") ? m.getSubject() : m.getContent().toString();
			// The result is a set, so the two "Re: Threadroot plan" messages count once; the
			// pages' subjects are compared as sets too.
			if (v.toLowerCase().contains(word.toLowerCase()))
				s.add(m.getSubject());
		}
		return s;
	}

	@Test
	void pagesOfMaxRowsMoveForwardAndBackAndAnEmptyFolderSaysSo() throws Exception {
		Host.Session s = Host.login("alice", "secret");
		String fid = Mail.fid(s, FOLDER);
		String first = s.get("SITE", "top", "fid", fid);
		// 30 messages at 25 per page give 2 pages.
		assertTrue(first.contains("page 1 / 2&nbsp;(30)"), first);
		List<String[]> rows = rows(first);
		assertEquals(25, rows.size());
		// Default order puts message 29 (day 44, 29%3=2, unseen, state NN) first; row 2 is message
		// 27 (day 42, seen, SN).
		assertEquals("Re: Threadroot plan", rows.get(0)[5]);
		assertTrue(rows.get(0)[8].endsWith("NN") && rows.get(2)[8].endsWith("SN"), "unseen and seen rows");
		// The link to page 2 carries the offset SPO_mCount=25.
		assertTrue(first.contains("&SITE=top&fid=" + fid + "&SPO_mCount=25\">2</a>"), first);
		String second = s.get("SITE", "top", "fid", fid, "SPO_mCount", "25");
		assertTrue(second.contains("page 2 / 2&nbsp;(30)"), second);
		assertEquals(5, rows(second).size());
		// An offset of 0 must give the same first page as no offset.
		assertEquals(subjects(rows, 5), subjects(rows(s.get("SITE", "top", "fid", fid, "SPO_mCount", "0")), 5));
		assertTrue(s.get("SITE", "top", "fid", Mail.fid(s, "ListJobEmpty")).contains("<td colspan=\"7\" class=\"td-list-new\">&nbsp;no_messages</td>"));
		// The name holds <, & and >; it is dropped first in case a previous run left it, then
		// cleared.
		FolderTest.drop("alice", "ListJob <Q&A>");
		Mail.clear("alice", "ListJob <Q&A>");
		try {
			String named = s.get("SITE", "top", "fid", Mail.fid(s, "ListJob &lt;Q&amp;A&gt;"));
			// The name is shown HTML-escaped and used URL-encoded in the thread-view parameter.
			assertTrue(named.contains("&nbsp;ListJob &lt;Q&amp;A&gt;&nbsp;</td>") && named.contains("&SPO_threadview_ListJob+%3CQ%26A%3E=false"), named);
		} finally {
			FolderTest.drop("alice", "ListJob <Q&A>");
		}
	}

	@Test
	void eachColumnSortsBothWaysOnTheClientAndOnTheServer() throws Exception {
		Host.Session s = Host.login("alice", "secret");
		String fid = Mail.fid(s, FOLDER);
		SimpleDateFormat date = new SimpleDateFormat("MMM dd, yyyy hh:mm aaa", Locale.ENGLISH);
		boolean was = InitWorker.conf.useServerSort();
		try {
			for (boolean server : new boolean[]{false, true}) {
				InitWorker.conf.useServerSort(server);
				// STATUS is checked only with client sorting.
				for (String column : server ? new String[]{"FROM", "SUBJECT", "DATE_SENT", "SIZE"} : new String[]{"STATUS", "FROM", "SUBJECT", "DATE_SENT", "SIZE"}) {
					for (String way : new String[]{"UP", "DOWN"}) {
						// Only the first request names the sort; the page-2 request must reuse the
						// order the session remembered.
						List<String[]> rows = rows(s.get("SITE", "top", "fid", fid, "SPO_mCount", "0", "SPO_SORTA_" + fid, column, "SPO_SORTB_" + fid, way));
						rows.addAll(rows(s.get("SITE", "top", "fid", fid, "SPO_mCount", "25")));
						assertEquals(30, rows.size());
						List<Comparable> keys = new ArrayList<>();
						for (String[] r : rows) {
							String state = r[r.length - 1];
							// Status key: SN is 1, NW is 3, anything else 2.
							keys.add(column.equals("STATUS") ? (state.contains("SN") ? 1 : state.contains("NW") ? 3 : 2)
							         : column.equals("FROM") ? r[4].toLowerCase()
							         // the server sorts by the base subject, without "Re: "
							         : column.equals("SUBJECT") ? (server ? r[5].toLowerCase().replaceAll("^(re: )+", "") : r[5].toLowerCase())
							         : column.equals("DATE_SENT") ? date.parse(r[6])
							         : (Comparable)Double.valueOf(r[7].replace(",", "")));
						}
						List<Comparable> sorted = new ArrayList<>(keys);
						// null sorts by natural order; equal keys compare equal, so any order
						// among ties passes.
						sorted.sort(way.equals("UP") ? null : java.util.Collections.reverseOrder());
						assertEquals(sorted, keys, (server ? "server " : "client ") + column + " " + way);
					}
				}
			}
		} finally {
			InitWorker.conf.useServerSort(was);
		}
	}

	@Test
	void messagesWithoutASubjectSortAsAnEmptySubjectAndTheServerSortsArrivalByTheReceivedDate() throws Exception {
		Mail.clear("alice", "ListJobNoSubject");
		String[] subjects = {"b", null, "c", null, "a"};
		for (int i = 0; i < subjects.length; i++) {
			// Received dates go back one day per index, so "a" (i=4) is oldest and "b" (i=0)
			// newest.
			Date received = new Date(1677661200000L - i * 86400000L);
			// The override supplies the received date that the arrival-order check below depends
			// on.
			MimeMessage m = new MimeMessage(Mail.message(FROM[0], "alice@example.com", "x", "text")) {
				public Date getReceivedDate() {
					return received;
				}
			};
			// Removing the header and setting only non-null subjects leaves two messages without a
			// Subject.
			m.removeHeader("Subject");
			if (subjects[i] != null)
				m.setSubject(subjects[i]);
			Mail.append("alice", "ListJobNoSubject", m);
		}
		Host.Session s = Host.login("alice", "secret");
		String fid = Mail.fid(s, "ListJobNoSubject");
		boolean was = InitWorker.conf.useServerSort();
		try {
			for (String way : new String[] {"UP", "DOWN"})
				assertEquals(way.equals("UP") ? "[, , a, b, c]" : "[c, b, a, , ]", subjects(rows(s.get("SITE", "top", "fid", fid, "SPO_SORTA_" + fid, "SUBJECT", "SPO_SORTB_" + fid, way)), 5).toString().replaceAll("[^,\\[\\]abc ]", "").replace("  ", " "));
			InitWorker.conf.useServerSort(true);
			// Ascending by received date gives index order 4, 3, 2, 1, 0, that is a, none, c,
			// none, b.
			assertEquals("[a, , c, , b]", subjects(rows(s.get("SITE", "top", "fid", fid, "SPO_SORTA_" + fid, "DATE_RECEIVED", "SPO_SORTB_" + fid, "UP")), 5).toString().replaceAll("[^,\\[\\]abc ]", "").replace("  ", " "));
		} finally {
			InitWorker.conf.useServerSort(was);
			FolderTest.drop("alice", "ListJobNoSubject");
		}
	}

	@Test
	void threadViewShowsRepliesIndentedUnderTheirFirstMessage() throws Exception {
		Host.Session s = Host.login("alice", "secret");
		List<String[]> rows = rows(s.get("SITE", "top", "fid", Mail.fid(s, FOLDER), "SPO_threadview_" + FOLDER, "true"));
		String[] subjects = {"Threadroot plan", "Re: Threadroot plan", "Re: Re: Threadroot plan", "Re: Threadroot plan", "Server server no18"};
		int[] levels = {0, 1, 2, 1, 0};
		for (int i = 0; i < 5; i++) {
			assertEquals(subjects[i], rows.get(i)[5]);
			// The level is the number of triple-&nbsp; groups before the first link; the limit -1
			// keeps trailing empty pieces, so the count matches.
			assertEquals(levels[i], rows.get(i)[0].split("<a", 2)[0].split("&nbsp;&nbsp;&nbsp;", -1).length - 1, rows.get(i)[0]);
		}
	}

	/** A configuration loaded from a copy of conf/ with USE-SERVER-SEARCH set. */
	static Configuration serverSearch(boolean on) throws Exception {
		Path dir = Files.createTempDirectory("listjob");
		Files.copy(Paths.get("conf", "webmail.properties"), dir.resolve("webmail.properties"));
		// Only an exact USE-SERVER-SEARCH="FALSE" in system.cfg is rewritten; if it is absent,
		// nothing changes and the check on the returned configuration fails for true.
		Files.writeString(dir.resolve("system.cfg"), Files.readString(Paths.get("conf", "system.cfg")).replace("USE-SERVER-SEARCH=\"FALSE\"", "USE-SERVER-SEARCH=\"" + (on ? "TRUE" : "FALSE") + "\""));
		String path = ComfireConfig.properties.getProperty("CONFIGPATH");
		// CONFIGPATH points at the copy only while the new Configuration reads it, and is put back
		// in finally.
		ComfireConfig.properties.setProperty("CONFIGPATH", dir.toString());
		try {
			Configuration c = new Configuration();
			c.getSystemConfiguration();
			return c;
		} finally {
			ComfireConfig.properties.setProperty("CONFIGPATH", path);
		}
	}

	@Test
	void fromSubjectAndTextSearchFindExactlyTheMatchesOnTheClientAndOnTheServer() throws Exception {
		Host.Session s = Host.login("alice", "secret");
		String fid = Mail.fid(s, FOLDER);
		Configuration saved = InitWorker.conf;
		try {
			for (boolean server : new boolean[]{false, true}) {
				// The whole configuration object is swapped; the saved one comes back in finally.
				InitWorker.conf = serverSearch(server);
				assertEquals(server, InitWorker.conf.useServerSearch());
				String[][] searches = {{"FROM", "EVA"}, {"SUBJECT", "Zebra"}, {"TEXT", "zebra"}};
				for (String[] search : searches) {
					String page = s.get("SITE", "top", "fid", fid, "SPO_mCount", "0", "SPO_stype", search[0], "SPO_search", search[1]);
					assertEquals(matching(search[0], search[1]), new TreeSet<>(subjects(rows(page), 5)), (server ? "server " : "client ") + search[0]);
				}
			}
		} finally {
			InitWorker.conf = saved;
		}
	}

	@Test
	void folderSearchListsTheMatchesOfTheSubFoldersWithTheirFolder() throws Exception {
		Host.Session s = Host.login("alice", "secret");
		String fid = Mail.fid(s, FOLDER);
		List<String[]> rows = rows(s.get("SITE", "top", "fid", fid, "folderSearch", "true", "TEXT", "zebra", "searchSubFolder", "true"));
		TreeSet<String> expected = matching("TEXT", "zebra");
		expected.add("Subfolder note");
		// In folder-search results column 4 holds the subject and column 7 the folder.
		assertEquals(expected, new TreeSet<>(subjects(rows, 4)));
		for (String[] r : rows)
			assertEquals(r[4].equals("Subfolder note") ? FOLDER + "/Sub" : FOLDER, r[7]);
		// Without searchSubFolder the sub-folder's message must not appear.
		assertFalse(subjects(rows(s.get("SITE", "top", "fid", fid, "folderSearch", "true", "TEXT", "zebra")), 4).contains("Subfolder note"));
		// the result page's own page-2 link, which carries folderSearch alone, keeps the search
		String page = s.get("SITE", "top", "fid", fid, "SPO_mCount", "0", "folderSearch", "true", "FROM", "example", "searchSubFolder", "true");
		Matcher link = Pattern.compile("href=\"[^\"]*?sid=[^&]*&(SITE=top&folderSearch=true&fid=[^\"]*&SPO_mCount=25)\"").matcher(page);
		assertTrue(link.find(), page);
		List<String> all = subjects(rows(page), 4);
		// The captured query is split on & and = into the name/value pairs that s.get expects.
		all.addAll(subjects(rows(s.get(link.group(1).split("[&=]"))), 4));
		List<String> everyOne = new ArrayList<>(List.of("Subfolder note"));
		for (MimeMessage m : messages)
			everyOne.add(m.getSubject());
		// Sorted lists, not sets, so each message must appear exactly once across both pages.
		all.sort(null);
		everyOne.sort(null);
		assertEquals(everyOne, all);
	}

	@Test
	void aRefusedServerSortIsRetriedOnceAsAPlainList() throws Exception {
		Host.start();
		Store store = Mail.store("alice");
		try {
			Folder f = store.getFolder(FOLDER);
			WebmailMessageList wml = new WebmailMessageList();
			wml.serverSort = true;
			// A criterion the server cannot sort by makes the server sort fail.
			wml.sortCrit = "NO-SUCH-KEY";
			wml.createWebmailMessageList(f, null, null);
			// The failure is recorded, yet the plain list still holds all 30 messages as Message
			// objects.
			assertTrue(wml.getListFailed);
			assertEquals(30, wml.size());
			assertTrue(wml.get(0) instanceof Message);
		} finally {
			store.close();
		}
	}
}
