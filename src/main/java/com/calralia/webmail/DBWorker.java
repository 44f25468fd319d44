/*
 * Saves webmail user preferences, folder settings and signatures into database tables through
 * nas.con, taking values from nas.user. Each value it chooses is also copied onto the
 * WebmailUserSettings object from nasObjectOperations. Each save, insert, update or delete method
 * prepares one statement, binds each parameter from a submitted key or a default, executes it and
 * closes it in a finally block. Those methods do not throw failures to the caller: they log them
 * through InitWorker.log and store a message under "error" in nas.global through addError.
 * storePreferences can also write the default mail address to an LDAP user attribute, and
 * insertSignature takes its id from getNextVal.
 */
package com.calralia.webmail;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.webmail.data.WebmailUserSettings;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

public class DBWorker  {
    /**
     * Provides every method with the connection con, the submitted values in user, the global map
     * that carries flags and the error entry, and localized text through getCode.
     */
    private nasObject nas;

    public DBWorker(nasObject nas){
        this.nas=nas;
    }

    //-------------------------------------------------------------------------
    // USER SETTINGS
    //-------------------------------------------------------------------------

    public void storePreferences(){
        // The settings object is changed in memory as each value is chosen, so it can hold new
        // values even when a later statement fails and its row is left unchanged.
        WebmailUserSettings wus = nasObjectOperations.getWUSObject(nas);
        PreparedStatement stmt = null;
        String tmp="";
        try{
            // The default wrap of 72 applies when no line_wrap key is present; it is checked
            // before any SQL runs, so a bad value stops the whole method.
            tmp="72";
            if(nas.user.containsKey("rs2.usrdata.line_wrap")) tmp=nas.user.get("rs2.usrdata.line_wrap").toString();
            try{
                // A negative or non-numeric wrap is refused through the outer catch before any
                // row or setting is changed.
                if(Integer.parseInt(tmp)<0) throw new Exception("Given Line wrap is not a valid number!");
                wus.lineWrap(Integer.parseInt(tmp));
            }catch(NumberFormatException nfe){
                // Non-numeric input such as "abc" is rethrown with the same message, so the outer
                // catch logs it and records it through addError.
                throw new Exception("Given Line wrap is not a valid number!");
            }
            // first the layout styles
            stmt = nas.con.prepareStatement("UPDATE \"layout\" SET fstyle=?, fweigth=?, fcolor=? WHERE (username = ?)");
            // The font style falls back to the settings object's current value rather than a fixed
            // default, so a missing key writes the existing style back.
            tmp="";
            if(nas.user.containsKey("rs1.layout.fstyle")){
                tmp=nas.user.get("rs1.layout.fstyle").toString();
                wus.setFontStyle(tmp);
            }else
                tmp=wus.getFontStyle();
            stmt.setString(1,tmp);
            // Weight and colour fall back to the fixed "small" and "#000000", and the settings
            // object is overwritten with those defaults too.
            tmp="small";
            if(nas.user.containsKey("rs1.layout.fweigth"))
                tmp=nas.user.get("rs1.layout.fweigth").toString();
            stmt.setString(2,tmp);
            wus.setFontWeight(tmp);
            tmp="#000000";
            if(nas.user.containsKey("rs1.layout.fcolor"))
                tmp=nas.user.get("rs1.layout.fcolor").toString();
            stmt.setString(3,tmp);
            wus.setFontColor(tmp);
            // Rows are matched by the username held in the settings object, never by a submitted
            // value.
            stmt.setString(4,wus.getUsername());
            stmt.executeUpdate();
            // The layout update is complete before stmt is reused for usrdata, and it stays in
            // place if the later update fails.
            stmt.close();
            
            // then the mail user data
            stmt = nas.con.prepareStatement("UPDATE \"usrdata\" SET replyto=?, vcard=?, quotation=?, savecopy=?, htmlview=?, delete=?, maxrows=?, defaultmail=?, mailheader=?, disposition=?, preview=?, htmlcompose=?, compose_type=?, color_quotation=?, graphical_emoticons=?, line_wrap=?, forward=? WHERE (username = ?)");
            // Reply-to is bound as SQL NULL when the key is missing or only whitespace; a value
            // that is not a String fails the cast and goes to the outer catch.
            tmp=null;
            if((nas.user.containsKey("rs2.usrdata.replyto"))&&(((String)nas.user.get("rs2.usrdata.replyto")).trim().length()!=0))
                tmp=nas.user.get("rs2.usrdata.replyto").toString();
            wus.setReplyTo(tmp);
            stmt.setString(1,tmp);
            // Flag columns get the raw submitted text, while the settings object gets getBoolean's
            // reading, so "yes" becomes true but "Y" becomes false.
            tmp="NO";
            if(nas.user.containsKey("rs2.usrdata.vcard")) tmp=nas.user.get("rs2.usrdata.vcard").toString();
            wus.appendvCard(getBoolean(tmp));
            stmt.setString(2,tmp);
            tmp="YES";
            if(nas.user.containsKey("rs2.usrdata.quotation")) tmp=nas.user.get("rs2.usrdata.quotation").toString();
            wus.setQuotation(getBoolean(tmp));
            stmt.setString(3,tmp);
            tmp="YES";
            if(nas.user.containsKey("rs2.usrdata.savecopy")) tmp=nas.user.get("rs2.usrdata.savecopy").toString();
            wus.saveCopy(getBoolean(tmp));
            stmt.setString(4,tmp);
            tmp="NO";
            if(nas.user.containsKey("rs2.usrdata.htmlview")) tmp=nas.user.get("rs2.usrdata.htmlview").toString();
            wus.setHtmlPreview(getBoolean(tmp));
            stmt.setString(5,tmp);
            tmp="NO";
            if(nas.user.containsKey("rs2.usrdata.delete")) tmp=nas.user.get("rs2.usrdata.delete").toString();
            wus.setPermanentlyRemove(getBoolean(tmp));
            stmt.setString(6,tmp);
            // An unparsable maxrows puts 25 in memory, but the raw text is still bound to the
            // column: for "abc" the object holds 25 and the parameter is "abc".
            tmp="25";
            if(nas.user.containsKey("rs2.usrdata.maxrows")) tmp=nas.user.get("rs2.usrdata.maxrows").toString();
            try{
                wus.setMaxRows(Integer.parseInt(tmp));
            }catch(NumberFormatException nfe){
                wus.setMaxRows(25);
            }
            stmt.setString(7,tmp);
            tmp=null;
            // A non-empty defaultmail sets both the default mail and the email address in memory;
            // a missing or empty one binds the current default mail again.
            if((nas.user.containsKey("rs2.usrdata.defaultmail"))&&(nas.user.get("rs2.usrdata.defaultmail").toString().length()!=0)){
                tmp=nas.user.get("rs2.usrdata.defaultmail").toString();
                wus.setDefaultMail(tmp);
                wus.setEmailAddress(tmp);
                // The LDAP attribute is written only when nas.global holds canChangeMail; failures
                // there are logged but neither stop the database update nor set an error.
                if(nas.global.containsKey("canChangeMail")){
                    // Load user and group handle
                    UserGroupHandle ugh = null;
                    try {
                        ugh = Factory.newUserGroupHandle(new WebMailUserLdapValues(nas.global));
                    } catch (Exception e) {
                        InitWorker.log("Exception", "DBWorker/storePreferences", "Unable to set mail attribute at ldap.", nas.getUser(), e);
                        try {
                            if (null != ugh) {
                                ugh.close();
                            }
                        } catch (Exception e2) {
                        }
                        // With no handle, ugh stays null, so the attribute update below is
                        // skipped.
                        ugh = null;
                    }
                    try {
                        if (null != ugh) {
                            final HashMap st=new HashMap();
                            // The attribute name comes from the handle, and the map holds that one
                            // entry with the new address.
                            st.put(ugh.getUserAttributeMailName(), tmp);
                            ugh.updateUserAttributes(wus.getUsername(), st);
                        }
                    } catch (Exception e) {
                        InitWorker.log("Exception", "DBWorker/storePreferences", "Unable to set mail attribute at ldap.", nas.getUser(), e);
                    } finally {
                        try {
                            if (null != ugh) {
                                // Closing in finally releases the handle whether or not the update
                                // succeeded.
                                ugh.close();
                                ugh = null;
                            }
                        } catch (Exception e2) {
                        }
                    }
                }
            }else
                tmp=wus.getDefaultMail();
            stmt.setString(8,tmp);
            // mailheader is bound as NULL when the key is absent.
            tmp=null;
            if(nas.user.containsKey("rs2.usrdata.mailheader")) tmp=nas.user.get("rs2.usrdata.mailheader").toString();
            wus.setMailHeader(tmp);
            stmt.setString(9,tmp);
            tmp="1";
            if(nas.user.containsKey("rs2.usrdata.disposition")) tmp=nas.user.get("rs2.usrdata.disposition").toString();
            wus.setDisposition(tmp);
            stmt.setString(10,tmp);
            // preview goes only to the column; the settings object is not touched for it.
            tmp="YES";
            if(nas.user.containsKey("rs2.usrdata.preview")) tmp=nas.user.get("rs2.usrdata.preview").toString();
            stmt.setString(11,tmp);
            tmp="YES";
            // For htmlcompose, color_quotation and graphical_emoticons, the settings object
            // changes only when the key is present; otherwise the column gets "YES" while the
            // object keeps its current value.
            if(nas.user.containsKey("rs2.usrdata.htmlcompose")){
                tmp=nas.user.get("rs2.usrdata.htmlcompose").toString();
                wus.setHtmlCompose(getBoolean(tmp));
            }
            stmt.setString(12,tmp);
            tmp=null;
            if(nas.user.containsKey("rs2.usrdata.compose_type"))
                tmp=nas.user.get("rs2.usrdata.compose_type").toString();
            else
                tmp="text";
            wus.setComposeType(tmp);
            stmt.setString(13,tmp);
            tmp="YES";
            if(nas.user.containsKey("rs2.usrdata.color_quotation")){
                tmp=nas.user.get("rs2.usrdata.color_quotation").toString();
                wus.useColorQuote(getBoolean(tmp));
            }
            stmt.setString(14,tmp);
            tmp="YES";
            if(nas.user.containsKey("rs2.usrdata.graphical_emoticons")){
                tmp=nas.user.get("rs2.usrdata.graphical_emoticons").toString();
                wus.graphicalEmoticons(getBoolean(tmp));
            }
            stmt.setString(15,tmp);
            // Binds the wrap checked at the start, read back from the settings object.
            stmt.setInt(16,wus.lineWrap());
            tmp="INLINE";
            // Only the exact text "ATTACHMENT" turns inline forwarding off; any other text,
            // including "attachment", turns it on, while the column keeps the raw text.
            if(nas.user.containsKey("rs2.usrdata.forward")){
                tmp=nas.user.get("rs2.usrdata.forward").toString();
                if(tmp.equals("ATTACHMENT"))
                    wus.forwardInline(false);
                else
                    wus.forwardInline(true);
            }
            stmt.setString(17,tmp);
            stmt.setString(18,wus.getUsername());
            stmt.executeUpdate();
        }catch (Exception e){
            InitWorker.log("Exception", "DBWorker/storePreferences", "Unable to store user preferences.", nas.getUser(), e);
            addError(nas.getCode("sloxremerror")+"<br>"+e);
        } finally {
            // Errors on closing are ignored so they cannot replace the method's own result.
            try{
                if (stmt != null) {
                    stmt.close();
                    stmt=null;
                }
                tmp = null;
            }catch(SQLException sqle){}
        }
    }

    public void storeFolderSettings(){
        WebmailUserSettings wus = nasObjectOperations.getWUSObject(nas);
        PreparedStatement stmt = null;
        String tmp="";
        try{
            stmt = nas.con.prepareStatement("UPDATE \"foldersettings\" SET sent=?, trash=?, drafts=?, spam=? WHERE (username = ?)");
            // Each folder falls back to the settings object's current name, so missing keys write
            // the existing names back unchanged.
            tmp=wus.getSentFolder();
            if(nas.user.containsKey("rs1.foldersettings.sent")) tmp=nas.user.get("rs1.foldersettings.sent").toString();
            wus.setSentFolder(tmp);
            stmt.setString(1,tmp);
            tmp=wus.getTrashFolder();
            if(nas.user.containsKey("rs1.foldersettings.trash")) tmp=nas.user.get("rs1.foldersettings.trash").toString();
            wus.setTrashFolder(tmp);
            stmt.setString(2,tmp);
            tmp=wus.getDraftsFolder();
            if(nas.user.containsKey("rs1.foldersettings.drafts")) tmp=nas.user.get("rs1.foldersettings.drafts").toString();
            wus.setDraftsFolder(tmp);
            stmt.setString(3,tmp);
            tmp=wus.getSpamFolder();
            if(nas.user.containsKey("rs1.foldersettings.spam")) tmp=nas.user.get("rs1.foldersettings.spam").toString();
            wus.setSpamFolder(tmp);
            stmt.setString(4,tmp);
            stmt.setString(5,wus.getUsername());
            stmt.executeUpdate();
        }catch (Exception e){
            InitWorker.log("Exception", "DBWorker/storeFolderSettings", "Unable to store folder settings.", nas.getUser(), e);
            addError(nas.getCode("sloxremerror")+"<br>"+e);
        } finally {
            try{
                if (stmt != null) {
                    stmt.close();
                    stmt=null;
                }
                tmp = null;
            }catch(SQLException sqle){}
        }
    }

    //-------------------------------------------------------------------------
    // SIGNATURE STUFF
    //-------------------------------------------------------------------------

    // insert signature
    public void insertSignature(){
        WebmailUserSettings wus = nasObjectOperations.getWUSObject(nas);
        PreparedStatement stmt = null;
        String tmp="";
        try{
            // No column list is given, so the table's first four columns receive username,
            // description, text and id in that order.
            stmt = nas.con.prepareStatement("INSERT INTO \"signature\" VALUES (?, ?, ?, ?)");
            stmt.setString(1,wus.getUsername());
            tmp="";
            // A blank or missing description is replaced by the localized text getCode("a0050").
            if(nas.user.containsKey("rs0.signature.description") && nas.user.get("rs0.signature.description").toString().trim().length()!=0)
                tmp=nas.user.get("rs0.signature.description").toString();
            else
                tmp=nas.getCode("a0050");
            stmt.setString(2,tmp);
            tmp="";
            // Blank or missing text returns at once: no row is inserted, no error is recorded, and
            // finally still closes the statement.
            if(!nas.user.containsKey("rs0.signature.stext") || nas.user.get("rs0.signature.stext").toString().trim().length()==0) return;
            tmp=nas.user.get("rs0.signature.stext").toString();
            stmt.setString(3,tmp);
            // A failed id query throws and is recorded below; without an id nothing is inserted.
            tmp=getNextVal();
            if(tmp!=null){
                // The sequence value arrives as text and is parsed here; non-numeric text would
                // throw into the catch.
                stmt.setInt(4,Integer.parseInt(tmp));
                stmt.executeUpdate();
            }
        }catch (Exception e){
            InitWorker.log("Exception", "DBWorker/insertSignature", "Unable to insert signature.", nas.getUser(), e);
            addError(nas.getCode("sloxremerror")+"<br>"+e);
        } finally {
            try{
                if (stmt != null) {
                    stmt.close();
                    stmt=null;
                }
                tmp=null;
            }catch(SQLException sqle){}
        }
    }

    public void updateSignature(){
        WebmailUserSettings wus = nasObjectOperations.getWUSObject(nas);
        PreparedStatement stmt = null;
        String tmp="";
        try{
            String objectID=null;
            // A missing id is thrown so it is logged and recorded, unlike missing text, which
            // returns quietly below.
            if(nas.user.containsKey("rs0.signature.object_id"))
                objectID=nas.user.get("rs0.signature.object_id").toString();
            else
                throw new Exception("No object_id (uid) found, unable to update signature.");
            // A row is changed only when both the settings object's username and the id match.
            stmt = nas.con.prepareStatement("UPDATE \"signature\" SET description=?, stext=? WHERE (username=? AND object_id=?)");
            tmp="";
            if (nas.user.containsKey("rs0.signature.description") && nas.user.get("rs0.signature.description").toString().trim().length()!=0)
                tmp=nas.user.get("rs0.signature.description").toString();
            else
                tmp=nas.getCode("a0050");
            stmt.setString(1,tmp);
            tmp="";
            // As in insertSignature, blank text leaves the row unchanged and records no error.
            if(!nas.user.containsKey("rs0.signature.stext") || nas.user.get("rs0.signature.stext").toString().trim().length()==0) return;
            tmp=nas.user.get("rs0.signature.stext").toString();
            stmt.setString(2,tmp);
            stmt.setString(3,wus.getUsername());
            // The id is parsed only after the text check; a non-numeric id throws
            // NumberFormatException into the catch.
            stmt.setInt(4,Integer.parseInt(objectID));
            stmt.executeUpdate();
        }catch (Exception e){
            InitWorker.log("Exception", "DBWorker/updateSignature", "Unable to update signature.", nas.getUser(), e);
            addError(nas.getCode("sloxremerror")+"<br>"+e);
        } finally {
            try{
                if (stmt != null) {
                    stmt.close();
                    stmt=null;
                }
                tmp=null;
            }catch(SQLException sqle){}
        }
    }

    public void deleteSignature(){
        WebmailUserSettings wus = nasObjectOperations.getWUSObject(nas);
        PreparedStatement stmt = null;
        try{
            String objectID=null;
            if(nas.user.containsKey("rs0.signature.object_id"))
                objectID=nas.user.get("rs0.signature.object_id").toString();
            else
                throw new Exception("No object_id (uid) found, unable to update signature.");
            // An id that matches no row of this username deletes nothing and records no error.
            stmt = nas.con.prepareStatement("DELETE FROM \"signature\" WHERE (username=? AND object_id=?)");
            stmt.setString(1,wus.getUsername());
            stmt.setInt(2,Integer.parseInt(objectID));
            stmt.executeUpdate();
        }catch (Exception e){
            InitWorker.log("Exception", "DBWorker/deleteSignature", "Unable to delete signature.", nas.getUser(), e);
            addError(nas.getCode("sloxremerror")+"<br>"+e);
        } finally {
            try{
                if (stmt != null) {
                    stmt.close();
                    stmt=null;
                }
            }catch(SQLException sqle){}
        }
    }

    public void updateDefaultSignature(){
        WebmailUserSettings wus = nasObjectOperations.getWUSObject(nas);
        PreparedStatement stmt = null;
        String tmp="";
        try{
            stmt = nas.con.prepareStatement("UPDATE \"usrdata\" SET signature=?, signature_pos=? WHERE (username=?)");
            tmp="";
            // An empty or missing signature is stored as the empty string, not NULL.
            if(nas.user.containsKey("rs3.usrdata.signature") && nas.user.get("rs3.usrdata.signature").toString().trim().length()!=0)
                tmp=nas.user.get("rs3.usrdata.signature").toString();
            stmt.setString(1,tmp);
            // The position defaults to "below" and is also set on the settings object; the chosen
            // signature goes only to the column.
            tmp="below";
            if(nas.user.containsKey("rs3.usrdata.signature_pos") && nas.user.get("rs3.usrdata.signature_pos").toString().trim().length()!=0)
                tmp=nas.user.get("rs3.usrdata.signature_pos").toString();
            stmt.setString(2,tmp);
            wus.signaturePosition(tmp);
            stmt.setString(3,wus.getUsername());
            stmt.executeUpdate();
        }catch (Exception e){
            InitWorker.log("Exception", "DBWorker/updateDefaultSignature", "Unable to update the default signature.", nas.getUser(), e);
            addError(nas.getCode("sloxremerror")+"<br>"+e);
        } finally {
            try{
                if (stmt != null) {
                    stmt.close();
                    stmt=null;
                }
                tmp=null;
            }catch(SQLException sqle){}
        }
    }

    /**
     * Matches "YES" in any case; a null val would throw NullPointerException.
     */
    private boolean getBoolean(String val){
        if((val.toUpperCase()).equals("YES"))
            return true;
        else
            return false;
    }

    /**
     * Only the latest message is kept, because each call replaces the "error" entry in nas.global.
     */
    private void addError(String error){
        nas.global.put("error",error);
    }

    //-------------------------------------------------------------------------
    // HELPERFUNCTIONS
    //-------------------------------------------------------------------------
    public String getNextVal() throws Exception{
        // Returns the next value of the serial_id sequence as text, or null when the query yields
        // no row. A failed query is logged and thrown.
        Statement st = null;
        ResultSet rs = null;
        String objectID=null;
        try{
            st = nas.con.createStatement();
            // nextval advances the sequence, so each call uses up a value even if the insert that
            // follows is skipped or fails.
            rs = st.executeQuery("SELECT nextval('serial_id')");
            if(rs.next()) objectID=rs.getString(1);
        }catch (SQLException sqle){
            InitWorker.log("SQLException", "DBWorker/getNextVal", "Unable to get nextval (uid) from DB.\nDetails: "+sqle, nas.getUser());
            // Rethrown after logging so the caller's catch records the error.
            throw sqle;
        } finally {
            try{
                if (rs != null) {
                    rs.close();
                    rs=null;
                }
                if (st != null) {
                    st.close();
                    st=null;
                }
            }catch(SQLException sqle){}
        }
        return objectID;
    }
}
