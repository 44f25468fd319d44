package com.calralia.tools.encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Stand-in for the groupware server's URL encoder (the host is not part of this project).
 */
public class URLCoder {

	/**
	 * Encodes one URL path segment: every character but letters, digits and <code>.-*_</code>
	 * becomes <code>%XX</code> of its bytes in <code>charset</code>, a space <code>%20</code>
	 * and a slash <code>%2F</code>.
	 */
	public static String encode(String s, String charset) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, charset).replace("+", "%20");
	}
}
