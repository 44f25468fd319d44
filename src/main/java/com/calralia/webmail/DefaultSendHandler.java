package com.calralia.webmail;

import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Send handler that always lets the mail be sent, never opens a window, and returns the message
 * unchanged.
 */
public class DefaultSendHandler implements SendHandler{
    
    public void setObject(Map m)throws Exception{}
    public boolean sendMessage(){ return true;} // returns true if the server should send the mail
    public boolean openWindow(){ return false;}     // returns true if the server should open the server handler window
    public String windowWorker(){return "";}
    public MimeMessage createMessage(MimeMessage mime)throws MessagingException,Exception{return mime;}
}
