/*
 * Checks that joined addresses parse back unchanged and that the priority is read from the
 * X-Priority header.
 */
package com.calralia.webmail.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

class WebmailMessageToolsTest {

	@Test
	void joinedAddressesParseBackWithCommaInName() throws Exception {
		InternetAddress[] in = { new InternetAddress("bob@example.com", "Smith, Bob"),
				new InternetAddress("alice@example.com") };
		// The comma in the personal name must come out quoted, or parsing would split it into
		// separate addresses.
		InternetAddress[] back = InternetAddress.parse(WebmailMessageTools.getAllAddresses(in), false);
		assertArrayEquals(in, back);
		assertEquals("Smith, Bob", back[0].getPersonal());
	}

	@Test
	void priorityFromLeadingDigitElseNormal() throws Exception {
		MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
		// No header gives 3, a leading digit gives its value, and a header not starting with a
		// digit falls back to 3.
		assertEquals(3, WebmailMessageTools.getPriority(msg));
		msg.setHeader("X-Priority", "2 (high)");
		assertEquals(2, WebmailMessageTools.getPriority(msg));
		msg.setHeader("X-Priority", "urgent");
		assertEquals(3, WebmailMessageTools.getPriority(msg));
	}
}
