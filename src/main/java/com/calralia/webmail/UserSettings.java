/*
 * Creates a first-time user's database rows and writes the user's vCard file. setFirstLoginParams
 * runs three INSERTs in turn (usrdata, foldersettings, layout) on the session connection, reusing
 * one statement variable, and any failure stops the remaining inserts and is logged. Its boolean
 * is inverted: false means success. genVcard builds vCard 3.0 text with CRLF line ends, escaping
 * text values and skipping empty lines, then writes it into the upload directory.
 */
package com.calralia.webmail;

import com.calralia.thread.nasObject;
import com.calralia.webmail.data.WebmailUserSettings;

import java.io.FileWriter;
import java.sql.PreparedStatement;

/**
 * Creates a new user's rows, and the user's vCard.
 */
public class UserSettings {

	/**
	 * Inserts the usrdata, foldersettings and layout rows of a user who logs in for the first
	 * time, with the values the session's settings hold.
	 * @return false on success, true on failure
	 */
	public boolean setFirstLoginParams(nasObject no, WebmailUserSettings wus) {
		PreparedStatement st = null;
		try {
			// Disposition is forced to "1" on the settings object before the insert, so both the
			// row and the session object hold it.
			wus.setDisposition("1");
			st = no.con.prepareStatement("INSERT INTO usrdata (username, replyto, vcard, quotation, savecopy, htmlview, delete, maxrows, "+
			                             "defaultmail, mailheader, disposition, preview, htmlcompose, compose_type, color_quotation, "+
			                             "graphical_emoticons, line_wrap, forward, signature, signature_pos) "+
			                             "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			st.setString(1, wus.getUsername());
			st.setString(2, wus.getReplyTo());
			// Boolean settings are stored as the text "YES" or "NO" through yesNo.
			st.setString(3, yesNo(wus.appendvCard()));
			st.setString(4, yesNo(wus.quotation()));
			st.setString(5, yesNo(wus.saveCopy()));
			st.setString(6, yesNo(wus.htmlPreview()));
			st.setString(7, yesNo(wus.getPermanentlyRemove()));
			st.setString(8, String.valueOf(wus.getMaxRows()));
			st.setString(9, wus.getDefaultMail());
			st.setString(10, wus.getMailHeader());
			st.setString(11, wus.getDisposition());
			st.setString(12, yesNo(wus.autoPreview()));
			st.setString(13, yesNo(wus.composeHtmlMessage()));
			st.setString(14, wus.getComposeType());
			st.setString(15, yesNo(wus.useColorQuote()));
			st.setString(16, yesNo(wus.graphicalEmoticons()));
			st.setInt(17, wus.lineWrap());
			// The forward mode is stored as INLINE or ATTACHMENT rather than YES/NO.
			st.setString(18, (wus.forwardInline() ? "INLINE" : "ATTACHMENT"));
			// New users start with an empty signature column.
			st.setString(19, "");
			st.setString(20, wus.signaturePosition());
			st.executeUpdate();
			// Each statement is closed before the variable is reused. The finally block closes
			// only the last one.
			st.close();

			st = no.con.prepareStatement("INSERT INTO foldersettings (username, sent, trash, drafts, spam) VALUES (?, ?, ?, ?, ?)");
			st.setString(1, wus.getUsername());
			st.setString(2, wus.getSentFolder());
			st.setString(3, wus.getTrashFolder());
			st.setString(4, wus.getDraftsFolder());
			st.setString(5, wus.getSpamFolder());
			st.executeUpdate();
			st.close();

			st = no.con.prepareStatement("INSERT INTO layout (username, fstyle, fweigth, fcolor) VALUES (?, ?, ?, ?)");
			st.setString(1, wus.getUsername());
			st.setString(2, wus.getFontStyle());
			st.setString(3, wus.getFontWeight());
			st.setString(4, wus.getFontColor());
			st.executeUpdate();
			// false signals success to the caller.
			return false;
		} catch (Exception e) {
			InitWorker.log("SQLException", "UserSettings/setFirstLoginParams", "Unable to create the user's settings.", no.getUser(), e);
			return true;
		} finally {
			try {
				if (st != null)
					st.close();
			} catch (Exception e) {}
		}
	}

	private String yesNo(boolean value) {
		return (value ? "YES" : "NO");
	}

	/**
	 * Writes the user's vCard to uploadDir/tmp&lt;user&gt;.vcf.
	 * @return true if it was written
	 */
	public boolean genVcard(WebmailUserSettings wus, String uploadDir, String appName) throws Exception {
		StringBuffer vc = new StringBuffer();
		vc.append("BEGIN:VCARD\r\nVERSION:3.0\r\n");
		vc.append("PRODID:-//" + appName + "//WebMail//EN\r\n");
		vc.append("N:" + escape(wus.getSurname()) + ";" + escape(wus.getForename()) + ";;;\r\n");
		vc.append("FN:" + escape(wus.getName()) + "\r\n");
		// ORG is written only when an organisation exists. A null department becomes empty after
		// the semicolon, giving for example "ORG:A;".
		appendLine(vc, "ORG:", wus.getOrganisation() == null ? null : escape(wus.getOrganisation()) + ";" + escape(wus.getDepartment()));
		// escape turns null into "", and appendLine drops empty values, so absent fields leave no
		// line.
		appendLine(vc, "TITLE:", escape(wus.getTitle()));
		appendLine(vc, "EMAIL;TYPE=INTERNET:", escape(wus.getEmailAddress()));
		appendLine(vc, "TEL;TYPE=WORK:", escape(wus.getWorkPhone()));
		appendLine(vc, "TEL;TYPE=CELL:", escape(wus.getMobile()));
		appendLine(vc, "TEL;TYPE=FAX:", escape(wus.getFax()));
		appendLine(vc, "TEL;TYPE=PAGER:", escape(wus.getPager()));
		// The address line appears if either street or town is set, and the other null components
		// become empty fields.
		if (wus.getStreet() != null || wus.getTown() != null)
			vc.append("ADR;TYPE=WORK:;;" + escape(wus.getStreet()) + ";" + escape(wus.getTown()) + ";" + escape(wus.getState()) + ";" +
			          escape(wus.getPostalCode()) + ";" + escape(wus.getCountry()) + "\r\n");
		// The URL is passed as is, not through escape, so any commas or semicolons in it stay
		// unescaped.
		appendLine(vc, "URL:", wus.getURL());
		appendLine(vc, "NOTE:", escape(wus.getDescription()));
		vc.append("END:VCARD\r\n");

		// The file name is uploadDir/tmp<username>.vcf, and an existing file of that name is
		// overwritten.
		FileWriter fw = new FileWriter(uploadDir + "/tmp" + wus.getUsername() + ".vcf");
		fw.write(vc.toString());
		fw.close();
		// There is no false path: failures to write surface as exceptions instead.
		return true;
	}

	private void appendLine(StringBuffer vc, String name, String value) {
		if (value != null && value.length() > 0)
			vc.append(name + value + "\r\n");
	}

	/** vCard text value: backslash, comma, semicolon and newline are escaped */
	private String escape(String value) {
		if (value == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Backslash, comma and semicolon get a backslash prefix, a newline becomes the two
			// characters \n, and carriage returns are dropped. For example, "a,b\r\nc" becomes
			// "a\,b\nc".
			if (c == '\\' || c == ',' || c == ';')
				sb.append('\\').append(c);
			else if (c == '\n')
				sb.append("\\n");
			else if (c != '\r')
				sb.append(c);
		}
		return sb.toString();
	}
}
