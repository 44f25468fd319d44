/*
 * Tests the configuration parsers against files written to a JUnit temporary directory. The
 * CONFIGPATH entry in the shared ComfireConfig properties is swapped before each test and put back
 * after it. The tests either call InitWorker.init to load everything or call a single parser
 * directly. Then they check either the pages a user sees or the maps the parsers return.
 */
package com.calralia.webmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calralia.server.ComfireConfig;

/**
 * The configuration files of CONFIGPATH: system.cfg as the user sees it, and the rules of the
 * system.cfg, flags.cfg and spellcheck.cfg parsers. Each test points CONFIGPATH at a temporary
 * directory; the shipped conf/ is loaded again afterwards.
 */
class ConfigurationTest {

	@TempDir
	Path dir;

	String configPath;

	@BeforeEach
	void useTempConfigPath() throws Exception {
		// Host.start comes first, so that the properties holding CONFIGPATH are loaded before the
		// old value is saved.
		Host.start();
		configPath = ComfireConfig.properties.getProperty("CONFIGPATH");
		ComfireConfig.properties.setProperty("CONFIGPATH", dir.toString());
	}

	@AfterEach
	void restoreConfigPath() throws Exception {
		// The path is restored before init, so that init reads the shipped files and not the
		// temporary ones. Later tests in the same JVM then see the normal configuration.
		ComfireConfig.properties.setProperty("CONFIGPATH", configPath);
		InitWorker.init();
	}

	void write(String name, String text) throws Exception {
		// Files.write replaces any earlier content, so one test can rewrite a file and load it
		// again.
		Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void aChangedSystemCfgChangesWhatListComposeAndDisplayShow() throws Exception {
		String cfg = new String(Files.readAllBytes(Paths.get(configPath, "system.cfg")), StandardCharsets.UTF_8);
		// Each ".*" stops at the end of its line, so only the value of that key is replaced. The
		// encoding list names an unknown charset, which the compose page is expected to leave out.
		cfg = cfg.replaceAll("MAIL_LIST_STYLE=.*", "MAIL_LIST_STYLE=\"LIST:SEARCH\"")
		         .replaceAll("AVAILABLE-ENCODINGS=.*", "AVAILABLE-ENCODINGS=\"ISO-8859-15,NO-SUCH-CHARSET,UTF-8\"")
		         .replaceAll("QUOTED_LINE_COLORS=.*", "QUOTED_LINE_COLORS=\"#aa0000,#00bb00\"");
		write("system.cfg", cfg);
		// webmail.properties is copied so that the temporary directory holds it next to the
		// changed system.cfg.
		Files.copy(Paths.get(configPath, "webmail.properties"), dir.resolve("webmail.properties"));
		InitWorker.init();
		// The folder is dropped before the mail is added, so that mail from an earlier run cannot
		// affect the list.
		FolderTest.drop("alice", "FoldJobConf");
		Mail.append("alice", "FoldJobConf", Mail.message("bob@example.com", "alice@example.com", "FoldJob quotes", "reply\n> one\n>> two\n"));
		try {
			Host.Session s = Host.login("alice", "secret");
			String fid = Mail.fid(s, "FoldJobConf");
			String list = s.get("SITE", "top", "fid", fid);
			// "LIST:SEARCH" puts the message list before the search and leaves out the sort
			// header.
			assertTrue(list.indexOf("<!-- MESSAGE LIST -->") < list.indexOf("<!-- SEARCH -->") && list.indexOf("<!-- SORT HEADER -->") == -1, list);

			Matcher mid = Pattern.compile("mid=([0-9]+)").matcher(list);
			assertTrue(mid.find());
			String display = s.get("SITE", "smail", "fid", fid, "mid", mid.group(1));
			// Quote level one takes the first colour, and level two takes the second.
			assertTrue(display.contains("<blockquote type=cite style=\"color:#aa0000;  border-color:#aa0000;\">one"), display);
			assertTrue(display.contains("<blockquote type=cite style=\"color:#00bb00;  border-color:#00bb00;\">two"), display);

			Matcher uid = Pattern.compile("composeUID=([0-9a-f]+)").matcher(s.get("SITE", "loadnmail"));
			assertTrue(uid.find());
			String compose = s.get("SITE", "nmail_main", "composeUID", uid.group(1));
			// Only the two known charsets are offered, UTF-8 first although it was listed last.
			assertTrue(compose.contains("<select name=\"encoding\">\n<option value=\"UTF-8\">UTF-8</option>\n<option value=\"ISO-8859-15\">ISO-8859-15</option>\n</select>"), compose);

			// no encodings to choose from: the form carries the hidden field instead of a select
			write("system.cfg", cfg.replaceAll("AVAILABLE-ENCODINGS=.*", ""));
			InitWorker.init();
			// The same composeUID is rendered again after init, and the form follows the new
			// configuration.
			compose = s.get("SITE", "nmail_main", "composeUID", uid.group(1));
			assertTrue(compose.contains("<input type=\"hidden\" name=\"blank\" value=\"blank\">") && !compose.contains("<select name=\"encoding\">"), compose);
		} finally {
			FolderTest.drop("alice", "FoldJobConf");
		}
	}

	@Test
	void aBadValueInSystemCfgIsReportedAndTheDefaultStays() throws Exception {
		// ATTACH_DISPLAY_SIZE_LIMIT "12x" is not a number, while QUOTA_WARN "80" is quoted but
		// still parses.
		write("system.cfg", "USE-SERVER-SORT=TRUE\nDATEFORMAT_de=dd.MM.yyyy\nATTACH_DISPLAY_SIZE_LIMIT=\"12x\"\nQUOTA_WARN=\"80\"\n");
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// stderr is captured to read the warning, and it is restored in finally even if parsing
		// throws.
		System.setErr(new PrintStream(err, true));
		Configuration c = new Configuration();
		try {
			c.getSystemConfiguration();
		} finally {
			System.setErr(stderr);
		}
		// The bad size value leaves the default of 1000000 in place, and the warning line quotes
		// it.
		assertEquals(1000000, c.display_size_limit);
		assertEquals(80, c.getQuotaWarn());
		assertTrue(err.toString().contains("WARN: Disp. size lim. : THIS IS NOT A VALID NUMBER -> 12x"), err.toString());
	}

	@Test
	void flagsCfgKeepsOnlyFlagsWithAnIdAndAColour() throws Exception {
		// Of three flags, the one without a colour element is dropped. The rest are numbered flag1
		// and flag2 in file order, and a title is stored under the upper-case language, so "en"
		// becomes "EN". A colour may be given as a code or as a style.
		write("flags.cfg", "<flag id=\"$FoldA\">\n  <element title=\"Alpha\" language=\"en\"/>\n  <color code=\"#112233\"/>\n</flag>\n"
		                   + "<flag id=\"$FoldNoColour\">\n  <element title=\"None\" language=\"EN\"/>\n</flag>\n"
		                   + "<flag id=\"$FoldB\">\n  <color style=\"flag-b\"/>\n</flag>\n");
		HashMap flags = new MessageAction().loadFlagsParameter();
		assertEquals("2", flags.get("count"));
		HashMap a = (HashMap)flags.get("flag1");
		assertEquals("$FoldA #112233 Alpha", a.get("id") + " " + a.get("code") + " " + a.get("EN"));
		HashMap b = (HashMap)flags.get("flag2");
		assertEquals("$FoldB flag-b", b.get("id") + " " + b.get("style"));

		write("flags.cfg", "<flag id=\"$FoldNoColour\">\n</flag>\n");
		// A file with no usable flag gives null, not an empty map.
		assertNull(new MessageAction().loadFlagsParameter());
	}

	@Test
	void spellcheckCfgKeepsOnlyDictionariesWhoseCommandRuns() throws Exception {
		// enabled="false" is kept, while the breakpoint "many" is not a number and becomes 7500.
		// The dictionary "gone" has a command that cannot run, so it is dropped, leaving a count
		// of 1 and "am" as the default for EN.
		write("spellcheck.cfg", "<element enabled=\"false\"/>\n<element breakpoint=\"many\"/>\n<element language=\"EN\" default=\"am\"/>\n"
		                        + "<dictionary id=\"gone\">\n  <execute cmd=\"/nonexistent/foldjob-ispell -a\"/>\n</dictionary>\n"
		                        + "<dictionary id=\"am\">\n  <element title=\"American\" language=\"en\"/>\n"
		                        + "  <element pdict=\"target/run/dictionary/\" filename=\"$uid\"/>\n  <execute cmd=\"/usr/bin/ispell -a -d american\"/>\n</dictionary>\n");
		HashMap spell = new SpellCheck().loadSpellCheckParameter();
		assertEquals("1 false 7500 am", spell.get("count") + " " + spell.get("enabled") + " " + spell.get("breakpoint") + " " + spell.get("EN"));
		HashMap am = (HashMap)spell.get("spell1");
		assertEquals("am American target/run/dictionary/ $uid", am.get("id") + " " + am.get("EN") + " " + am.get("pdict") + " " + am.get("filename"));

		write("spellcheck.cfg", "<dictionary id=\"am\">\n  <element pdict=\"target/run/dictionary/\"/>\n  <execute cmd=\"/usr/bin/ispell -a -d american\"/>\n</dictionary>\n");
		// A dictionary without a filename attribute still loads, with a null filename.
		assertNull(((HashMap)new SpellCheck().loadSpellCheckParameter().get("spell1")).get("filename"));

		write("spellcheck.cfg", "<dictionary id=\"gone\">\n  <execute cmd=\"/nonexistent/foldjob-ispell -a\"/>\n</dictionary>\n");
		// When the only dictionary is dropped, the whole result is null.
		assertNull(new SpellCheck().loadSpellCheckParameter());
	}
}
