package com.calralia.tools.encoding;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Stand-in for the groupware server's encoding helper (the host is not part of this project).
 */
public class Helper {

	/**
	 * A file name for a quoted header parameter (<code>filename="..."</code>), as pure ASCII
	 * without <code>"</code>. Internet Explorer gets the name percent-encoded in
	 * <code>charset</code>; other browsers get it unchanged when it is printable ASCII without
	 * <code>"</code> and <code>\</code>, else as an RFC 2047 encoded word
	 * (<code>=?UTF-8?B?...?=</code>).
	 */
	public static String encodeFilename(String name, String charset, boolean ie) throws UnsupportedEncodingException {
		if (ie) {
			return URLCoder.encode(name, charset);
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c < 0x20 || c > 0x7e || c == '"' || c == '\\') {
				return "=?" + charset + "?B?" + Base64.getEncoder().encodeToString(name.getBytes(charset)) + "?=";
			}
		}
		return name;
	}
}
