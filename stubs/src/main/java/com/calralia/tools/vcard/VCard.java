package com.calralia.tools.vcard;

/**
 * Stand-in for the groupware server's vCard (the host is not part of this project): one card
 * as read by ez-vcard.
 */
public class VCard {

	ezvcard.VCard card;

	VCard(ezvcard.VCard card) {
		this.card = card;
	}
}
