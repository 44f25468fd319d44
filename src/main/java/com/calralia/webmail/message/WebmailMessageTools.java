package com.calralia.webmail.message;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

/**
 * Helpers that turn the address and priority headers of a message into text.
 */
public class WebmailMessageTools {

	/**
	 * Returns all addresses in full form ("Name &lt;addr&gt;", decoded) joined with ", ". A name
	 * that holds a comma or another special character is quoted, so that
	 * InternetAddress.parse reads the result back into the same addresses. Null or an empty array
	 * gives the empty string.
	 */
	public static String getAllAddresses(Address[] addresses) throws MessagingException {
		StringBuffer sb = new StringBuffer();
		if(addresses == null)
			return "";
		for(int i = 0; i < addresses.length; i++){
			if(addresses[i] == null)
				continue;
			if(sb.length() != 0)
				sb.append(", ");
			if(addresses[i] instanceof InternetAddress)
				sb.append(((InternetAddress)addresses[i]).toUnicodeString());
			else
				sb.append(addresses[i].toString());
		}
		return sb.toString();
	}

	/**
	 * Returns the display names joined with ", ", using the bare address where an address has no
	 * name. A null array gives null.
	 */
	public static String getPersonalAddresses(Address[] addresses){
		if(addresses == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < addresses.length; i++){
			if(addresses[i] == null)
				continue;
			String display = addresses[i].toString();
			if(addresses[i] instanceof InternetAddress){
				InternetAddress ia = (InternetAddress)addresses[i];
				display = ia.getPersonal();
				if(display == null || display.trim().length() == 0)
					display = ia.getAddress();
			}
			if(sb.length() != 0)
				sb.append(", ");
			sb.append(display);
		}
		return sb.toString();
	}

	/**
	 * Returns the priority 1 (highest) to 5 (lowest) from the leading digit of the X-Priority
	 * header, as the compose page writes it ("1 (highest)" ... "5 (lowest)"). A missing header or
	 * a value that doesn't start with 1-5 gives 3 (normal).
	 */
	public static int getPriority(Message msg) throws MessagingException {
		String[] header = msg.getHeader("X-Priority");
		if(header == null || header.length == 0 || header[0] == null)
			return 3;
		String value = header[0].trim();
		if(value.length() != 0 && value.charAt(0) >= '1' && value.charAt(0) <= '5')
			return value.charAt(0) - '0';
		return 3;
	}
}
