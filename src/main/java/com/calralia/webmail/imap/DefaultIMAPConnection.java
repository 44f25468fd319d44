package com.calralia.webmail.imap;

import com.calralia.server.ComfireLogger;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Implementation for IMAPConnection.
 * This class connects to the IMAP server and monitors the number of
 * open IMAP connections for debugging purposes.
 */
public class DefaultIMAPConnection implements IMAPConnection {
	
	/**
	 * Shared by every instance: counts stores opened by connect() and not yet released through
	 * close().
	 */
	private static final AtomicInteger connections = new AtomicInteger();
	
	/* VARIABLES */
	
	private String imapServer = "localhost";
	private int imapPort = 143;
	
	private String imapUsername;
	private String imapPassword;
	
	/**
	 * The system properties are cloned so that setting the port below changes only this
	 * connection's copy, not the JVM-wide properties.
	 */
	private Properties imapProperties = (Properties)System.getProperties().clone();
	
	private Session imapSession = null;
	
	/* METHODS */
	
	/**
	 * Sets the internet address of the IMAP server. It is either an IP address like
	 * 203.0.113.10 or a domain name like imap.example.com, depending on your local
	 * network configuration.
	 * @param imapServer the internet address of the IMAP server
	 * @param imapPort the internet port of the IMAP server. Use -1 if you want to specify nothing.
	 */
	public void setImapServer(String imapServer, int imapPort) {
		this.imapServer = imapServer;
		this.imapPort = imapPort;
		// With -1, mail.imap.port stays unset and the provider's default port applies.
		if(imapPort!=-1) this.imapProperties.put("mail.imap.port", String.valueOf(imapPort));
	}
	
	/**
	 * Sets the logon name of the IMAP user.
	 * @param imapUsername the logon name of the IMAP user
	 */
	public void setUsername(String imapUsername) {
		this.imapUsername = imapUsername;
	}
	
	/**
	 * Sets the logon password of the IMAP user.
	 * @param imapPassword the logon password of the IMAP user
	 */
	public void setPassword(String imapPassword) {
		this.imapPassword = imapPassword;
	}
	
	/**
	 * Sets the IMAP properties.
	 * @param imapProperties the IMAP properties
	 */
	public void setProperties(Properties imapProperties) {
		this.imapProperties = imapProperties;
	}
	
	/**
	 * Connects to the IMAP server and returns the IMAP store object.
	 * This method increases the internal counter of IMAP connections.
	 * @return the IMAP store object.
	 */
	public Store connect() throws NoSuchProviderException, MessagingException {
		// A session of this connection's own, so that its port is used.
		if(imapSession==null) imapSession = Session.getInstance(imapProperties, null);
		Store imapStore = imapSession.getStore("imap");
		imapStore.connect(imapServer, imapUsername, imapPassword);
		// Counted only after connect() succeeds, so a failed logon leaves the count unchanged.
		connections.incrementAndGet();
		ComfireLogger.log("DEBUG: IMAP: Open connection: CONNECTIONS="+connections, 10);
		return imapStore;
	}
	
	/**
	 * Disconnects from the IMAP server.
	 * This method decreases the internal counter of IMAP connections.
	 * @param imapStore the IMAP store to close
	 * @throws MessagingException
	 */
	public void close(Store imapStore) throws MessagingException {
		// Only a connected store is counted down, so closing the same store twice lowers the count
		// once.
		if(imapStore.isConnected()) {
			imapStore.close();
			connections.decrementAndGet();
			ComfireLogger.log("DEBUG: IMAP: Release connection: CONNECTIONS="+connections, 10);
		}
	}
}
