/*
 * Carries out one request's webmail actions on IMAP messages: copying, moving and deleting marked
 * messages, exporting one message or a whole folder, showing message source, reading and changing
 * flags, and reading a single header field. Each public action reads its parameters from
 * nasObj.user and turns the folder id into a full folder name through getFullName. It then
 * connects a Store through the DefaultIMAPConnection from nasObjectOperations and closes that
 * Store in a finally block. Results go to nasObj.out as bytes, to nasObj.value as an HTML
 * fragment, or under error in nasObj.global. The flag table that loadFlagsParameter builds has the
 * same layout that changeStatus and getFlagColor read from InitWorker.flagsParameter.
 */
package com.calralia.webmail;

import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.webmail.data.WebmailUserSettings;
import com.calralia.webmail.folder.WebmailFolderUtilities;
import com.calralia.webmail.imap.DefaultIMAPConnection;
import com.calralia.webmail.utils.WebmailTools;
import com.sun.mail.iap.CommandFailedException;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.Rights;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * Declares no fields, so calls share nothing. Each method opens and closes its own IMAP
 * connection.
 */
public class MessageAction {

    /**
     * Dispatches COPY, MOVE, DELETE and DELETE_ALL. The selected messages are the values of every
     * user parameter whose key starts with MARK in any case. For example, mark0=17 and MARK3=42
     * select UIDs 17 and 42, in the order the nasObj.user keys enumerate.
     */
    public void mailCommand(nasObject nasObj, String cmd) {

        // Without a folder id the request ends here without an error message.
        if (nasObjectOperations.getFid(nasObj) == null) {
            return;
        }
        String fid = nasObjectOperations.getFid(nasObj);

        Vector  mails = new Vector();
        Enumeration e = nasObj.user.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement().toString();
            if (key.toUpperCase().startsWith("MARK")) {
                mails.addElement(nasObj.user.get(key).toString());
            }
        }

        // Only DELETE_ALL may run with nothing marked, because deleteMessages then takes the
        // folder's messages itself. Any other command with no marks does nothing.
        if (!cmd.equals("DELETE_ALL") && mails.size() == 0) {
            return;
        }

        WebmailUserSettings wus = nasObjectOperations.getWUSObject(nasObj);
        nasObjectOperations.getWFMObject(nasObj).getFullName(fid);

        // COPY and MOVE also need mvfolder, the destination folder name. Without it, or with an
        // unknown cmd, no branch runs and no error is set.
        if (cmd.equals("COPY") && nasObj.user.containsKey("mvfolder")) {
            copyMessages(nasObj,
                    cmd,
                    fid,
                    nasObj.user.get("mvfolder").toString(),
                    mails);
        } else if (cmd.equals("MOVE") && nasObj.user.containsKey("mvfolder")) {
            moveMessages(nasObj,
                    cmd,
                    fid,
                    nasObj.user.get("mvfolder").toString(),
                    mails);
        } else if (cmd.equals("DELETE") || cmd.equals("DELETE_ALL")) {
            // Deletion passes the user's trash folder as the destination. deleteMessages decides
            // whether anything is actually copied there.
            deleteMessages(nasObj,
                    cmd,
                    fid,
                    wus.getTrashFolder(),
                    mails);
        }

    }

    /**
     * Moves by copying the marked UIDs to dstFolderName, then flagging the originals DELETED and
     * expunging them. Each failure path leaves an HTML error under error in nasObj.global, with a
     * button leading back to the source folder.
     */
    private void moveMessages(nasObject nasObj, String cmd, String srcFolderID, String dstFolderName, Vector mails) {

        DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(nasObj);

        Store                 imapStore = null;

        try {
            nasObjectOperations.getWUSObject(nasObj);
            String srcFolderName = nasObjectOperations.getWFMObject(nasObj).getFullName(srcFolderID);
            // A null destination becomes an empty name, so getFolder always receives a string.
            dstFolderName = (dstFolderName != null ? dstFolderName : "");
            imapStore = wdic.connect();
            Folder  srcFolder = imapStore.getFolder(srcFolderName);
            if (!srcFolder.exists()) {
                nasObj.global.put("error", "Folder '" + srcFolderName + "' doesn" + "'" + "t exists." + "<br><br><input type=\"button\" name=\"\" value=\"" + nasObj.getCode("a0072") + "\" onClick=\"location.href='" + nasObj.getUrl() + "&SITE=top&fid=" + srcFolderID + "'\" class=\"button_normal\">");
                return;

            }

            // Read-write comes first because flagging and expunging need it. Read-only is the
            // fallback, so the copy can still be tried when write access is refused.
            if (!srcFolder.isOpen()) {
                try {
                    srcFolder.open(Folder.READ_WRITE);
                } catch (MessagingException me) {
                    srcFolder.open(Folder.READ_ONLY);
                }
            }

            // Each marked value must parse as a long UID; a non-numeric one throws
            // NumberFormatException, which the generic handler reports. A UID that is not in the
            // folder leaves null in that slot.
            Message[] mmg = new Message[mails.size()];
            for (int a = 0; a < mails.size(); a++) {
                long tmsg = Long.parseLong(mails.elementAt(a).toString());
                Message msg = ((UIDFolder) srcFolder).getMessageByUID(tmsg);
                mmg[a] = msg;
            }

            // The destination is checked before anything is copied, so a missing folder or a
            // missing INSERT right stops the move with no change.
            Folder dstFolder = imapStore.getFolder(dstFolderName);
            if (!dstFolder.exists()) {
                nasObj.global.put("error", "Folder '" + escapeHtml(dstFolderName) + "' doesn" + "'" + "t exists." + "<br><br><input type=\"button\" name=\"\" value=\"" + nasObj.getCode("a0072") + "\" onClick=\"location.href='" + nasObj.getUrl() + "&SITE=top&fid=" + srcFolderID + "'\" class=\"button_normal\">");
                return;

            }
            if (!WebmailFolderUtilities.hasRight(dstFolder, Rights.Right.INSERT)) {
                nasObj.global.put("error", "You are not allowed to append messages to folder '" + escapeHtml(dstFolderName) + "'." + "<br><br>" + "<input type=\"button\" name=\"\" value=\"" + nasObj.getCode("a0072") + "\" onClick=\"location.href='" + nasObj.getUrl() + "&SITE=top&fid=" + srcFolderID + "'\" class=\"button_normal\">");
                return;

            }
            srcFolder.copyMessages(mmg, dstFolder);

            // Originals are flagged only when the user holds the DELETE right on the source.
            // Without it the messages stay in place, and the move ends up as a copy.
            if (mmg.length != 0) {
                if (WebmailFolderUtilities.hasRight(srcFolder, Rights.Right.DELETE)) {
                    for (int b = 0; b < mmg.length; b++) {
                        mmg[b].setFlags(new Flags(Flags.Flag.DELETED), true);
                    }
                }
            }

            // expunge removes the flagged messages now, and close(true) also expunges on close.
            if (srcFolder.isOpen()) {
                srcFolder.expunge();
            }
            srcFolder.close(true);
            mmg = null;

        } catch (MessagingException mex) {
            ComfireLogger.log("ERROR: MESSAGE: MOVE: Unable to MOVE messages: ", 1);
            mex.printStackTrace();

            // Walks the exception chain through getNextException, and continues only from a
            // MessagingException. A CommandFailedException whose text contains OVER QUOTA adds
            // that text plus a back button. Any other exception adds its message only when the
            // buffer already holds something. Example: mex followed by a quota
            // CommandFailedException adds nothing on the first pass, then the quota text and
            // button on the second.
            Exception       ex = (Exception) mex;
            StringBuffer    error = new StringBuffer();
            do {
                if (ex instanceof CommandFailedException) {
                    if (ex.getMessage().toUpperCase().indexOf("OVER QUOTA") != -1) {
                        error.append(ex.getMessage() + "<br><br><input class=\"button_1\" type=\"button\" name=\"\" value=\"" + nasObj.getCode("a0072") + "\" onClick=\"location.href='" + nasObj.getUrl() + "&SITE=top&fid=" + srcFolderID + "'\">");
                    }
                } else {
                    if (error.length() != 0) {
                        error.append(ex.getMessage());
                    }
                }
                if (ex instanceof MessagingException)
                    ex = ((MessagingException) ex).getNextException();
                else
                    ex = null;
            } while (ex != null);
            // If no link in the chain added anything, the top-level message is used, HTML-escaped.
            if (error.length() == 0) {
                error.append(escapeHtml(mex.getMessage()));
            }
            nasObj.global.put("error", error.toString());

        } catch (Exception e) {
            ComfireLogger.log("ERROR: MESSAGE: MOVE: Unable to MOVE messages: ", 1);
            e.printStackTrace();
            // Stores the exception object itself, not a string, under error.
            nasObj.global.put("error", e);

        } finally {
            // Close failures are swallowed so they cannot replace the error already recorded.
            try {
                if (imapStore != null)
                    wdic.close(imapStore);
            } catch (Exception eex) {
            }
        }
    }

    /**
     * Same steps as moveMessages up to the copy. Afterwards the source is closed without
     * expunging, so the source messages stay unchanged.
     */
    private void copyMessages(nasObject nasObj, String cmd, String srcFolderID, String dstFolderName, Vector mails) {

        DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(nasObj);

        Store       imapStore = null;

        try {
            nasObjectOperations.getWUSObject(nasObj);
            String srcFolderName = nasObjectOperations.getWFMObject(nasObj).getFullName(srcFolderID);
            dstFolderName = (dstFolderName != null ? dstFolderName : "");
            imapStore = wdic.connect();
            Folder  srcFolder = imapStore.getFolder(srcFolderName);
            if (!srcFolder.exists()) {
                nasObj.global.put("error", "Folder '" + srcFolderName + "' doesn" + "'" + "t exists." + "<br><br><input type=\"button\" name=\"\" value=\"" + nasObj.getCode("a0072") + "\" onClick=\"location.href='" + nasObj.getUrl() + "&SITE=top&fid=" + srcFolderID + "'\" class=\"button_normal\">");
                return;

            }

            if (!srcFolder.isOpen()) {
                try {
                    srcFolder.open(Folder.READ_WRITE);
                } catch (MessagingException me) {
                    srcFolder.open(Folder.READ_ONLY);
                }
            }

            Message[] mmg = new Message[mails.size()];
            for (int a = 0; a < mails.size(); a++) {
                long tmsg = Long.parseLong(mails.elementAt(a).toString());
                Message msg = ((UIDFolder) srcFolder).getMessageByUID(tmsg);
                mmg[a] = msg;
            }

            Folder dstFolder = imapStore.getFolder(dstFolderName);
            if (!dstFolder.exists()) {
                nasObj.global.put("error", "Folder '" + escapeHtml(dstFolderName) + "' doesn" + "'" + "t exists." + "<br><br><input type=\"button\" name=\"\" value=\"" + nasObj.getCode("a0072") + "\" onClick=\"location.href='" + nasObj.getUrl() + "&SITE=top&fid=" + srcFolderID + "'\" class=\"button_normal\">");
                return;

            }
            if (!WebmailFolderUtilities.hasRight(dstFolder, Rights.Right.INSERT)) {
                nasObj.global.put("error", "You are not allowed to append messages to folder '" + escapeHtml(dstFolderName) + "'." + "<br><br>" + "<input type=\"button\" name=\"\" value=\"" + nasObj.getCode("a0072") + "\" onClick=\"location.href='" + nasObj.getUrl() + "&SITE=top&fid=" + srcFolderID + "'\" class=\"button_normal\">");
                return;

            }
            srcFolder.copyMessages(mmg, dstFolder);

            // close(false) keeps any existing DELETED flags on the source from being expunged
            // here.
            if (srcFolder.isOpen()) {
                srcFolder.close(false);
            }
            mmg = null;

        } catch (MessagingException mex) {
            ComfireLogger.log("ERROR: MESSAGE: COPY: Unable to COPY messages: ", 1);
            mex.printStackTrace();

            // Same chain walk as in moveMessages: only quota failures produce a specific message,
            // otherwise the escaped top-level message is used.
            Exception       ex = (Exception) mex;
            StringBuffer    error = new StringBuffer();
            do {
                if (ex instanceof CommandFailedException) {
                    if (ex.getMessage().toUpperCase().indexOf("OVER QUOTA") != -1) {
                        error.append(ex.getMessage() + "<br><br><input class=\"button_1\" type=\"button\" name=\"\" value=\"" + nasObj.getCode("a0072") + "\" onClick=\"location.href='" + nasObj.getUrl() + "&SITE=top&fid=" + srcFolderID + "'\">");
                    }
                } else {
                    if (error.length() != 0) {
                        error.append(ex.getMessage());
                    }
                }
                if (ex instanceof MessagingException)
                    ex = ((MessagingException) ex).getNextException();
                else
                    ex = null;
            } while (ex != null);
            if (error.length() == 0) {
                error.append(escapeHtml(mex.getMessage()));
            }
            nasObj.global.put("error", error.toString());

        } catch (Exception e) {
            ComfireLogger.log("ERROR: MESSAGE: COPY: Unable to COPY messages: ", 1);
            e.printStackTrace();
            nasObj.global.put("error", e);

        } finally {
            try {
                if (imapStore != null)
                    wdic.close(imapStore);
            } catch (Exception eex) {
            }
        }
    }

    /**
     * Deletes either the marked UIDs or, for DELETE_ALL, every message in the source folder.
     * Unless that step is bypassed, it first copies them to dstFolderName, which mailCommand sets
     * to the trash folder. The DELETE right is checked before the folder is opened, so a refused
     * delete touches nothing.
     */
    private void deleteMessages(nasObject nasObj, String cmd, String srcFolderID, String dstFolderName, Vector mails) {

        DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(nasObj);

        Store       imapStore = null;

        try {
            WebmailUserSettings wus = nasObjectOperations.getWUSObject(nasObj);
            String srcFolderName = nasObjectOperations.getWFMObject(nasObj).getFullName(srcFolderID);
            dstFolderName = (dstFolderName != null ? dstFolderName : "");
            imapStore = wdic.connect();
            Folder  srcFolder = imapStore.getFolder(srcFolderName);
            if (!srcFolder.exists()) {
                nasObj.global.put("error", "Folder '" + srcFolderName + "' doesn" + "'" + "t exists." + "<br><br><input type=\"button\" name=\"\" value=\"" + nasObj.getCode("a0072") + "\" onClick=\"location.href='" + nasObj.getUrl() + "&SITE=top&fid=" + srcFolderID + "'\" class=\"button_normal\">");
                return;

            }
            if (!WebmailFolderUtilities.hasRight(srcFolder, Rights.Right.DELETE)) {
                nasObj.global.put("error", "You are not allowed to delete messages from folder '" + srcFolderName + "'." + "<br><br><input type=\"button\" name=\"\" value=\"" + nasObj.getCode("a0072") + "\" onClick=\"location.href='" + nasObj.getUrl() + "&SITE=top&fid=" + srcFolderID + "'\" class=\"button_normal\">");
                return;

            }

            if (!srcFolder.isOpen()) {
                try {
                    srcFolder.open(Folder.READ_WRITE);
                } catch (MessagingException me) {
                    srcFolder.open(Folder.READ_ONLY);
                }
            }

            // DELETE_ALL ignores the marks and takes the whole folder from getMessages.
            Message[] mmg = null;
            if (cmd.equals("DELETE_ALL")) {
                ComfireLogger.log("DEBUG: MESSAGE: DELETE: Delete all messages from folder=" + srcFolderName, 10);
                mmg = srcFolder.getMessages();
            } else {
                ComfireLogger.log("DEBUG: MESSAGE: DELETE: Delete selected messages[" + mails.size() + "]" + " from folder=" + srcFolderName, 10);
                mmg = new Message[mails.size()];
                for (int a = 0; a < mails.size(); a++) {
                    long tmsg = Long.parseLong(mails.elementAt(a).toString());
                    Message msg = ((UIDFolder) srcFolder).getMessageByUID(tmsg);
                    mmg[a] = msg;
                }
            }

            // The trash copy is skipped in three cases. The request may carry ignore_quota, which
            // the quota form built below sets. The user settings may ask for permanent removal. Or
            // the source may be the trash folder itself, so deleting from trash removes messages
            // for good.
            if (!nasObj.user.containsKey("ignore_quota") && !wus.getPermanentlyRemove() && !dstFolderName.equals(srcFolderName)) {
                Folder dstFolder = imapStore.getFolder(dstFolderName);
                if (!dstFolder.exists()) {
                    // When the trash folder is missing, the error offers a button that opens the
                    // folder settings window and one that returns to the source folder. Nothing is
                    // deleted.
                    nasObj.global.put("error", " Folder '" + escapeHtml(dstFolderName) + "' doesn" + "'" + "t exists.</b><br><br>" + nasObj.getCode("delmail") + "<input type=\"button\" name=\"\" value=\"" + nasObj.getCode("sdfolder") + "\" onClick=\"Win('option','" + nasObj.getUrl() + "&SITE=folder',600,800);\" class=\"button_normal\">" + "&nbsp;&nbsp;&nbsp;" + "<input type=\"button\" name=\"\" value=\"" + nasObj.getCode("a0072") + "\" onClick=\"location.href='" + nasObj.getUrl() + "&SITE=top&fid=" + srcFolderID + "'\" class=\"button_normal\">");
                    return;

                }
                if (!WebmailFolderUtilities.hasRight(dstFolder, Rights.Right.INSERT)) {
                    nasObj.global.put("error", "You are not allowed to append messages to folder '" + escapeHtml(dstFolderName) + "'." + "<br><br><input type=\"button\" name=\"\" value=\"" + nasObj.getCode("a0072") + "\" onClick=\"location.href='" + nasObj.getUrl() + "&SITE=top&fid=" + srcFolderID + "'\" class=\"button_normal\">");
                    return;

                }
                srcFolder.copyMessages(mmg, dstFolder);
            }

            // The messages are flagged whether or not a copy was made. A failed copy throws before
            // this loop, so when copying applies, nothing is flagged or expunged unless the trash
            // copy succeeded.
            for (int b = 0; b < mmg.length; b++) {
                mmg[b].setFlags(new Flags(Flags.Flag.DELETED), true);
            }

            if (srcFolder.isOpen()) {
                srcFolder.expunge();
            }
            // close(true) expunges once more on closing, after the explicit expunge above.
            srcFolder.close(true);
            mmg = null;

        } catch (MessagingException mex) {
            ComfireLogger.log("ERROR: MESSAGE: DELETE: Unable to DELETE messages: ", 1);
            mex.printStackTrace();

            // Same chain walk as in moveMessages, except that a quota failure produces a
            // resubmittable form fragment instead of a plain message.
            Exception       ex = (Exception) mex;
            StringBuffer    error = new StringBuffer();
            do {
                if (ex instanceof CommandFailedException) {
                    if (ex.getMessage().toUpperCase().indexOf("OVER QUOTA") != -1) {
                        // The hidden ignore_quota field makes the next submission skip the trash
                        // copy. For DELETE, the marked UIDs are listed again as markN fields, e.g.
                        // [17, 42] becomes mark0=17 and mark1=42, so mailCommand sees the same
                        // selection. DELETE_ALL needs no list because it reloads the folder.
                        error.append("<input type=\"hidden\" name=\"ignore_quota\" value=\"true\">\n");
                        if (cmd.equals("DELETE")) {
                            for (int a = 0; a < mails.size(); a++) {
                                error.append("<input type=\"hidden\" name=\"mark" + a + "\" value=\"" + mails.elementAt(a).toString() + "\">\n");
                            }
                        }

                        // The submit button is named after the command, so the retry reaches the
                        // same branch. Its onClick sets SITE to loadall before submitting.
                        error.append(ex.getMessage() + "<br><br>" + nasObj.getCode("ignore_quota") + "<br><br>" + "<input class=\"button_1\" type=\"SUBMIT\" name=\"" + (cmd.equals("DELETE_ALL") ? "DELETE_ALL" : "DELETE") + "\" value=\"" + nasObj.getCode("a0023") + "\" onClick=\"this.form.SITE.value='loadall';\">" + "&nbsp;&nbsp;&nbsp;" + "<input class=\"button_1\" type=\"button\" name=\"\" value=\"" + nasObj.getCode("a0072") + "\" onClick=\"location.href='" + nasObj.getUrl() + "&SITE=top&fid=" + srcFolderID + "'\">");
                    }
                } else {
                    if (error.length() != 0) {
                        error.append(ex.getMessage());
                    }
                }
                if (ex instanceof MessagingException)
                    ex = ((MessagingException) ex).getNextException();
                else
                    ex = null;
            } while (ex != null);
            if (error.length() == 0) {
                error.append(escapeHtml(mex.getMessage()));
            }
            nasObj.global.put("error", error.toString());

        } catch (Exception e) {
            ComfireLogger.log("ERROR: MESSAGE: DELETE: Unable to DELETE messages: ", 1);
            e.printStackTrace();
            nasObj.global.put("error", e);

        } finally {
            try {
                if (imapStore != null) {
                    wdic.close(imapStore);
                }
            } catch (Exception eex) {
            }
        }
    }

    /**
     * Writes the complete message (headers and encoded body) with UID mid in folder fid straight
     * to nasObj.out. Any failure is only logged, so the output may be partial or empty.
     */
    public void exportMail(nasObject nasObj) {

        DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(nasObj);

        Store               imapStore = null;

        try {
            String mid = nasObj.user.get("mid").toString();
            String fid = nasObj.user.get("fid").toString();
            nasObjectOperations.getWUSObject(nasObj);
            String name = nasObjectOperations.getWFMObject(nasObj).getFullName(fid);

            imapStore = wdic.connect();

            Folder  folder = imapStore.getFolder(name);
            // Read-only is enough here: the export only reads the message and changes nothing.
            folder.open(Folder.READ_ONLY);
            Message msg = ((UIDFolder) folder).getMessageByUID(new Long(mid));

            msg.writeTo(nasObj.out);

            if (folder.isOpen()) {
                folder.close(false);
            }

        } catch (Exception e) {
            ComfireLogger.log("ERROR: LOGIN: uid=" + nasObj.getUser() + ": MessageAction/exportMail: Unable" + " to export message: " + e, 1);
            e.printStackTrace();

        } finally {
            try {
                if (imapStore != null) {
                    wdic.close(imapStore);
                }
            } catch (Exception eex) {
            }
        }
    }

    /**
     * Writes every message in folder fid to nasObj.out in mbox style. Each message gets a From
     * separator line, its headers, a blank line, the raw body and a closing blank line. The output
     * is flushed after each message, so a failure part way leaves the earlier messages already
     * sent.
     */
    public void exportMailsFromFolder(nasObject nasObj) {

        DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(nasObj);

        Store               imapStore = null;

        try {
            nasObjectOperations.getWUSObject(nasObj);
            String name = nasObjectOperations.getWFMObject(nasObj).getFullName(nasObj.user.get("fid").toString());

            imapStore = wdic.connect();

            Folder  folder = imapStore.getFolder(name);
            folder.open(Folder.READ_ONLY);
            Message[] msg = folder.getMessages();

            for (int a = 0; a < msg.length; a++) {
                // The separator uses the first From address, or '-' when there is none. The date
                // is the sent date's toString text, or empty.
                String from = "-";
                if(msg[a].getFrom() != null) {
                    from = ((InternetAddress) msg[a].getFrom()[0]).getAddress();
                }

                String sdate = "";
                if(msg[a].getSentDate() != null) {
                    sdate = msg[a].getSentDate().toString();
                }
                // The line starting with "From " is what lets mbox readers split the stream back
                // into messages.
                nasObj.out.write(("From " + from + " " + sdate + "\n").getBytes("UTF-8"));

                // Headers are written in the order getAllHeaders returns them, one per line.
                Enumeration e = msg[a].getAllHeaders();
                while (e.hasMoreElements()) {
                    Header tmp = (Header)e.nextElement();
                    nasObj.out.write((tmp.getName() + ": " + tmp.getValue() + "\n").getBytes("UTF-8"));
                }
                nasObj.out.write("\n".getBytes("UTF-8"));

                // The body is the raw content with its transfer encoding kept. It is read with the
                // platform default charset and re-encoded as UTF-8 on output.
                BufferedReader br = new BufferedReader(new InputStreamReader(((MimeMessage) msg[a]).getRawInputStream()));
                String line = "";
                while ((line = br.readLine()) != null) {
                    // Body lines that start with "from " in any case get a '>' in front, so they
                    // are not taken as separators. For example, "From the desk" becomes ">From the
                    // desk".
                    if(line.toLowerCase().startsWith("from ")) {
                        line = ">" + line;
                    }
                    nasObj.out.write((line + "\n").getBytes("UTF-8"));
                }
                br.close();
                nasObj.out.write("\n".getBytes("UTF-8"));
                nasObj.out.flush();
            }

            if (folder.isOpen()) {
                folder.close(false);
            }

        } catch (Exception e) {
            ComfireLogger.log("ERROR: LOGIN: uid=" + nasObj.getUser() + ": MessageAction/exportMailsFromFolder: Unable" + " to export message(s): " + e, 1);
            e.printStackTrace();

        } finally {
            try {
                if (imapStore != null) {
                    wdic.close(imapStore);
                }
            } catch (Exception eex) {
            }
        }
    }

    /**
     * Writes the headers of message mid as HTML table rows, with the name in bold and the value
     * passed through WebmailTools.htmlFormat. When complete is true, one more row holds the body,
     * with each line formatted and ended by <br>.
     */
    public void getSource(nasObject nasObj, boolean complete) {

        DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(nasObj);

        Store               imapStore = null;

        try {
            String mid = nasObj.user.get("mid").toString();
            String fid = nasObj.user.get("fid").toString();
            nasObjectOperations.getWUSObject(nasObj);
            String name = nasObjectOperations.getWFMObject(nasObj).getFullName(fid);

            imapStore = wdic.connect();

            Folder  folder = imapStore.getFolder(name);
            folder.open(Folder.READ_ONLY);
            Message msg = ((UIDFolder) folder).getMessageByUID(new Long(mid));

            Enumeration e = msg.getAllHeaders();
            while (e.hasMoreElements()) {
                Header tmp = (Header)e.nextElement();
                nasObj.out.write(("<tr>\n<td valign=\"top\"><b>" + tmp.getName() + ":</b></td><td>" + WebmailTools.htmlFormat(tmp.getValue()) + "</td></tr>\n").getBytes("UTF-8"));
                nasObj.out.flush();
            }

            if (complete) {
                // getInputStream returns the content with its transfer encoding removed. The
                // folder export above uses getRawInputStream, which keeps the encoding.
                BufferedReader br = new BufferedReader(new InputStreamReader(msg.getInputStream()));
                String line = "";
                nasObj.out.write(("<tr>\n<td colspan=\"2\">").getBytes("UTF-8"));
                while ((line = br.readLine()) != null) {
                    nasObj.out.write((WebmailTools.htmlFormat(line) + "<br>").getBytes("UTF-8"));
                }
                nasObj.out.write(("</td></tr>\n").getBytes("UTF-8"));
                nasObj.out.flush();
            }
            folder.close(false);

        } catch (Exception e) {
            ComfireLogger.log("ERROR: LOGIN: uid=" + nasObj.getUser() + ": MessageAction/getSource: Unable" + " to get message source: " + e, 1);
            e.printStackTrace();

        } finally {
            try {
                if (imapStore != null) {
                    wdic.close(imapStore);
                }
            } catch (Exception eex) {
            }
        }
    }

    /**
     * Sets or clears a flag on the marked messages, chosen by the status parameter. The folder
     * comes from fid, or from the global fid when the request has none.
     */
    public void changeStatus(nasObject nasObj) {

        DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(nasObj);
        Folder      folder = null;
        Store       imapStore = null;

        try {
            Vector  mails = new Vector();
            Enumeration e = nasObj.user.keys();
            while (e.hasMoreElements()) {
                String key = e.nextElement().toString();
                if (key.toUpperCase().startsWith("MARK")) {
                    mails.addElement(nasObj.user.get(key).toString());
                }
            }

            String fid = "";
            if (nasObj.user.containsKey("fid")) {
                fid = (String) nasObj.user.get("fid");
            } else {
                fid = (String) nasObj.global.get("fid");
            }
            nasObjectOperations.getWUSObject(nasObj);
            String name = nasObjectOperations.getWFMObject(nasObj).getFullName(fid);

            imapStore = wdic.connect();

            folder = imapStore.getFolder(name);
            // Read-only is the fallback when write access is refused. Flag changes may then fail
            // and are only logged.
            try {
                folder.open(Folder.READ_WRITE);
            } catch (MessagingException me) {
                folder.open(Folder.READ_ONLY);
            }

            // With no marked messages the folder is opened and closed without changes.
            if (mails.size() != 0) {
                Flags flag = new Flags();
                boolean state = false;

                Message[] mmg = new Message[mails.size()];
                for (int a = 0; a < mails.size(); a++) {
                    mmg[a] = ((UIDFolder) folder).getMessageByUID(new Long((String) mails.elementAt(a)));
                }

                // new and !seen both clear SEEN, and seen sets it. answered and !answered set or
                // clear ANSWERED.
                String status = nasObj.user.get("status").toString();
                if (status.equals("new")) {
                    flag = new Flags(Flags.Flag.SEEN);
                    state = false;
                } else if (status.equals("seen")) {
                    flag = new Flags(Flags.Flag.SEEN);
                    state = true;
                } else if (status.equals("!seen")) {
                    flag = new Flags(Flags.Flag.SEEN);
                    state = false;
                } else if (status.equals("answered")) {
                    flag = new Flags(Flags.Flag.ANSWERED);
                    state = true;
                } else if (status.equals("!answered")) {
                    flag = new Flags(Flags.Flag.ANSWERED);
                    state = false;
                } else {
                    // Clear every configured user flag before setting the requested one
                    try {
                        // Any other status first removes every configured user flag, numbered
                        // flag1 up to count, from each marked message. Errors in the table are
                        // swallowed, so the requested status is still applied.
                        if (InitWorker.flagsParameter != null && !InitWorker.flagsParameter.isEmpty()) {
                            int count = Integer.parseInt(InitWorker.flagsParameter.get("count").toString());
                            for (int a = 1; a <= count; a++) {
                                HashMap aflag = (HashMap)InitWorker.flagsParameter.get("flag" + a);
                                if (aflag.containsKey("id")) {
                                    for (int b = 0; b < mmg.length; b++) {
                                        mmg[b].setFlags(new Flags(aflag.get("id").toString()), false);
                                    }
                                }
                            }
                        }
                    } catch (Exception eex) {
                    }
                    // The status text itself becomes a user flag. For example, status=urgent
                    // removes every configured flag, then adds urgent.
                    flag = new Flags(status);
                    state = true;
                }
                // none passes through the clearing branch above and then sets nothing, so it
                // removes all configured user flags.
                if (!status.equals("none")) {
                    for (int b = 0; b < mmg.length; b++) {
                        mmg[b].setFlags(flag, state);
                    }
                }
                mmg = null;
            }
            mails = null;

        } catch (Exception e) {
            ComfireLogger.log("ERROR: LOGIN: uid=" + nasObj.getUser() + ": MessageAction/changeStatus: Unable" + " to change message(s) status: " + e, 1);
            e.printStackTrace();
            

        } finally {
            try {
                // The folder is closed without expunging, so the flag changes are the only effect.
                if (folder != null && folder.isOpen()) {
                    folder.close(false);
                }
                if (imapStore != null) {
                    wdic.close(imapStore);
                }
            } catch (MessagingException eex) {
            }
        }
    }

    /**
     * Builds an HTML select of read, unread, answered and unanswered for message mid and puts it
     * in nasObj.value. The read or unread option is preselected from the message's flags.
     */
    public void getStatus(nasObject nasObj) {

        DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(nasObj);

        Store               imapStore = null;

        try {
            String mid = nasObj.user.get("mid").toString();
            String fid = nasObj.user.get("fid").toString();
            nasObjectOperations.getWUSObject(nasObj);
            String name = nasObjectOperations.getWFMObject(nasObj).getFullName(fid);

            imapStore = wdic.connect();

            Folder  folder = imapStore.getFolder(name);
            folder.open(Folder.READ_ONLY);
            Message msg = ((UIDFolder) folder).getMessageByUID(new Long(mid));

            Flags flags = msg.getFlags();
            Flags.Flag[] sf = flags.getSystemFlags();
            boolean seen = false;
            boolean act = false;

            // The select is enabled only when myRights includes KEEP_SEEN. If myRights throws a
            // MessagingException, act stays false and the select is rendered disabled.
            try {
                IMAPFolder fa = (IMAPFolder)folder;
                Rights rights = fa.myRights();
                if (rights.contains(Rights.Right.KEEP_SEEN)) {
                    act = true;
                }
            } catch (MessagingException me) {
            }

            // DRAFT counts as seen too, so a draft shows read preselected.
            for (int i = 0; i < sf.length; i++) {
                if (sf[i] == Flags.Flag.SEEN) {
                    seen = true;
                } else if (sf[i] == Flags.Flag.DRAFT) {
                    seen = true;
                    
                }
            } // End FOR

            StringBuffer    sb = new StringBuffer();
            if (act) {
                sb.append("<SELECT NAME=\"status\">");
            } else {
                sb.append("<SELECT NAME=\"status\" disabled>");
            }
            if (seen) {
                sb.append("<option value=\"seen\" selected>" + nasObj.getCode("read") + "</option>");
                sb.append("<option value=\"!seen\">" + nasObj.getCode("unread") + "</option>");
            } else {
                sb.append("<option value=\"seen\">" + nasObj.getCode("read") + "</option>");
                sb.append("<option value=\"!seen\" selected>" + nasObj.getCode("unread")  + "</option>");
            }
            // answered and unanswered are never preselected, whatever the message's ANSWERED flag
            // is.
            sb.append("<option value=\"answered\">" + nasObj.getCode("answered") + "</option>");
            sb.append("<option value=\"!answered\">" + nasObj.getCode("unanswered") + "</option>");
            sb.append("</select>\n");

            nasObj.value = sb.toString();
            folder.close(false);

        } catch (Exception e) {
            ComfireLogger.log("ERROR: LOGIN: uid=" + nasObj.getUser() + ": MessageAction/getStatus: Unable" + " to get message status: " + e, 1);
            e.printStackTrace();

        } finally {
            try {
                if (imapStore != null) {
                    wdic.close(imapStore);
                }
            } catch (Exception eex) {
            }
        }
    }

    /**
     * Returns the first value of header field for message mid, MIME-decoded, so an encoded-word
     * subject comes back as plain text. Any failure returns null, including a missing header
     * (getHeader gives null, and indexing it throws) or an unknown UID.
     */
    public String getHeaderField(nasObject nasObj, String fid, String mid, String field) {

        Folder      folder = null;
        Store       imapStore = null;

        DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(nasObj);

        try {
            imapStore = wdic.connect();
            folder = imapStore.getFolder(nasObjectOperations.getWFMObject(nasObj).getFullName(fid));
            // Read-write is tried first and read-only is the fallback, although this method only
            // reads.
            if (!folder.isOpen()) {
                try {
                    folder.open(Folder.READ_WRITE);
                } catch (MessagingException me) {
                    folder.open(Folder.READ_ONLY);
                }
            }

            return MimeUtility.decodeText(( (UIDFolder) folder).getMessageByUID(new Long(mid)).getHeader(field)[0]);

        } catch (Exception e) {
            return null;
        } finally {
            // The finally block runs after the return value is computed, so the header is read
            // before the folder closes.
            try {
                if (folder != null && folder.isOpen()) {
                    folder.close(false);
                }
                if (imapStore != null) {
                    wdic.close(imapStore);
                }
            } catch (MessagingException mesx) {
            }
        }

    }

    /**
     * Parses CONFIGPATH/flags.cfg line by line into flag1..flagN maps plus count stored as a
     * string. For example, <flag id="urgent">, <element title="Urgent" language="en">, <color
     * style="color:red"> and </flag> give flag1={id=urgent, EN=Urgent, style=color:red} and
     * count="1". A missing file or a file with no complete flag returns null.
     */
    public HashMap loadFlagsParameter() {
        HashMap flags = new HashMap();

        int count = 0;
        try {
            File    f = new File(ComfireConfig.properties.getProperty("CONFIGPATH") + "/flags.cfg");
            if (f.exists()) {
                FileReader fr = new FileReader(f);
                BufferedReader br = new BufferedReader(fr);
                String line = "";
                boolean in = false;
                HashMap extObject = new HashMap();

                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    // An opening tag while a flag is still open starts a fresh map, so the
                    // unfinished entry is dropped.
                    if (line.startsWith("<flag id=")) {
                        if (in) {
                            extObject = new HashMap();
                        }
                        in = true;
                        String id = getParameter(line, "id=");
                        if (id != null) {
                            extObject.put("id", id);
                        }
                    } else if (line.startsWith("</flag>")) {
                        in = false;
                        // A flag is kept only when it has an id and either a style or a code.
                        // Dropped flags take no number, so numbering stays contiguous for the
                        // 1..count loops in changeStatus and getFlagColor.
                        if (extObject.containsKey("id") && (extObject.containsKey("style") || extObject.containsKey("code"))) {
                            count++;
                            flags.put("flag" + count, extObject);
                            flags.put("count", "" + count);
                        }
                        extObject = new HashMap();
                    } else if (in) {
                        if (line.indexOf("<element ") != -1) {
                            if (line.indexOf("title=") != -1 && line.indexOf("language=") != -1) {
                                String  title = getParameter(line, "title=");
                                String  language = getParameter(line, "language=");
                                if (title != null && language != null) {
                                    // Titles are keyed by the upper-cased language, e.g.
                                    // language="de" is stored under DE.
                                    extObject.put(language.toUpperCase().trim(), title.trim());
                                }
                            }
                        } else if (line.indexOf("<color ") != -1) {
                            // When a color line has both style and code, only style is stored.
                            if (line.indexOf("style=") != -1) {
                                String  tmp = getParameter(line, "style=");
                                if (tmp != null) {
                                    extObject.put("style", tmp.trim());
                                }
                            } else if (line.indexOf("code=") != -1) {
                                String  tmp = getParameter(line, "code=");
                                if (tmp != null) {
                                    extObject.put("code", tmp.trim());
                                }
                            }
                        }
                    }
                }
                br.close();
                fr.close();
            }
        } catch (Exception e) {
            ComfireLogger.log("ERROR: LOGIN: MessageAction/loadFlagsParameter: Unable to load flags settings: " + e, 1);
            e.printStackTrace();

        }
        // No valid flag gives null, not an empty map; callers check for null before reading count.
        if (count == 0) {
            flags = null;

        }
        return flags;
    }

    /**
     * Escapes the five HTML-significant characters for error text. null becomes an empty string,
     * e.g. a<b becomes a&lt;b.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the text between the quote that follows param and the next double quote. For param
     * style= and the line <color style="color:red">, start skips style=" and the value is
     * color:red. A missing closing quote makes substring throw, and the result is null.
     */
    public String getParameter(String line, String param) {
        try {
            // skip the parameter name and the opening quote
            int start = line.indexOf(param) + (param.length() + 1);
            String value = line.substring(start, line.indexOf("\"", start));
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the style of the first configured flag whose id equals flagr. It returns null when
     * no flag matches, when the matching flag has only a code, or when no flags are loaded.
     */
    public static String getFlagColor(String flagr) {
        if (InitWorker.flagsParameter != null && !InitWorker.flagsParameter.isEmpty()) {
            int count = Integer.parseInt(InitWorker.flagsParameter.get("count").toString());
            for (int a = 1; a <= count; a++) {
                HashMap flag = (HashMap)InitWorker.flagsParameter.get("flag" + a);
                if (flag.containsKey("id") && flag.containsKey("style")) {
                    if (flag.get("id").toString().equals(flagr)) {
                        return flag.get("style").toString();
                    }
                }
            }
        }
        return null;
    }
}
