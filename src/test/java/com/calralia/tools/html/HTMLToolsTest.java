/*
 * Checks the page index that HTMLTools builds for a list, and the page arithmetic behind it, by
 * searching the returned HTML for the link targets and images.
 */
package com.calralia.tools.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HTMLToolsTest {

	/** 45 rows, 10 a page, third page shown: links carry the pages' first rows. */
	@Test
	void middlePageLinksOffsetsAndBothNeighbours() {
		// The arguments are offset 20, page size 10 and 45 rows, so getActSite gives 20 / 10 + 1 =
		// 3 and getTotalSites rounds 45 / 10 up to 5.
		String s = HTMLTools.getHTMLUrlIndexString("u?sid=1", null, "SPO_mCount", "prev.png", "next.png", "|", 20, 10, 45);
		assertTrue(s.contains("href=\"u?sid=1&SPO_mCount=10\"><img src=\"prev.png\""), s);
		assertTrue(s.contains("href=\"u?sid=1&SPO_mCount=30\"><img src=\"next.png\""), s);
		assertTrue(s.contains("href=\"u?sid=1&SPO_mCount=40\">5</a>"), s);
		// The page on show is not linked, so its offset never appears.
		assertFalse(s.contains("SPO_mCount=20"), s);
		assertEquals(3, HTMLTools.getActSite(20, 10));
		assertEquals(5, HTMLTools.getTotalSites(45, 10));
	}

	@Test
	void firstAndLastPageHaveNoLinkBeyond() {
		// With 20 rows and 10 to a page, offset 0 is the first of two pages and offset 10 is the
		// last.
		String first = HTMLTools.getHTMLUrlIndexString("u", null, "p", "prev.png", "next.png", "|", 0, 10, 20);
		String last = HTMLTools.getHTMLUrlIndexString("u", null, "p", "prev.png", "next.png", "|", 10, 10, 20);
		assertFalse(first.contains("prev.png"), first);
		assertTrue(first.contains("next.png"), first);
		assertTrue(last.contains("prev.png"), last);
		assertFalse(last.contains("next.png"), last);
	}
}
