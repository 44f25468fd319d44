/*
 * Checks the module's start on the shipped configuration and a user's first pages. Init must read
 * the encodings, list style, sent folder, flag styles and spell check settings. A logged-in user
 * must get the folder tree and a new inbox message. A wrong password must end on noAuth with the
 * server's refusal shown.
 */
package com.calralia.webmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The module's start on the shipped conf/, and the host serving a user's first pages.
 */
class StartTest {

	@Test
	void initLoadsConfigurationFlagsAndDictionaries() throws Exception {
		Host.start();
		InitWorker.init();
		assertEquals("UTF-8", InitWorker.conf.getDefaultEncoding());
		assertEquals(Arrays.asList("UTF-8", "ISO-8859-1", "ISO-8859-15"), InitWorker.conf.getAvailableEncodings());
		assertEquals("SEARCH:SCROLL:SORT:LIST:MOVECOPY:DELETE", InitWorker.conf.listStyle);
		assertEquals("Sent", InitWorker.conf.getSentFolder());
		assertEquals("flag-important", ((HashMap)InitWorker.flagsParameter.get("flag1")).get("style"));
		assertEquals("1", InitWorker.spellCheckParameter.get("count"));
		assertTrue(InitWorker.ispell_enabled);
	}

	@Test
	void aUserSeesTheFolderTreeAndTheInbox() throws Exception {
		// A unique subject lets the list assertion find this message and no older one.
		String subject = "StartTest " + System.nanoTime();
		Mail.append("alice", "INBOX", Mail.message("bob@example.com", "alice@example.com", subject, "hello"));
		Host.Session s = Host.login("alice", "secret");
		String tree = s.get("SITE", "left_top", "cmd", "RELOAD");
		assertTrue(tree.contains("<b>alice@example.com</b>"), tree);
		assertTrue(tree.contains(">rootmailboxname</span>"), tree);
		// The inbox is addressed by the root mailbox name the tree shows.
		String list = s.get("SITE", "top", "fid", Mail.fid(s, "rootmailboxname"));
		assertTrue(list.contains(subject), list);
	}

	@Test
	void aWrongPasswordEndsOnNoAuthWithTheServersRefusal() throws Exception {
		String page = Host.login("alice", "wrong").get("SITE", "left_top", "cmd", "RELOAD");
		assertTrue(page.contains("site: noAuth"), page);
		assertTrue(page.contains("AuthenticationFailedException"), page);
	}
}
