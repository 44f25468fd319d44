package com.calralia.webmail.imap;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Store;

/**
 * Opens and closes connections to an IMAP server.
 */
public interface IMAPConnection {
	
	/* METHODS */
	
	/**
	 * Sets the internet address of the IMAP server. It is either an IP address like
	 * 203.0.113.10 or a domain name like imap.example.com, depending on your local
	 * network configuration.
	 * @param imapServer the internet address of the IMAP server
	 * @param imapPort the internet port of the IMAP server. Use -1 if you want to specify nothing.
	 */
	public void setImapServer(String imapServer, int imapPort);
	
	/**
	 * Sets the logon name of the IMAP user.
	 * @param imapUsername the logon name of the IMAP user
	 */
	public void setUsername(String imapUsername);
	
	/**
	 * Sets the logon password of the IMAP user.
	 * @param imapPassword the logon password of the IMAP user
	 */
	public void setPassword(String imapPassword);
	
	/**
	 * Sets the IMAP properties.
	 * @param imapProperties the IMAP properties
	 */
	public void setProperties(Properties imapProperties);
	
	/**
	 * Connects to the IMAP server and returns the IMAP store object.
	 * @return the IMAP store object.
	 */
	public Store connect() throws NoSuchProviderException, MessagingException;
	
	/**
	 * Disconnects from the IMAP server.
	 * @param imapStore the IMAP store to close
	 * @throws MessagingException
	 */
	public void close(Store imapStore) throws MessagingException;
}
