/*
 * Connects the webmail session to the groupware. It stores HTML confirmation status, reads a
 * login's rights flags from usr_general_rights, and copies a mail attachment into the groupware as
 * a contact (vCard), as appointments and tasks (iCal), or as a document uploaded by WebDAV PUT.
 * Every instance method reads its inputs from the no.user map and reports through no.value,
 * no.user or no.site. The three attachment exports open the mail's IMAP folder read-only, fetch
 * the message by UID, pull out the part chosen by partLevel through MessageDisplay.getAttachment,
 * and close the folder and store in finally. The vCard and iCal exports hold a static lock while
 * CONFIGPATH points at GROUPWARE_CONFIGPATH.
 */
package com.calralia.webmail;

import com.calralia.api.OXAppointment;
import com.calralia.api.OXContact;
import com.calralia.api.OXObjectFactory;
import com.calralia.api.OXTask;
import com.calralia.groupware.documents.Directory;
import com.calralia.groupware.documents.DirectoryFunctions;
import com.calralia.groupware.documents.DirectorySorter;
import com.calralia.groupware.documents.Helper;
import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLConfirmation;
import com.calralia.tools.encoding.URLCoder;
import com.calralia.tools.ical.ICal;
import com.calralia.tools.ical.ICal2OXObject;
import com.calralia.tools.ical.ICalParser;
import com.calralia.tools.logging.Log;
import com.calralia.tools.vcard.VCard;
import com.calralia.tools.vcard.VCard2OXObject;
import com.calralia.tools.vcard.VCardParser;
import com.calralia.webmail.imap.DefaultIMAPConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantLock;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;
import javax.mail.UIDFolder;

import java.util.Base64;

public class OXWorker {

    /**
     * Per-request context shared by all instance methods. Inputs come from the no.user map (keys
     * such as mid, fid, partLevel and fileName), output HTML goes to no.value, and no.con supplies
     * the database connection used for confirmations and the folder listing.
     */
    private nasObject no = null;

    /** Held from reading CONFIGPATH until it is restored, while an export has swapped it. */
    private static final ReentrantLock CONFIGPATH_LOCK = new ReentrantLock();

    public OXWorker(nasObject no) {
        this.no = no;
    }

    /**
     * Reads objectID, HTMLConfirmReason and memberTable from no.user, plus HTMLConfirmComment when
     * present (otherwise the comment is empty), and stores them with the current user. On success
     * no.site switches to the language-prefixed slox_redirect page. A missing required key makes
     * toString throw, and the catch then sets the sloxremerror status instead of the redirect.
     */
    public void storeConfirmation() {
        try {
            nasObjectOperations.getWUSObject(no);

            String objectID = no.user.get("objectID").toString();
            String reason = no.user.get("HTMLConfirmReason").toString();
            String comment = "";
            if (no.user.containsKey("HTMLConfirmComment")) {
                comment = no.user.get("HTMLConfirmComment").toString();
            }

            String member_table = no.user.get("memberTable").toString();
            HTMLConfirmation.storeConfirmation(no.con, member_table, objectID, no.getUser(), reason, comment);

            no.site = no.getLanguage() + "/slox_redirect";

        } catch (Exception e) {
            ComfireLogger.log("ERROR: uid=" + no.getUser() + ": OXWorker/storeConfirmation: Unable to store " +
                              "confirmation status to groupware DB: " + e, 1);
            no.user.put("status", no.getCode("sloxremerror"));
        }
    }

    /**
     * Plain substring test on the string built by getAccessRights, e.g. "addr_r webmail " gives
     * true and "addr_r task_r " gives false.
     */
    public static boolean hasWebmailAccess(String rights) {
        return rights.indexOf("webmail") != -1;
    }

    /**
     * Returns, in select order, the names of the selected rights columns whose value is "y", each
     * followed by one space. A missing login row or any error gives "". Example: addr_r='y',
     * task_r='n', webmail='y' gives "addr_r webmail ". The statement and result set are closed in
     * finally.
     */
    public static synchronized String getAccessRights(Connection con, String user) {
        StringBuffer right = new StringBuffer();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("SELECT addr_r, cont_r, bookm_r, data_r, task_r, doc_r, proj_r, knowl_r, forum_n, pin_r, webmail FROM usr_general_rights WHERE login = ?");
            stmt.setString(1, user);
            rs = stmt.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            if (rs.next()) {
                // Indexes 1 to 11 match the eleven columns in the SELECT, so adding a column means
                // changing this bound too.
                for (int b = 1; b <= 11; b++) {
                    String r = rs.getString(b);
                    // wasNull is checked before equals so that a NULL column is skipped rather
                    // than dereferenced.
                    if (!rs.wasNull() && r.equals("y")) {
                        right.append(rsmd.getColumnName(b) + " ");
                    }
                }
            }
        } catch (Exception e) {
            ComfireLogger.log("ERROR: uid=" + user + ": OXWorker/getAccessRights: Unable to check access rights: ",
                              1);
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException sqle) {
                // ignored
            }
        }
        return right.toString();
    }

    /**
     * Turns the vCard attachment addressed by fid, mid and partLevel into a new groupware contact.
     * Only the first card the parser returns is inserted, and any further cards in the same part
     * are ignored. no.value receives a success or not-a-vCard message followed by two line breaks.
     * On any exception it receives the vcard_export_failed text with the exception message
     * instead.
     */
    public void exportvCardToOX() {
        Folder folder = null;
        DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(no);
        Store imapStore = null;
        // Locked before CONFIGPATH is read, so the saved value is the original and not one swapped
        // in by a concurrent export. The unlock happens only in the finally block.
        CONFIGPATH_LOCK.lock();
        String configpath = ComfireConfig.properties.getProperty("CONFIGPATH");
        try {
            String mailID = no.user.get("mid").toString();
            String folderID = no.user.get("fid").toString();
            int partLevel = Integer.parseInt(no.user.get("partLevel").toString());
            imapStore = wdic.connect();
            folder = imapStore.getFolder(nasObjectOperations.getWFMObject(no).getFullName(folderID));
            folder.open(Folder.READ_ONLY);
            // mid is an IMAP UID, so the folder must be a UIDFolder. A non-numeric mid throws
            // NumberFormatException and ends in the failure message.
            Message msg = ((UIDFolder)folder).getMessageByUID(new Long(mailID));

            // The groupware API need the config path. Specify the correct path now
            if (!ComfireConfig.properties.containsKey("GROUPWARE_CONFIGPATH")) {
                throw new Exception("Config-Parameter GROUPWARE_CONFIGPATH missing. Check the system.properties!");
            }
            // CONFIGPATH is swapped in the shared ComfireConfig.properties while the groupware
            // objects are built and saved; the finally block puts back the value read before the
            // try, so every exit path must pass through it. CONFIGPATH_LOCK keeps a second export
            // from reading the swapped value in the meantime.
            ComfireConfig.properties.put("CONFIGPATH", ComfireConfig.properties.get("GROUPWARE_CONFIGPATH"));

            // Init our factory with the user
            OXObjectFactory oxf = new OXObjectFactory(no);
            OXContact oxcontact = oxf.createOXContact();

            oxcontact.setFolderID(-1);

            // Init Parser and Mapper for vcard to oxobject operations
            VCard2OXObject vcard2oxobject = new VCard2OXObject();

            // Retrieve the vcard
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Writes the part selected by partLevel into memory so the parser can read it as a
            // character stream.
            new MessageDisplay(no).getAttachment(out, msg, partLevel, true, false);
            // put it into input stream
            ByteArrayInputStream bais = new ByteArrayInputStream(out.toByteArray());

            // initalize vcard parser and parse
            VCardParser vcardparser = new VCardParser(new InputStreamReader(bais));
            VCard vcard = null;
            if ((vcard = vcardparser.getNext()) != null) {
                // Save the card to the OXObject and insert to the groupware DB
                vcard2oxobject.putVCard2OXObject(vcard, oxcontact);
                // Folder -1 is set again after mapping, so the inserted contact gets that folder
                // whatever the mapping step assigned.
                oxcontact.setFolderID(-1);
                oxcontact.insert();

                no.value = no.getCode("vcard_export_successful");

            } else {
                // Object seems not to be a vcard!
                no.value = "Object seems not to be a valid vCard!";
            }
            out.close();
            bais.close();
            msg = null;
            no.value += "<br><br>";

        } catch (Exception e) {
            ComfireLogger.log("ERROR: uid=" + no.getUser() +
                              ": OXWorker/exportvCardToOx: Unable to export vCard to groupware: ", 1);
            no.value = no.getCode("vcard_export_failed") + "<br>Details: " + e.getMessage();
            e.printStackTrace();
        } finally {
            try {
                // Restored before unlocking, so the next lock holder reads the original
                // CONFIGPATH. A failure in the closes below is swallowed, but the restore and
                // unlock have already run by then.
                ComfireConfig.properties.put("CONFIGPATH", configpath);
                CONFIGPATH_LOCK.unlock();

                if (folder != null) {
                    // false closes without expunging; the folder was opened read-only.
                    folder.close(false);
                }
                if (imapStore != null) {
                    wdic.close(imapStore);
                }
            } catch (Exception e) {
                // Ignoriere die Fehlermeldungen.
            }
        }
    }

    /**
     * Saves every VEVENT and VTODO child of every calendar object in the iCal attachment as a
     * groupware appointment or task, appending one line per saved entry to no.value. Children of
     * other types are skipped silently. An exception replaces the whole of no.value with the
     * ical_export_failed text, so entries saved before the failure are not listed.
     */
    public void exportiCalToOX() {
        Folder folder = null;
        DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(no);
        Store imapStore = null;
        // Same CONFIGPATH locking and swap as in exportvCardToOX: lock first, read the original
        // value, then restore it and unlock in finally.
        CONFIGPATH_LOCK.lock();
        String configpath = ComfireConfig.properties.getProperty("CONFIGPATH");
        try {
            String mailID = no.user.get("mid").toString();
            String folderID = no.user.get("fid").toString();
            int partLevel = Integer.parseInt(no.user.get("partLevel").toString());
            imapStore = wdic.connect();
            folder = imapStore.getFolder(nasObjectOperations.getWFMObject(no).getFullName(folderID));
            folder.open(Folder.READ_ONLY);
            Message msg = ((UIDFolder)folder).getMessageByUID(new Long(mailID));

            // The groupware API need the config path. Specify the correct path now
            if (!ComfireConfig.properties.containsKey("GROUPWARE_CONFIGPATH")) {
                throw new Exception("Config-Parameter GROUPWARE_CONFIGPATH missing. Check the system.properties!");
            }
            ComfireConfig.properties.put("CONFIGPATH", ComfireConfig.properties.get("GROUPWARE_CONFIGPATH"));

            // Init ical data objects
            ICal ical = new ICal();
            ICal2OXObject ical2ox = new ICal2OXObject();
            // InputStream parser for iCal
            ICalParser icalp = null;
            // Init our factory with the user
            OXObjectFactory oxf = new OXObjectFactory(no);
            OXAppointment oxapp = oxf.createOXAppointment();
            OXTask oxtask = oxf.createOXTask();

            // Retrieve the iCal data
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new MessageDisplay(no).getAttachment(out, msg, partLevel, true, false);
            // put it into input stream
            ByteArrayInputStream bais = new ByteArrayInputStream(out.toByteArray());

            // initalize ical parser
            icalp = new ICalParser(new InputStreamReader(bais));
            // Cleared so the per-entry lines accumulate from empty. When no VEVENT or VTODO is
            // found, the output is just the closing line breaks.
            no.value = "";
            while ((ical = icalp.getNext()) != null) {
                ArrayList al = ical.getChildObjects();
                for (int a = 0; a < al.size(); a++) {
                    ICal icalsub = (ICal)al.get(a);
                    if (icalsub.getType().equals("VEVENT")) {
                        // One OXAppointment is reused for all events, with reset called before
                        // each mapping.
                        oxapp.reset();
                        boolean update = true;
                        ical2ox.putICal2OXObject(icalsub, oxapp);
                        // An object ID of 0 after mapping marks a new appointment, which is saved
                        // with folder -1 and reported as INSERT. A non-zero ID is reported as
                        // UPDATE, e.g. "(APPOINTMENT, UPDATE, 42)".
                        if (oxapp.getObjectID() == 0) {
                            update = false;
                            // New appointment: folder -1 (=unknown)
                            oxapp.setFolderID(-1);
                        }
                        oxapp.save();
                        no.value += no.getCode("ical_export_successful") + " (APPOINTMENT, " + (update ? "UPDATE" : "INSERT") + ", " + oxapp.getObjectID() + ")<BR>";
                    } else if (icalsub.getType().equals("VTODO")) {
                        oxtask.reset();
                        boolean update = true;
                        // Same insert-or-update rule as for events, keyed on the task's object ID
                        // after mapping.
                        ical2ox.putICal2OXObject(icalsub, oxtask);
                        if (oxtask.getObjectID() == 0) {
                            update = false;
                            // New task: folder -1 (=unknown)
                            oxtask.setFolderID(-1);
                        }
                        oxtask.save();
                        no.value += no.getCode("ical_export_successful") + " (TASK, " + (update ? "UPDATE" : "INSERT") + ", " + oxtask.getObjectID() + ")<BR>";
                    }
                }
            }
            out.close();
            bais.close();
            msg = null;
            no.value += "<br><br>";

        } catch (Exception e) {
            ComfireLogger.log("ERROR: uid=" + no.getUser() +
                              ": OXWorker/exportiCalToOx: Unable to export iCal to groupware: ", 1);
            no.value = no.getCode("ical_export_failed") + "<br>Details: " + e.getMessage();
            e.printStackTrace();
        } finally {
            try {
                ComfireConfig.properties.put("CONFIGPATH", configpath);
                CONFIGPATH_LOCK.unlock();

                if (folder != null) {
                    folder.close(false);
                }
                if (imapStore != null) {
                    wdic.close(imapStore);
                }
            } catch (Exception e) {
                // Ignoriere die Fehlermeldungen.
            }
        }

    }

    /**
     * Two-phase page. Without a save key it only renders a folder selector whose submit button is
     * named save. With save present it uploads the attachment and, for a status below 300, reports
     * the chosen folder (Root when folderName is absent). Otherwise the selector is shown again,
     * with the status appended when it is above 300. Any exception, including one from the upload,
     * replaces no.value with the error message.
     */
    public void exportDocumentToOX() {
        try {
            String fileName = no.user.get("fileName").toString();
            no.value = "<b>" + no.getCode("filename") + ":</b> " + escapeHtml(fileName) + "<br><br>";
            int rc = 0;
            // Short-circuit: sendDocumentToOX runs only when save is present, so rc stays 0 on the
            // first visit and no error line is added. Example: 201 gives the saved message, while
            // 403 gives the selector plus "Server reponse: 403".
            if (no.user.containsKey("save") && (rc = sendDocumentToOX(fileName)) < 300) {
                no.value += "<b>" + no.getCode("document_saved") + " '" + (no.user.containsKey("folderName") ? escapeHtml(no.user.get("folderName").toString()) : "Root") + "'." + "</b>";
            } else {
                // Get the folders of this user and create the selection box
                DirectoryFunctions df = new DirectoryFunctions(no.con,
                                        no.getUser(),
                                        Helper.convertGroups(no.getMemberInGroups()),
                                        Log.DEFAULT);
                // The fields we want to select
                HashSet fields = new HashSet();
                fields.add("field01");	// DIRECTORY_ID
                fields.add("intfield01");	// MYFOLDER
                // Create the select box
                StringBuffer folderSelect = new StringBuffer();
                folderSelect.append("<select name=\"folderName\" size=\"1\">");
                // The empty value stands for the root folder. sendDocumentToOX tokenizes "" into
                // no path segments and uploads directly under webdav.documents.
                folderSelect.append("<option value=\"\">Root</option>");
                // Parent id 0 lists the top-level folders; createFolderTree repeats the call with
                // each folder's id to walk deeper.
                List ol = new ArrayList(df.listFolder(0L, fields));
                Collections.sort(ol, new DirectorySorter("name"));
                // The top level starts with one &nbsp; of indent and an empty path, so a top-level
                // folder A gets the option value "A".
                createFolderTree(df, fields, ol, "&nbsp;", "", folderSelect);
                folderSelect.append("</select>");
                no.value += folderSelect.toString() + "&nbsp;&nbsp;&nbsp;<input type=\"submit\" name=\"save\" value=\"" + no.getCode("save") + "\" class=\"button-style-1\">";
                if (rc > 300) {
                    no.value += "<br><br><b>Unable to save file. Server reponse: <i>" + rc + "</i>.</b>";
                }
            }
        } catch (Exception e) {
            no.value = "<b>Unable to save file:</b> " + e.getMessage();
            ComfireLogger.log("ERROR: uid=" + no.getUser() +
                              ": OXWorker/exportDocumentToOX: Unable to export document to groupware: ", 1);
            e.printStackTrace();
        }
    }

    /**
     * Appends folders depth-first, each level sorted by name. The option value is the slash-joined
     * path, e.g. "A/B" for B inside A, and the indent grows by three &nbsp; per level. It only
     * recurses when a folder has children.
     */
    private void createFolderTree(
        DirectoryFunctions df,
        HashSet fields,
        List folders,
        String spacer,
        String path,
        StringBuffer select) throws Exception {

        for (int i = 0; i < folders.size(); i++) {
            Directory dr = (Directory)folders.get(i);
            select.append("<option value=\"" + escapeHtml(path + dr.name) + "\">" + spacer + escapeHtml(dr.name) + "</option>");
            // One listFolder query is made per folder shown, so the number of queries grows with
            // the size of the tree.
            List tmp = new ArrayList(df.listFolder(dr.id, fields));
            Collections.sort(tmp, new DirectorySorter("name"));
            if (tmp.size() != 0) {
                createFolderTree(df, fields, tmp, spacer + "&nbsp;&nbsp;&nbsp;", path + dr.name + "/", select);
            }
        }
    }

    /**
     * Null gives "". Escapes the five markup characters so a value can go in element text or a
     * double- or single-quoted attribute, e.g. a<b&c becomes a&lt;b&amp;c.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Streams the attachment addressed by fid, mid and partLevel to the groupware WebDAV documents
     * servlet with an HTTP PUT and returns the HTTP status code. Exceptions propagate to
     * exportDocumentToOX, and the finally block still disconnects and closes the folder and store.
     */
    private int sendDocumentToOX(String fileName) throws Exception {
        Folder folder = null;
        DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(no);
        Store imapStore = null;
        HttpURLConnection urlc = null;
        try {
            String mailID = no.user.get("mid").toString();
            String folderID = no.user.get("fid").toString();
            String folderName = no.user.containsKey("folderName") ? no.user.get("folderName").toString() : "";
            int partLevel = Integer.parseInt(no.user.get("partLevel").toString());
            imapStore = wdic.connect();
            folder = imapStore.getFolder(nasObjectOperations.getWFMObject(no).getFullName(folderID));
            folder.open(Folder.READ_ONLY);
            Message msg = ((UIDFolder)folder).getMessageByUID(new Long(mailID));

            // Upload via WebDAV PUT with Basic authentication
            String host = (no.user.containsKey("request_scheme") ? no.user.get("request_scheme").toString() : "http") + "://";
            if ((InitWorker.getGroupwareHostname() != null)) {
                host += InitWorker.getGroupwareHostname();
            } else {
                host += "localhost";
            }
            // Convert the folder name
            StringTokenizer st = new StringTokenizer(folderName, "/");
            String folderNameNew = "";
            while (st.hasMoreTokens()) {
                folderNameNew += URLCoder.encode(st.nextToken(), "UTF-8") + "/";
            }
            ComfireLogger.log("DEBUG: OXWorker: Export document to: " + host + "/servlet/webdav.documents/" + folderNameNew + URLCoder.encode(fileName, "UTF-8"), 10);

            URL url = new URL(host + "/servlet/webdav.documents/" + folderNameNew + URLCoder.encode(fileName, "UTF-8"));
            urlc = (HttpURLConnection)url.openConnection();
            // Set the options
            urlc.setRequestMethod("PUT");
            // Basic credentials are the Base64 of "username:password" taken from the user session
            // object.
            String auth = "Basic " + (Base64.getEncoder().encodeToString((nasObjectOperations.getWUSObject(no).getUsername() + ":" + nasObjectOperations.getWUSObject(no).getPassword()).getBytes()));
            urlc.setRequestProperty("Authorization", auth);
            // Set the output stream and get the attachment data
            urlc.setDoOutput(true);
            OutputStream out = urlc.getOutputStream();
            new MessageDisplay(no).getAttachment(out, msg, partLevel, true, false);
            out.close();
            // Reading the response message completes the request, and the logged and returned
            // status code comes from that same response.
            urlc.getResponseMessage();

            ComfireLogger.log("DEBUG: OXWorker: EXPORT: file='" + fileName + "', response=" + urlc.getResponseCode() + " " + urlc.getResponseMessage(),10);
            msg = null;
            return urlc.getResponseCode();

        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (urlc != null) {
                    urlc.disconnect();
                }
                if (folder != null) {
                    folder.close(false);
                }
                if (imapStore != null) {
                    wdic.close(imapStore);
                }
            } catch (Exception e) {
                // Ignoriere die Fehlermeldungen.
            }
        }
    }
}
