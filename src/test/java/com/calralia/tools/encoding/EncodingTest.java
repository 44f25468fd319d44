/*
 * Checks two encoders by their exact output: URLCoder on a single path segment, and
 * Helper.encodeFilename, which percent-encodes when its last argument is true and otherwise leaves
 * a plain name unchanged.
 */
package com.calralia.tools.encoding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EncodingTest {

	@Test
	void urlCoderEncodesOnePathSegment() throws Exception {
		// The slash is encoded as well, so the result stays one segment.
		assertEquals("a%20b%2Fc%C3%A4.txt", URLCoder.encode("a b/c\u00e4.txt", "UTF-8"));
	}

	@Test
	void filenameIsPercentEncodedForIE() throws Exception {
		assertEquals("%C3%A4%22.txt", Helper.encodeFilename("\u00e4\".txt", "UTF-8", true));
	}

	@Test
	void filenameIsEncodedWordForOthersOnlyWhenNeeded() throws Exception {
		assertEquals("plain name.txt", Helper.encodeFilename("plain name.txt", "UTF-8", false));
		assertEquals("=?UTF-8?B?w6QudHh0?=", Helper.encodeFilename("\u00e4.txt", "UTF-8", false));
	}
}
