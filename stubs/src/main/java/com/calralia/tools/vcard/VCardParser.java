package com.calralia.tools.vcard;

import ezvcard.io.text.VCardReader;

import java.io.Reader;

/**
 * Stand-in for the groupware server's vCard parser (the host is not part of this project); the
 * parsing is ez-vcard's.
 */
public class VCardParser {

	private VCardReader reader;

	public VCardParser(Reader r) {
		reader = new VCardReader(r);
	}

	/**
	 * The next card, or null when there is none left.
	 */
	public VCard getNext() throws Exception {
		ezvcard.VCard card = reader.readNext();
		if (card == null) {
			reader.close();
			return null;
		}
		return new VCard(card);
	}
}
