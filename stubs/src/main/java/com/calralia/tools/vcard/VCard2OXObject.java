package com.calralia.tools.vcard;

import com.calralia.api.OXContact;

import ezvcard.property.FormattedName;

import java.util.List;

/**
 * Stand-in for the groupware server's vCard mapping (the host is not part of this project):
 * copies the formatted name and the first e-mail address onto a contact.
 */
public class VCard2OXObject {

	public void putVCard2OXObject(VCard vcard, OXContact contact) throws Exception {
		FormattedName fn = vcard.card.getFormattedName();
		if (fn != null) {
			contact.setDisplayName(fn.getValue());
		}
		List emails = vcard.card.getEmails();
		if (!emails.isEmpty()) {
			contact.setEmail1(((ezvcard.property.Email)emails.get(0)).getValue());
		}
	}
}
