/*
 * Exercises spell checking through session pages and directly on the checker. The tests cover
 * misspelt-word reports, the language selection, and the personal dictionary's add, replace and
 * delete steps, plus a templated dictionary file name and a missing ispell program. Tests that
 * alter spellcheck.cfg go through spellcheckCfg and must restore CONFIGPATH and re-initialise in
 * finally.
 */
package com.calralia.webmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.server.ComfireConfig;
import com.calralia.webmail.plugin.ISpellChecker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Spell check with the real ispell (conf/spellcheck.cfg) and the user's personal dictionary.
 */
class SpellCheckTest {

	@Test
	void misspeltWordsComeWithPositionsAndSuggestionsACorrectTextWithNone() throws Exception {
		Host.Session s = Host.login("alice", "secret");
		String page = s.get("SITE", "spell_check", "spell_language", "spell1", "mailtext", "Hello wrld,\r\nthis is a tset.");
		assertTrue(page.startsWith("var corrections = new Array(new CO(new Array("), page);
		// Offsets count characters of the whole text, CRLF included, and the end is exclusive:
		// "Hello " puts wrld at 6 to 10, and ",\r\n" plus "this is a " puts tset at 23 to 27.
		assertTrue(page.matches("(?s).*new WC\\(\"wrld\",\"\",6,10,0,new Array\\([^)]*\"world\".*"), page);
		assertTrue(page.matches("(?s).*new WC\\(\"tset\",\"\",23,27,0,new Array\\([^)]*\"test\".*"), page);
		assertEquals("alert(\"spell_no_errors\");\nparent.window.close();\n",
				s.get("SITE", "spell_check", "spell_language", "spell1", "mailtext", "Hello world, this is a test."));
	}

	@Test
	void theSelectionOffersTheDictionary() throws Exception {
		String page = Host.login("alice", "secret").get("SITE", "spell_selection");
		assertTrue(page.contains("<option value=\"spell1\" selected>English (American)</option>"), page);
	}

	@Test
	void aWordOfThePersonalDictionaryIsListedNotReportedReplacedAndDeleted() throws Exception {
		Host.Session s = Host.login("alice", "secret");
		String check = "new WC(\"hgwtypo\"";
		// Deleting first removes any entry left by an earlier run, so the word is reported before
		// it is added.
		s.get("SITE", "dictionary_change", "word", "hgwtypo", "old_word", "hgwtypo", "SPELL_CMD", "DELETE");
		assertTrue(s.get("SITE", "spell_check", "spell_language", "spell1", "mailtext", "A hgwtypo here").contains(check));

		s.get("SITE", "dictionary_add", "spell_language", "spell1", "word", "hgwtypo");
		assertTrue(s.get("SITE", "dictionary").contains("<option value=\"hgwtypo\">hgwtypo</option>"));
		assertFalse(s.get("SITE", "spell_check", "spell_language", "spell1", "mailtext", "A hgwtypo here").contains(check));

		// REPLACE_WORD renames the entry old_word to word.
		s.get("SITE", "dictionary_change", "word", "hgwtypi", "old_word", "hgwtypo", "SPELL_CMD", "REPLACE_WORD");
		String list = s.get("SITE", "dictionary");
		assertTrue(list.contains(">hgwtypi<") && !list.contains(">hgwtypo<"), list);

		s.get("SITE", "dictionary_change", "word", "hgwtypi", "old_word", "hgwtypi", "SPELL_CMD", "DELETE");
		assertFalse(s.get("SITE", "dictionary").contains(">hgwtypi<"));
	}

	/** Starts the module on a copy of conf/ whose spellcheck.cfg has the text replaced; returns the old CONFIGPATH. */
	static String spellcheckCfg(String text, String replacement) throws Exception {
		Host.start();
		String conf = ComfireConfig.properties.getProperty("CONFIGPATH");
		// Copies the entries directly inside the configuration directory, then edits
		// spellcheck.cfg in the copy, so the shipped files stay unchanged.
		Path dir = Files.createTempDirectory("spelljob");
		for (File f : new File(conf).listFiles())
			Files.copy(f.toPath(), dir.resolve(f.getName()));
		Path cfg = dir.resolve("spellcheck.cfg");
		Files.writeString(cfg, Files.readString(cfg).replace(text, replacement));
		ComfireConfig.properties.setProperty("CONFIGPATH", dir.toString());
		// The new CONFIGPATH takes effect only when the module is initialised again; callers must
		// reverse both steps themselves.
		InitWorker.init();
		return conf;
	}

	@Test
	void aDictionaryFileNamedByATemplateServesTheCheckToo() throws Exception {
		// The template names the personal dictionary file after the user id plus .words; the added
		// word going unreported shows the check reads the file the add wrote.
		String conf = spellcheckCfg("filename=\"$uid\"", "filename=\"$uid.words\"");
		try {
			Host.Session s = Host.login("alice", "secret");
			s.get("SITE", "dictionary_add", "spell_language", "spell1", "word", "hgwtmpl");
			assertFalse(s.get("SITE", "spell_check", "spell_language", "spell1", "mailtext", "A hgwtmpl here").contains("new WC(\"hgwtmpl\""));
		} finally {
			ComfireConfig.properties.setProperty("CONFIGPATH", conf);
			InitWorker.init();
			new File("target/run/dictionary/alice.words").delete();
		}
	}

	@Test
	void withoutIspellNoDictionaryIsOfferedAndTheCheckWritesNothing() throws Exception {
		// Pointing the checker at a program that does not exist must empty both the selection and
		// the check output.
		String conf = spellcheckCfg("/usr/bin/ispell", "/usr/bin/no-such-ispell");
		try {
			Host.Session s = Host.login("alice", "secret");
			assertEquals("", s.get("SITE", "spell_selection"));
			assertEquals("", s.get("SITE", "spell_check", "spell_language", "spell1", "mailtext", "Hello wrld"));
		} finally {
			ComfireConfig.properties.setProperty("CONFIGPATH", conf);
			InitWorker.init();
		}
	}

	@Test
	void theIspellAnswerGivesEachWordItsPositionAndSuggestions() throws Exception {
		// the real answer of "ispell -a -d american" to the text below
		Path answer = Files.createTempFile("ispell", ".txt");
		// In this answer, "&" lines carry a word, a count, an offset and suggestions, "#" lines a
		// word and offset with no suggestions, and a blank line ends each input line.
		Files.writeString(answer, "@(#) International Ispell Version 3.4.05 11 Mar 2022\n"
				+ "& wrld 4 7: Wald, weld, wild, world\n\n"
				+ "# qzxvb 5\n"
				+ "& tset 7 16: set, test, Tet, ts et, ts-et, t set, t-set\n\n");
		String text = "Hello wrld\r\nSay qzxvb now, tset\r\n";
		// Using cat on the file as the ispell command makes the checker read this canned answer.
		ISpellChecker isc = new ISpellChecker(text, "cat " + answer, 7500);
		isc.spellCheck();
		StringBuilder all = new StringBuilder();
		StringBuilder words = new StringBuilder();
		String part;
		while ((part = isc.getNextPart()) != null) {
			all.append(part);
			if (isc.isMisSpelledWord())
				words.append(part).append('@').append(isc.getStartPosition()).append('-').append(isc.getEndPosition()).append(isc.getCorrections()).append(' ');
		}
		// The answer's offsets count within each line and are one higher than the expected
		// positions: 7 on the first line gives 6; on the second line, which starts at 12, 5 and 16
		// give 16 and 27.
		assertEquals("wrld@6-10[Wald, weld, wild, world] qzxvb@16-21[] tset@27-31[set, test, Tet, ts et, ts-et, t set, t-set] ", words.toString());
		// The parts, misspelt or not, join back into the exact input text.
		assertEquals(text, all.toString());
	}
}
