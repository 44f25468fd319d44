/*
 * Declares a handler for received MIME messages: configured from a parameter map, it detects a
 * message type, processes the message, imports keys with or without trust, and corrects links to
 * message parts.
 */
package com.calralia.webmail;

import java.util.Map;

import javax.mail.internet.MimeMessage;

public interface ReceiveHandler {

    public String getcorrectLink();

    public boolean correctLink(MimeMessage mimeMessage, String contentType, String url, String folderid, String mailid, String partLevel, String filename, String imgDir, boolean tryenc) throws Exception;

    public void setObject(Map parameters) throws Exception;

    public int getType(MimeMessage mimeMessage) throws Exception;

    public MimeMessage doMessage(MimeMessage mimeMessage) throws Exception;

    public void importKey(MimeMessage mimeMessage) throws Exception;

    public void importKeynoTrust(MimeMessage mimeMessage) throws Exception;
}
