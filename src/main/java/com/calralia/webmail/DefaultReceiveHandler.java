/*
 * Supplies a ReceiveHandler that does nothing: messages come back unchanged, correctLink gives
 * false with an empty link text, and getType gives 0.
 */
package com.calralia.webmail;

import java.util.Map;

import javax.mail.internet.MimeMessage;

public class DefaultReceiveHandler implements ReceiveHandler{
    
    public void setObject(Map mymap)throws Exception{}           // you can set an object
    public int getType(MimeMessage m)throws Exception{return 0;}
    public boolean correctLink(MimeMessage msg, String contentType, String url, String folderid, String mailid, String partLevel, String filename, String imgDir, boolean tryenc) throws Exception{return false;}
    public String getcorrectLink(){return "";}
    public void importKey(MimeMessage mime)throws Exception{}
    public void importKeynoTrust(MimeMessage mime)throws Exception{}
    /**
     * Returns the same message object, so callers carry on with it unaltered.
     */
    public MimeMessage doMessage(MimeMessage mime)throws Exception{return mime;}
}
