/*
 * Holds one webmail user's server endpoints, identity and contact fields, folder names and display
 * preferences, with defaults set in the field initializers. Three loader methods fill parts of the
 * object from database tables keyed by the username, so setUsername must be called before any of
 * them. loadUserSettings reads preferences from usrdata, loadUserFolder reads folder names from
 * foldersettings and writes back any null column, and loadUserLayout reads font settings from
 * layout. setSMTPServer and setIMAPServer split a "host:port" value into separate host and port
 * fields.
 */
package com.calralia.webmail.data;

import com.calralia.server.ComfireLogger;
import com.calralia.webmail.InitWorker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Vector;

public class WebmailUserSettings {
	
	private String   smtpServer     = null;
	/**
	 * Used when setSMTPServer gets a value without a colon; a port that fails to parse also leaves
	 * whatever value was here.
	 */
	private int      smtpPort       = 25;
	private String   imapServer     = null;
	/**
	 * Same role as smtpPort, for setIMAPServer.
	 */
	private int      imapPort       = 143;
	private String   defaultFolder  = null;
	private String   username       = null;
	private String   password       = null;
	private String   name           = null;
	private String   forename       = null;
	private String   surname        = null;
	private String   title          = null;
	private String   department     = null;
	private String   description    = null;
	private String   workPhone      = null;
	private String   mobile         = null;
	private String   fax            = null;
	private String   street         = null;
	private String   postalCode     = null;
	private String   town           = null;
	private String   country        = null;
	private String   state          = null;
	private String   url            = null;
	private String   pager          = null;
	private String   organisation   = null;
	private String   emailAddress   = null;
	private String   replyAddress   = null;
	private String   veryfiedDomain = null;
	/**
	 * Starts as an empty string, unlike most other string fields here, which start as null.
	 */
	private String   defaultMail    = "";
	private String   sentFolder     = null;
	private String   draftsFolder   = null;
	private String   trashFolder    = null;
	private String   spamFolder     = null;
	private String   templateFolder = null;
	
	/**
	 * Stays true until loadUserSettings finds a stored row for the username.
	 */
	private boolean  firstLogin     = true;
	private boolean  quotation      = true;
	private boolean  saveCopy       = true;
	private boolean  htmlPreview    = false;
	private boolean  vcard          = false;
	private boolean  perRemove      = false;
	private boolean  dispositionNotification = false;
	private Vector   allMailAddresses = new Vector();
	
	/**
	 * Rows per page; loadUserSettings sets 0, not this default, when the stored value does not
	 * parse.
	 */
	private int      maxRows        = 25;
	private String   []subDomain    = null;
	private String   fStyle         = "Arial, Helvetica, sans-serif";
	private String   fWeight        = "x-small";
	private String   fColor         = "#000000";
	private String   language       = "EN";
	private long     quota_limit    = 0;
	private long     quota_usage    = 0;
	/**
	 * Starts at -1, while the limit and usage values start at 0.
	 */
	private int      quota_warn     = -1;
	private String   mailheader     = null;
	private String   disposition    = null;
	private String   timezone       = null;
	private boolean  htmlCompose    = true;
	private String   compose_type   = "text";
	private boolean  colorQuote     = true;
	private boolean  graphicalEmoticons = true;
	private boolean  autoPreview    = true;
	/**
	 * Kept at 72 when the line_wrap column is null.
	 */
	private int      lineWrap       = 72;
	private boolean  forwardInline  = false;
	/**
	 * Maps a language tag to a date pattern; it is public, so entries can also be changed without
	 * setDateformat.
	 */
	public  HashMap  dateFormat     = new HashMap();
	private String   signaturePosition = "below";
	
	/**
	 * A second call with the same tag replaces the earlier pattern.
	 */
	public void setDateformat(String langtag, String format) {
		dateFormat.put(langtag, format);
	}
	
	/**
	 * Returns the pattern stored for the tag, or the fixed fallback when none was stored; for
	 * example, a tag never passed to setDateformat gets "MMM dd, yyyy hh:mm aaa".
	 */
	public String getDateformat(String langtag) {
		if ( dateFormat.containsKey(langtag) )
			return (String)dateFormat.get(langtag);
		else return "MMM dd, yyyy hh:mm aaa";
	}
	
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
	
	public String getTimezone() {
		return timezone;
	}
	
	public void setMailHeader(String mailheader) {
		this.mailheader = mailheader;
	}
	
	public String getMailHeader() {
		return mailheader;
	}
	
	public void setDisposition(String disposition) {
		this.disposition = disposition;
	}
	
	public String getDisposition() {
		return disposition;
	}
	
	public void setDefaultMail(String defaultMail) {
		this.defaultMail = defaultMail;
	}
	
	public String getDefaultMail() {
		return defaultMail;
	}
	
	public void setQuotaWarn(int quota_warn) {
		this.quota_warn = quota_warn;
	}
	
	public int getQuotaWarn() {
		return quota_warn;
	}
	
	public void setQuotaLimit(long quota_limit) {
		this.quota_limit = quota_limit;
	}
	
	public long getQuotaLimit() {
		return quota_limit;
	}
	
	public void setQuotaUsage(long quota_usage) {
		this.quota_usage = quota_usage;
	}
	
	public long getQuotaUsage() {
		return quota_usage;
	}
	
	/**
	 * Splits a "host:port" value; for "host:587" the text is trimmed, smtpPort becomes 587 and the
	 * stored server is "host". Without a colon the value, including null, is stored as given and
	 * untrimmed, and the port is left unchanged.
	 */
	public void setSMTPServer(String smtpServer) {
		if ( smtpServer != null && smtpServer.indexOf(":") != -1 ) {
			smtpServer = smtpServer.trim();
			try {
				// Parses everything after the first colon, so "a:b:25" yields "b:25", which fails
				// to parse; the error is logged and the previous port is kept.
				smtpPort = Integer.parseInt(smtpServer.substring(smtpServer.indexOf(":")+1,smtpServer.length()));
			} catch (NumberFormatException nfe) {
				ComfireLogger.log("ERROR: WebmailUserSettings: setSMTPServer: The given smtp "+
				                     "port is not valid: "+smtpServer, 1);
			}
			// Runs after the parse attempt, so the host is stripped of its port part even when the
			// port was invalid.
			smtpServer = smtpServer.substring(0,smtpServer.indexOf(":"));
		}
		this.smtpServer = smtpServer;
	}
	
	public String getSMTPServer() {
		return smtpServer;
	}
	
	public int getSMTPPort() {
		return smtpPort;
	}
	
	/**
	 * Follows the same rules as setSMTPServer, with imapPort defaulting to 143; for "host:993"
	 * imapPort becomes 993 and the stored server is "host".
	 */
	public void setIMAPServer(String imapServer) {
		if ( imapServer != null && imapServer.indexOf(":") != -1 ) {
			imapServer = imapServer.trim();
			try {
				imapPort = Integer.parseInt(imapServer.substring(imapServer.indexOf(":")+1,imapServer.length()));
			} catch (NumberFormatException nfe) {
				ComfireLogger.log("ERROR: WebmailUserSettings: setIMAPServer: The given imap "+
				                     "port is not valid: "+imapServer, 1);
			}
			imapServer = imapServer.substring(0,imapServer.indexOf(":"));
		}
		this.imapServer = imapServer;
	}
	
	public String getIMAPServer() {
		return imapServer;
	}
	
	public int getIMAPPort() {
		return imapPort;
	}
	
	/**
	 * Stores into veryfiedDomain, which getDomain returns.
	 */
	public void setDomain(String veryfiedDomain) {
		this.veryfiedDomain = veryfiedDomain;
	}
	
	public void setDefaultFolder(String defaultFolder) {
		this.defaultFolder = defaultFolder;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setSurname(String surname) {
		this.surname = surname;
	}
	
	public String getSurname() {
		return surname;
	}
	
	public void setForename(String forename) {
		this.forename = forename;
	}
	
	public void setHtmlCompose(boolean htmlc) {
		htmlCompose = htmlc;
	}
	
	public String getForename() {
		return forename;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setDepartment(String department) {
		this.department = department;
	}
	
	public String getDepartment() {
		return department;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setWorkPhone(String workPhone) {
		this.workPhone = workPhone;
	}
	
	public String getWorkPhone() {
		return workPhone;
	}
	
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	
	public String getMobile() {
		return mobile;
	}
	
	public void setFax(String fax) {
		this.fax = fax;
	}
	
	public String getFax() {
		return fax;
	}
	
	public void setStreet(String street) {
		this.street = street;
	}
	
	public String getStreet() {
		return street;
	}
	
	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
	
	public String getPostalCode() {
		return postalCode;
	}
	
	public void setTown(String town) {
		this.town = town;
	}
	
	public String getTown() {
		return town;
	}
	
	public void setCountry(String country) {
		this.country = country;
	}
	
	public String getCountry() {
		return country;
	}
	
	public void setState(String state) {
		this.state = state;
	}
	
	public String getState() {
		return state;
	}
	
	public void setURL(String url) {
		this.url = url;
	}
	
	public String getURL() {
		return url;
	}
	
	public void setPager(String pager) {
		this.pager = pager;
	}
	
	public String getPager() {
		return pager;
	}
	
	public void setOrganisation(String organisation) {
		this.organisation = organisation;
	}
	
	public String getOrganisation() {
		return organisation;
	}
	
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	
	public void setReplyTo(String replyAddress) {
		this.replyAddress = replyAddress;
	}
	
	public void setSentFolder(String sentFolder) {
		this.sentFolder = sentFolder;
	}
	
	public void setDraftsFolder(String draftsFolder) {
		this.draftsFolder = draftsFolder;
	}
	
	public void setTrashFolder(String trashFolder) {
		this.trashFolder = trashFolder;
	}
	
	public void setSpamFolder(String spamFolder) {
		this.spamFolder = spamFolder;
	}
	
	public void setTemplateFolder(String templateFolder) {
		this.templateFolder = templateFolder;
	}
	
	public void setFirstLogin(boolean firstLogin) {
		this.firstLogin = firstLogin;
	}
	
	public void setQuotation(boolean quotation) {
		this.quotation = quotation;
	}
	
	public void setHtmlPreview(boolean htmlPreview) {
		this.htmlPreview = htmlPreview;
	}
	
	/**
	 * Setter and getter share this name and differ only by the parameter; the same pattern is used
	 * for the other flag pairs below.
	 */
	public void saveCopy(boolean saveCopy) {
		this.saveCopy = saveCopy;
	}
	
	public void setFontStyle(String fStyle) {
		this.fStyle = fStyle;
	}
	
	public void setFontWeight(String fWeight) {
		this.fWeight = fWeight;
	}
	
	public void setFontColor(String fColor) {
		this.fColor = fColor;
	}
	
	public void appendvCard(boolean vcard) {
		this.vcard = vcard;
	}
	
	/**
	 * Stores the array reference itself, so later changes to the caller's array show through
	 * getSubDomains.
	 */
	public void setSubDomains(String []subDomain) {
		this.subDomain = subDomain;
	}
	
	public void setLanguage(String language) {
		this.language = language;
	}
	
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}
	
	public int getMaxRows() {
		return this.maxRows;
	}
	
	public void setPermanentlyRemove(boolean perRemove) {
		this.perRemove = perRemove;
	}
	
	public boolean getPermanentlyRemove() {
		return perRemove;
	}
	
	public void dispositionNotification(boolean dispositionNotification) {
		this.dispositionNotification = dispositionNotification;
	}
	
	public boolean dispositionNotification() {
		return dispositionNotification;
	}
	
	/**
	 * Replaces the whole Vector; getAllEmailAddresses returns that same object, so callers edit
	 * the live list.
	 */
	public void setAllEmailAddresses(Vector allMailAddresses) {
		this.allMailAddresses = allMailAddresses;
	}
	
	public String getLanguage() {
		return language;
	}
	
	public String []getSubDomains() {
		return subDomain;
	}
	
	public String getDefaultFolder() {
		return defaultFolder;
	}
	
	public String getName() {
		return name;
	}
	
	public String getEmailAddress() {
		return emailAddress;
	}
	
	public String getReplyTo() {
		return replyAddress;
	}
	
	public String getSentFolder() {
		return sentFolder;
	}
	
	public String getTrashFolder() {
		return trashFolder;
	}
	
	public String getDraftsFolder() {
		return draftsFolder;
	}
	
	public String getSpamFolder() {
		return spamFolder;
	}
	
	public String getTemplateFolder() {
		return templateFolder;
	}
	
	public String getDomain() {
		return veryfiedDomain;
	}
	
	public boolean firstLogin() {
		return firstLogin;
	}
	
	public boolean quotation() {
		return quotation;
	}
	
	public boolean htmlPreview() {
		return htmlPreview;
	}
	
	public boolean saveCopy() {
		return saveCopy;
	}
	
	public String getFontStyle() {
		return fStyle;
	}
	
	public String getFontWeight() {
		return fWeight;
	}
	
	public String getFontColor() {
		return fColor;
	}
	
	public boolean appendvCard() {
		return vcard;
	}
	
	public Vector getAllEmailAddresses() {
		return allMailAddresses;
	}
	
	public boolean composeHtmlMessage() {
		return htmlCompose;
	}
	
	public void setComposeType(String compose_type) {
		this.compose_type = compose_type;
	}
	
	public String getComposeType() {
		return compose_type;
	}
	
	public void useColorQuote(boolean colorQuote) {
		this.colorQuote = colorQuote;
	}
	
	public boolean useColorQuote() {
		return colorQuote;
	}
	
	public void graphicalEmoticons(boolean graphicalEmoticons) {
		this.graphicalEmoticons = graphicalEmoticons;
	}
	
	public boolean graphicalEmoticons() {
		return graphicalEmoticons;
	}

	public void lineWrap(int lineWrap) {
		this.lineWrap = lineWrap;
	}
	
	public int lineWrap() {
		return lineWrap;
	}
	
	public void autoPreview(boolean autoPreview) {
		this.autoPreview = autoPreview;
	}
	
	public boolean autoPreview() {
		return autoPreview;
	}
	
	public void forwardInline(boolean forwardInline) {
		this.forwardInline = forwardInline;
	}
	
	public boolean forwardInline() {
		return forwardInline;
	}
	
	public void signaturePosition(String pos) {
		signaturePosition = pos;
	}
	
	public String signaturePosition() {
		return signaturePosition;
	}
	
	/**
	 * Reads one usrdata row for the current username and copies its preferences into the fields.
	 * When no row matches, nothing changes and firstLogin keeps its value. The SQL exception, if
	 * any, propagates to the caller after the finally block closes the statement.
	 */
	public void loadUserSettings(Connection con) throws Exception {
		PreparedStatement st = null;
		ResultSet rs = null;
		
		try {
			st = con.prepareStatement("SELECT replyto, vcard, quotation, savecopy, "+
			                     "htmlview, delete, maxrows, mailheader, "+
			                     "disposition, preview, htmlcompose, compose_type, "+
			                     "color_quotation, graphical_emoticons, line_wrap, "+
			                     "forward, signature_pos FROM usrdata WHERE "+
			                     "username = ?");
			// The username must already be set, because it is the only filter of the query.
			st.setString(1, getUsername());
			rs = st.executeQuery();
			
			// Only the first matching row is read.
			if ( rs.next() ) {
				setReplyTo(rs.getString(1));
				
				// Columns 2 to 6 are expected to be non-null, because equals is called on the
				// returned string. Any value other than exactly "YES", including lowercase, turns
				// the option off.
				if ( rs.getString(2).equals("YES") ) {
					appendvCard(true);
				} else {
					appendvCard(false);
				}
				if ( rs.getString(3).equals("YES") ) {
					setQuotation(true);
				} else {
					setQuotation(false);
				}
				if ( rs.getString(4).equals("YES") ) {
					saveCopy(true);
				} else {
					saveCopy(false);
				}
				if ( rs.getString(5).equals("YES") ) {
					setHtmlPreview(true);
				} else {
					setHtmlPreview(false);
				}
				if ( rs.getString(6).equals("YES") ) {
					setPermanentlyRemove(true);
				} else {
					setPermanentlyRemove(false);
				}
				try {
					// A null column also ends in the catch branch, because parsing null throws
					// NumberFormatException, so both null and text such as "abc" give 0 rows.
					setMaxRows(new Integer(rs.getString(7)).intValue());
				} catch (NumberFormatException nfe) {
					setMaxRows(0);
				}
				// Both header and disposition are copied as stored, so a null column sets the
				// field to null.
				setMailHeader(rs.getString(8));
				setDisposition(rs.getString(9));
				
				String tmp = rs.getString(10);
				// wasNull refers to the getString just above, so it must come right after it. Only
				// "NO" switches preview off; any other value keeps the current setting, which is
				// true by default.
				if ( !rs.wasNull() &&  tmp.equals("NO") ) {
					autoPreview(false);
				}
				
				tmp = rs.getString(11);
				// HTML compose is off when the column says "NO" or the global configuration
				// disables the HTML editor. Otherwise it is on, including when the column is null.
				if ( (!rs.wasNull() &&  tmp.equals("NO")) || !InitWorker.conf.enable_htmleditor ) {
					setHtmlCompose(false);
				} else {
					setHtmlCompose(true);
				}
				
				// A null column keeps the current compose type, "text" by default.
				tmp = rs.getString(12);
				if ( !rs.wasNull() )
					setComposeType(tmp);
				
				tmp = rs.getString(13);
				// As with preview, only "NO" changes the setting, and it is never switched back on
				// here.
				if ( !rs.wasNull() &&  tmp.equals("NO") )
					useColorQuote(false);
				
				tmp = rs.getString(14);
				if ( !rs.wasNull() &&  tmp.equals("NO") )
					graphicalEmoticons(false);
				
				try {
					// getInt returns 0 for SQL NULL, so wasNull is what keeps lineWrap at its
					// current value instead of setting 0.
					int tmpi = rs.getInt(15);
					if ( !rs.wasNull() )
						lineWrap(tmpi);
				} catch (NumberFormatException e) {}
				
				tmp = rs.getString(16);
				// Only "INLINE" enables inline forwarding; any other value leaves the current
				// setting, false by default.
				if ( !rs.wasNull() && tmp.equals("INLINE") )
					forwardInline(true);
				
				tmp = rs.getString(17);
				if ( !rs.wasNull() )
					signaturePosition(tmp);
				
				// Marks that stored settings exist for this user.
				setFirstLogin(false);
			}
			
		} finally {
			// Close errors are swallowed so they neither hide an exception from the try block nor
			// turn a successful load into a failure.
			try {
				if ( rs != null ) {
					rs.close();
					rs = null;
				}
				
				if ( st != null ) {
					st.close();
					st = null;
				}
				
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Reads the sent, trash, drafts and spam folder names for the username. A non-null column is
	 * copied into its field. A null column is instead overwritten in the database with the field's
	 * current value, so callers set default folder names beforehand, or the update writes null.
	 * The template folder is not read here.
	 */
	public void loadUserFolder(Connection con) throws Exception {
		PreparedStatement st = null;
		ResultSet rs = null;

		try {
			st = con.prepareStatement("SELECT sent, trash, drafts, spam FROM "+
			                     "foldersettings WHERE username = ?");
			st.setString(1, getUsername());
			rs = st.executeQuery();
			
			if ( rs.next() ) {
				
				String tmp = rs.getString(1);
				// The write-back runs on the same connection while this result set is still open.
				if ( rs.wasNull() ) {
					updateUserFolder(con, "UPDATE foldersettings SET sent = ?"+
					                 " WHERE username = ?", getSentFolder());
				} else
					setSentFolder(tmp);
				
				tmp = rs.getString(2);
				if ( rs.wasNull() ) {
					updateUserFolder(con, "UPDATE foldersettings SET trash = ?"+
					                 " WHERE username = ?", getTrashFolder());
				} else
					setTrashFolder(tmp);
				
				tmp = rs.getString(3);
				if ( rs.wasNull() ) {
					updateUserFolder(con, "UPDATE foldersettings SET drafts = ?"+
					                 " WHERE username = ?", getDraftsFolder());
				} else
					setDraftsFolder(tmp);

				tmp = rs.getString(4);
				if ( rs.wasNull() ) {
					updateUserFolder(con, "UPDATE foldersettings SET spam = ?"+
					                 " WHERE username = ?", getSpamFolder());
				} else
					setSpamFolder(tmp);
			}
		} finally {
			try {
				if ( rs != null ) {
					rs.close();
					rs = null;
				}
				
				if ( st != null ) {
					st.close();
					st = null;
				}
				
			} catch (Exception e) {}
		}
	}

	// update takes the folder as first and the user name as second parameter
	private void updateUserFolder(Connection con, String update, String folder) throws Exception {
		PreparedStatement st = null;

		try {
			st = con.prepareStatement(update);
			st.setString(1, folder);
			st.setString(2, getUsername());
			st.executeUpdate();
		} finally {
			try {
				if ( st != null ) {
					st.close();
					st = null;
				}
				
			} catch (Exception e) {}
		}
	}

	/**
	 * Reads font style, weight and color from the layout row for the username. When a row exists,
	 * all three values are copied even if null, replacing the defaults; when no row exists, the
	 * defaults stay.
	 */
	public void loadUserLayout(Connection con) throws Exception {
		PreparedStatement st = null;
		ResultSet rs = null;

		try {
			// The weight column is selected by the name fweigth, as that column is spelled here.
			st = con.prepareStatement("SELECT fstyle, fweigth, fcolor FROM "+
			                     "layout WHERE username = ?");
			st.setString(1, getUsername());
			rs = st.executeQuery();
			
			if ( rs.next() ) {
				setFontStyle(rs.getString(1));
				setFontWeight(rs.getString(2));
				setFontColor(rs.getString(3));
			}
		} finally {
			try {
				if ( rs != null ) {
					rs.close();
					rs = null;
				}
				
				if ( st != null ) {
					st.close();
					st = null;
				}
				
			} catch (Exception e) {}
		}
	}

}
