/*
 * Declares a handler for outgoing mail: configured from a parameter map, it builds a MimeMessage
 * and answers send and window queries.
 */
package com.calralia.webmail;

import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public interface SendHandler {

    public void setObject(Map parameters) throws Exception;

    public boolean sendMessage();

    public boolean openWindow();

    public MimeMessage createMessage(MimeMessage mimeMessage) throws MessagingException, Exception;

    public String windowWorker();

}
