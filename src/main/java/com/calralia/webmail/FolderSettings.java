/*
 * Builds the webmail folder tree and folder lists from the IMAP server, and applies folder create,
 * rename, delete and subscription changes. loadFolder connects and creates any missing special
 * folders. It then lists the subscribed folders and has dumpFolder and loadFolderList build two
 * things together: a tree of WebmailFolderNode objects and a flat Vector of maps with id, name,
 * full_name and insert. Both are kept in a WebmailFolderManagement stored under "wfm" in
 * no.global. The genFolderList variants and displayFolder read that stored result, so they depend
 * on an earlier loadFolder. changeFolder and subscribeFolders change the server, then call
 * loadFolder to rebuild. The fields no and num are shared: loadFolder sets no, which the helpers
 * read, and dumpFolder advances num for page anchors.
 */
package com.calralia.webmail;

import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.webmail.data.WebmailUserSettings;
import com.calralia.webmail.folder.WebmailFolderManagement;
import com.calralia.webmail.folder.WebmailFolderNode;
import com.calralia.webmail.folder.WebmailFolderUtilities;
import com.calralia.webmail.folder.WebmailOpenFolderObject;
import com.calralia.webmail.imap.DefaultIMAPConnection;
import com.calralia.webmail.utils.WebmailTools;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.Rights;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.MessagingException;
import javax.mail.Store;

public class FolderSettings {

    /**
     * Count of folder entries made by dumpFolder on this instance. It is only ever incremented, so
     * it keeps growing across repeated loadFolder calls. It names each entry's anchor "fa"+num,
     * and links scroll to "fa"+(num-10).
     */
    private int num = 0;
    /**
     * Request object saved by loadFolder. dumpFolder, loadFolderList, getLink, checkDefaultFolder
     * and removeUnwantedFolder read it, so they need loadFolder (or a field set by it) to have run
     * first on this instance.
     */
    private nasObject no = null;

    /**
     * Writes one option per entry of the flat list held in the session's "wfm". The value
     * attribute is the HTML-escaped full name, and the label is the same text with INBOX replaced
     * by the rootmailboxname code. If no "wfm" is stored, the output stays empty.
     */
    public void genFolderList(nasObject no) {
        // Output is rebuilt from scratch, so any template text held in no.value is dropped.
        no.value = "";
        WebmailFolderManagement wfm = new WebmailFolderManagement();

        if (no.global.containsKey("wfm")) {
            wfm = (WebmailFolderManagement) no.global.get("wfm");
            Vector folderList = wfm.getFolderList();
            for (int fl = 0; fl < folderList.size(); fl++) {
                HashMap tmp = (HashMap) folderList.elementAt(fl);
                // full_name is always filled by dumpFolder or loadFolderList, so the toString call
                // relies on every list entry having come from them.
                String fullname = tmp.get("full_name").toString();
                no.value += "<option value=\"" + escapeHtml(fullname) + "\">" + WebmailTools.replaceString(escapeHtml(fullname), "INBOX", no.getCode("rootmailboxname")) + "</option>\n";
            }
        }
    }
    /* folder option list; folders without insert right are shown disabled */
    public void genFolderList(nasObject no, boolean isSubscribed) {
        no.value = "";
        WebmailFolderManagement wfm = new WebmailFolderManagement();

        if (no.global.containsKey("wfm")) {
            wfm = (WebmailFolderManagement) no.global.get("wfm");
            Vector folderList = wfm.getFolderList();
            for (int fl = 0; fl < folderList.size(); fl++) {
                HashMap tmp = (HashMap) folderList.elementAt(fl);
                String fullname = tmp.get("full_name").toString();
                // insert is stored as the string form of a boolean, so it is compared with "true"
                // rather than cast.
                if (tmp.get("insert").equals("true")) {
                    no.value += "<option value=\"" + escapeHtml(fullname) + "\">" + WebmailTools.replaceString(escapeHtml(fullname), "INBOX", no.getCode("rootmailboxname")) + "</option>\n";
                } else {
                    no.value += "<option value=\"" + escapeHtml(fullname) + "\" style=\"color:#b3b3b3\" disabled>" + WebmailTools.replaceString(escapeHtml(fullname), "INBOX", no.getCode("rootmailboxname")) + "</option>\n";
                }

            }
        }
    }

    /* folder option list with the configured folder of the given type marked as selected */
    public void genFolderList(nasObject no, String ftype) {
        no.value = "";
        WebmailFolderManagement wfm = new WebmailFolderManagement();

        // Settings are read outside the wfm check, but they are only used when a folder name
        // matches the requested type.
        WebmailUserSettings wus = (WebmailUserSettings) no.global.get("wus");
        if (no.global.containsKey("wfm")) {
            wfm = (WebmailFolderManagement) no.global.get("wfm");
            Vector folderList = wfm.getFolderList();
            for (int fl = 0; fl < folderList.size(); fl++) {
                HashMap tmp = (HashMap) folderList.elementAt(fl);
                String fullname = tmp.get("full_name").toString();
                String insert = "";
                // Only "true" and "false" are ever stored, so this test is the opposite of the one
                // in the variant above.
                if (tmp.get("insert").equals("false")) {
                    insert = " style=\"color:#b3b3b3\" disabled";
                }

                // Escaped once and reused for both the value attribute and the label.
                String value = escapeHtml(fullname);
                // ftype picks which configured folder is marked selected: SENT, TRASH, DRAFTS or
                // SPAM. The match is an exact string comparison of the raw server full name with
                // the setting. Any other ftype marks nothing as selected.
                if (ftype.equals("SENT") && fullname.equals(wus.getSentFolder()))
                    no.value += "<option value=\"" + value + "\" selected" + insert + ">" + WebmailTools.replaceString(value, "INBOX", no.getCode("rootmailboxname")) + "</option>\n";
                else if (ftype.equals("TRASH") && fullname.equals(wus.getTrashFolder()))
                    no.value += "<option value=\"" + value + "\" selected" + insert + ">" + WebmailTools.replaceString(value, "INBOX", no.getCode("rootmailboxname")) + "</option>\n";
                else if (ftype.equals("DRAFTS") && fullname.equals(wus.getDraftsFolder()))
                    no.value += "<option value=\"" + value + "\" selected" + insert + ">" + WebmailTools.replaceString(value, "INBOX", no.getCode("rootmailboxname")) + "</option>\n";
	        	else if (ftype.equals("SPAM") && fullname.equals(wus.getSpamFolder()))
	                    no.value += "<option value=\"" + value + "\" selected" + insert + ">" + WebmailTools.replaceString(value, "INBOX", no.getCode("rootmailboxname")) + "</option>\n";
                else
                    no.value += "<option value=\"" + value + "\"" + insert + ">" + WebmailTools.replaceString(value, "INBOX", no.getCode("rootmailboxname")) + "</option>\n";
            }
        }
    }

    /**
     * Rebuilds the folder tree for the current user. It connects, handles first-login setup,
     * creates any missing special folders, and lists the subscribed folders. It reads the INBOX
     * quota and updates open/closed state from the request. dumpFolder then fills a new
     * WebmailFolderManagement, which replaces "wfm" in the session. Each failure sets an error
     * entry in no.global, and most also send the user to the "noAuth" site.
     */
    public void loadFolder(nasObject no) {
        // Must come first: the helpers called below read the request through this field.
        this.no = no;
        DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(no);
        Store imapStore = null;

        try {
            // Without user settings nothing can be loaded, so control goes to the noAuth branch at
            // the end.
            if (nasObjectOperations.getWUSObject(no) != null) {

            	long start = System.currentTimeMillis();

                WebmailUserSettings wus = nasObjectOperations.getWUSObject(no);
                imapStore = wdic.connect();

                // setFirstLoginParams returning true means setup failed. The error site and
                // message are set, but loading still goes on. The first-login flag is cleared only
                // on success, so a failed setup is tried again next time.
                if (wus.firstLogin()) {
                    UserSettings us = new UserSettings();

                    if (us.setFirstLoginParams(no, wus)) {
                        no.site = "error";
                        no.global.put("msg", no.getCode("a0013"));
                    } else
                    	wus.setFirstLogin(false);
                }

                // Create default folder
                checkDefaultFolder(imapStore, wus );


                Folder folder = imapStore.getDefaultFolder();
                Folder[] fimap = null;
                // With no configured default folder, every subscribed top-level folder is listed.
                // Otherwise the configured name is used as the listSubscribed pattern, which
                // limits the top level to matching folders.
                if (wus.getDefaultFolder() == null || wus.getDefaultFolder().trim().length() == 0)
                    fimap = folder.listSubscribed();
                else
                    fimap = folder.listSubscribed(wus.getDefaultFolder().trim());

                // Reads only the first resource of the first quota root of INBOX. Any error is
                // swallowed, such as a server without quota support or empty arrays, and the
                // stored quota values are left as they were.
                try {
                    IMAPFolder fa = (IMAPFolder)imapStore.getFolder("INBOX");
                    wus.setQuotaLimit(fa.getQuota()[0].resources[0].limit);
                    wus.setQuotaUsage(fa.getQuota()[0].resources[0].usage);

                    if (fa.isOpen())
                        fa.close(false);
                    fa = null;
                } catch (Exception ex) {
                }

                WebmailOpenFolderObject wofo = null;

                // The open-state object is reused from the session, so expanded folders stay
                // expanded across requests.
                if (nasObjectOperations.getWOFOObject(no) != null) {
                    wofo = nasObjectOperations.getWOFOObject(no);
                }else {
                    wofo = new WebmailOpenFolderObject();
                    no.global.put("wofo", wofo);
                }


                // The oFolder request parameter holds a node id and toggles that node between open
                // and closed.
                if (no.user.containsKey("oFolder")) {
                    if (wofo.isOpen(no.user.get("oFolder").toString())) {
                        wofo.setClose(no.user.get("oFolder").toString());
                    }else {
                        wofo.setOpen(no.user.get("oFolder").toString());
                    }
                }

                // With no selected folder, id "1" is chosen, which is the first top-level node
                // under the id scheme. The firstFolderState flag opens that node once and is then
                // removed, so later loads do not force it open again.
                if (nasObjectOperations.getFid(no) == null) {
                    no.global.put("fid", "1");
                    if (no.global.containsKey("firstFolderState")) {
                        wofo.setOpen("1");
                        no.global.remove("firstFolderState");
                    }
                }

                // dumpFolder compares each node id with this value to mark the selected folder.
                wofo.setSelectedFolder(nasObjectOperations.getFid(no));
                WebmailFolderNode root = null;
                // A new manager gives an empty flat list, which dumpFolder's duplicate check
                // (containsFolder) relies on.
                WebmailFolderManagement wfm = new WebmailFolderManagement();
                wfm.setRootText("<b>" + wus.getDefaultMail() + "</b>");
                wfm.setSorted(false);
                wfm.setImagePath(nasObject.imgDir + "/");
                wfm.setRootImage("instart.png");
                wfm.setEmptyImage("emptya.png");
                wfm.setLineImage("line.png");
                wfm.setTDAttributes("align=\"left\" valign=\"middle\" nowrap");
                // Children are made with cloneWithImages from their parent, so these images must
                // be set on the root before dumpFolder runs.
                root = new WebmailFolderNode();

                    root.setFolder(true);
                    root.setMiddleFolderImageClosed("arrow_close.png");
                    root.setMiddleFolderImageOpen("arrow_open.png");
                    root.setMiddleEntryImage("arrow.png");
                    root.setEndFolderImageClosed("arrow_close_end.png");
                    root.setEndFolderImageOpen("arrow_open_end.png");
                    root.setEndEntryImage("corner.png");
                    wfm.setRoot(root);
                    // An empty lid marks the top level. Top-level ids are "1", "2", ... and deeper
                    // ones are prefixed, like "2-1".
                    dumpFolder(wfm.getFolderList(), wofo, wus, fimap, root, "");

                // genFolderList and displayFolder read the tree and flat list from this session
                // entry.
                no.global.put("wfm", wfm);

                if (folder.isOpen())
                    folder.close(false);
                folder = null;
                // Drops any oFolder_ markers that dumpFolder and loadFolderList did not use on
                // this pass.
                removeUnwantedFolder(wfm);
                // Elapsed time is logged in seconds: 1530 ms becomes 1.53.
                ComfireLogger.log("DEBUG: FOLDER LIST: uid=" + no.getUser() + ", time=" + (System.currentTimeMillis() - start) / 1000.0 + " sec.", 10);

            } else {
                no.site = "noAuth";
                InitWorker.log("WebmailException", "FolderSettings/loadFolder", "No WebmailUserObject found. Please login again!", no.getUser());
            }
        } catch (IndexOutOfBoundsException ioobe) {
            // Each branch below records a message under its own key and logs it with the user id.
            no.site = "noAuth";
            no.global.put("error", "IndexOutOfBoundsException in FolderSettings/loadFolder<br>Unable to load imap folders.<br>Details: " + ioobe);
            InitWorker.log("IndexOutOfBoundsException", "FolderSettings/loadFolder", "Unable to load imap folders.\nDetails: " + ioobe, no.getUser());
        } catch (AuthenticationFailedException afe) {
            no.site = "noAuth";
            no.global.put("AuthentificationFailedException", "FolderSettings/loadFolder<br>Unable to authentificate user at the imap server.<br>Please check username and/or password.<br><br>Details: " + afe);
            InitWorker.log("AuthentificationFailedException", "FolderSettings/loadFolder", "Unable to authentificate user at the imap server.\nPlease check username and/or password.\nDetails: " + afe, no.getUser());
        } catch (MessagingException jnce) {
            no.site = "noAuth";
            // A refused connection is told apart only by the text of the exception message.
            if (jnce.getMessage().toLowerCase().indexOf("java.net.connectexception") != -1) {
                no.global.put("error", "ConnectException in FolderSettings/loadFolder<br>Unable to connect to the imap server.<br>Please check that the imap daemon is running.<br><br>Details: " + jnce);
                InitWorker.log("ConnectException", "FolderSettings/loadFolder", "Unable to connect to the imap server.\nPlease check that the imap daemon is running.\nDetails: " + jnce, no.getUser());
            } else {
                no.global.put("error", "MessagingException in FolderSettings/loadFolder<br>Unable to connect to the imap server.<br><br>Details: " + jnce);
                InitWorker.log("MessagingException", "FolderSettings/loadFolder", jnce + "", no.getUser());
            }
        }
        catch (Exception e) {
            // Unlike the branches above, this one leaves no.site unchanged.
            no.global.put("error", "<br>Exception in FolderSettings/loadFolder<br>An unknown error has occurred! Please check error message below.<br><br>Details: " + e);
            InitWorker.log("Exception", "FolderSettings/loadFolder", "Unable to get folder list.", no.getUser(), e);
        } finally {
            // The store opened above is closed on every path, and errors during close are ignored.
            try {
                if (imapStore != null)
                	wdic.close(imapStore);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Walks the given folders recursively, adding a tree node and a flat-list map for each
     * existing folder not already listed. Node ids follow lid: the third child of node "2" gets
     * "2-3". Open nodes with subscribed children recurse here. Closed nodes with subscribed
     * children only have their descendants added to the flat list, through loadFolderList. Nodes
     * without subscribed children become leaves with no link.
     */
    public void dumpFolder(Vector folderList, WebmailOpenFolderObject wofo, WebmailUserSettings wus, Folder[] fimap, WebmailFolderNode node, String lid) throws Exception {
        for (int b = 0; b < fimap.length; b++) {
            Folder tmpFolder = fimap[b];
            // Counted before the exists check; used at the end to choose between recursion, leaf,
            // or flat-list-only handling.
            int noSubFolders = tmpFolder.listSubscribed().length;
            // Full names already in the shared flat list are skipped. This avoids duplicates when
            // the same folder is reached twice.
            if (tmpFolder.exists() && !containsFolder(tmpFolder.getFullName(), folderList)) {
                // Incremented before the entry is built, so the first folder gets anchor fa1.
                num++;
                boolean read = false;
                boolean insert = false;
                boolean isUserFolder = false;

                // Only message-holding folders start as readable and insertable; the rights check
                // below can only lower these flags.
                if (tmpFolder.exists() && (tmpFolder.getType() & Folder.HOLDS_MESSAGES) != 0) {
                    read = true;
                    insert = read;
                }
                try {
                    IMAPFolder fa = (IMAPFolder)tmpFolder;

                    Rights rights = fa.myRights();

                    // A missing READ right hides the folder only if it is also unsubscribed.
                    if (!rights.contains(Rights.Right.READ) && !tmpFolder.isSubscribed())
                        read = false;

                    if (!rights.contains(Rights.Right.INSERT))
                        insert = false;
                    fa = null;
                } catch (MessagingException mex) {
                    // Walks the chained next-exceptions. A FolderNotFoundException, or a "mailbox
                    // does not exist" message, anywhere in the chain clears both flags. Other
                    // errors keep the flags as they were.
                    Exception ex = mex;
                    do {
                        if (ex instanceof FolderNotFoundException) {
                            read = false;
                            insert = false;
                        } else if (ex.getMessage().toLowerCase().indexOf("mailbox does not exist") != -1) {
                            read = false;
                            insert = false;
                        }

                        if (ex instanceof MessagingException)
                            ex = ((MessagingException) ex).getNextException();
                        else
                            ex = null;
                    } while (ex != null);
                }

                // The new node copies its parent's images, and is attached below before its fields
                // are set.
                WebmailFolderNode tmpWFN = node.cloneWithImages();

                tmpWFN.setID(lid + "" + (b + 1));

                tmpWFN.setSortText(tmpFolder.getName());

                node.addSubFolder(tmpWFN);

                tmpWFN.setFolder(true);

                try {
                    // If the counts cannot be read, the folder is marked so that the
                    // "(total/unread)" suffix is left out below.
                    tmpWFN.setUnreadMessageCount(tmpFolder.getUnreadMessageCount());
                    tmpWFN.setMessageCount(tmpFolder.getMessageCount());
                } catch (MessagingException me) {
                    isUserFolder = true;
                }

                // Only a folder named exactly INBOX shows the localized root name.
                tmpWFN.setName(tmpFolder.getName().equals("INBOX")?no.getCode("rootmailboxname"):tmpFolder.getName());
                tmpWFN.setFullName(tmpFolder.getFullName());

                // Flat-list entry read by genFolderList. insert is kept as "true" or "false".
                HashMap tmp = new HashMap();
                tmp.put("id", tmpWFN.getID());
                tmp.put("name", tmpWFN.getName());
                tmp.put("full_name", tmpWFN.getFullName());
                tmp.put("insert", "" + insert);
                folderList.add(tmp);

                // A session marker oFolder_<full name> opens this node by its new id once. The
                // marker is then removed, and any leftovers are cleared by removeUnwantedFolder.
                if (no.global.containsKey("oFolder_" + tmpWFN.getFullName())) {
                    wofo.setOpen(tmpWFN.getID());
                    no.global.remove("oFolder_" + tmpWFN.getFullName());
                }


                // Entry HTML layout: a link around the icon, a second link around the name, then
                // the counts and the anchor. Unreadable folders get no links.
                StringBuffer entry = new StringBuffer();

                // getLink leaves the anchor tag open; it is closed after the icon, and the second
                // one is closed after the name.
                if (read) {
                    getLink(entry,tmpWFN,num);
                }
                entry.append("<img src=\"");
                // Icon order: INBOX, then sent, trash, drafts and spam by exact full name, then
                // open or closed folder.
                if (tmpFolder.getFullName().equals("INBOX")) {
                    entry.append(nasObject.imgDir + "/email_inbox.png");
                }  else if (wus.getSentFolder() != null && wus.getSentFolder().equals(tmpWFN.getFullName())) {
                    entry.append(nasObject.imgDir + "/email_sentmail.png");
                } else if (wus.getTrashFolder() != null && wus.getTrashFolder().equals(tmpWFN.getFullName())) {
                    entry.append(nasObject.imgDir + "/email_trash.png");
                } else if (wus.getDraftsFolder() != null && wus.getDraftsFolder().equals(tmpWFN.getFullName())) {
                    entry.append(nasObject.imgDir + "/email_drafts.png");
                } else if (wus.getSpamFolder() != null && wus.getSpamFolder().equals(tmpWFN.getFullName())) {
                    entry.append(nasObject.imgDir + "/email_spam.png");
                } else if (wofo.isOpen(tmpWFN.getID())) {
                    entry.append(nasObject.imgDir + "/email_folder_opened.png");
                } else {
                    entry.append(nasObject.imgDir + "/email_folder.png");
                }
                entry.append("\" border=\"0\" align=\"absmiddle\">");                
               
                if (read) {
                    entry.append("</a>");
                    getLink(entry,tmpWFN,num);
                }

                // The localized INBOX name is inserted as is; every other name is HTML-escaped.
                String displayName = tmpFolder.getName().equals("INBOX") ? tmpWFN.getName() : escapeHtml(tmpWFN.getName());
                // Class choice: selected wins, then unreadable, then a root and/or unread class. A
                // top-level folder with unread mail gets "text-folder-root-unreadmsg". A nested
                // one gets "text-folder-unreadmsg". A top-level one without unread mail gets
                // "text-folder-root". Nested folders with no unread mail get no span.
                if (wofo.getSelectedFolder().equals(tmpWFN.getID())) {
                    entry.append(" <span class=\"text-folder-selected\">" + displayName + "</span>");
                } else if (!read) {
                    entry.append(" <span class=\"text-folder-unselectable\">" + displayName + "</span>");
                } else if (lid.length() == 0 || tmpWFN.getUnreadMessageCount() > 0) {
                    entry.append(" <span class=\"text-folder-");
                    if (lid.length() == 0) {
                        entry.append("root");
                    }
                    if (tmpWFN.getUnreadMessageCount() > 0) {
                        if (lid.length() == 0) {
                            entry.append("-");
                        }
                        entry.append("unreadmsg");
                    }
                    entry.append("\">" + displayName + "</span>");
                } else {                
                	entry.append(" " + displayName);
                }

                if (read) {                
                	entry.append("</a>");
                }
                
                if (!isUserFolder) {
                	// Suffix is "(total/unread)", e.g. "(12/3)", followed by the anchor that links
                	// scroll to.
                	entry.append(" (" + tmpWFN.getMessageCount() + "/" + tmpWFN.getUnreadMessageCount() + ")<a name=\"fa" + num + "\"/>");
                }
                tmpWFN.setEntryText(entry.toString());

                // Clicking toggles the node through the oFolder parameter. The timestamp makes
                // each URL unique, and #fa(num-10) scrolls the frame so the folder sits about ten
                // entries below the top.
                tmpWFN.setHREF(no.getUrl() + "&SITE=left_top&cmd=RELOAD&oFolder=" + tmpWFN.getID() + "&nlf=" + System.currentTimeMillis() +  "#fa" + (num-10));

                // Recursion passes only subscribed children; the closed branch below passes all
                // children, and loadFolderList filters them by subscription itself.
                if (wofo.isOpen(tmpWFN.getID()) && (noSubFolders != 0))
                	dumpFolder(folderList, wofo, wus, tmpFolder.listSubscribed(), tmpWFN, lid + (b + 1) + "-");
                else if (noSubFolders == 0) {
                	tmpWFN.setHREF(null);
                	tmpWFN.setFolder(false);
                }
                else
                	loadFolderList(wofo, folderList, tmpFolder.list(), lid + (b + 1) + "-");
            }
        }
    }

    /**
     * Adds flat-list entries, with no tree nodes, for subscribed folders under a closed node, so
     * option lists still include them. Ids follow the same lid scheme as dumpFolder. It recurses
     * only into folders that have subscribed children, passing all of their children.
     */
    public void loadFolderList(WebmailOpenFolderObject wofo, Vector folderList, Folder[] fimap, String lid) throws Exception {

        for (int b = 0; b < fimap.length; b++) {
            Folder tmpFolder = fimap[b];


            if (tmpFolder.isSubscribed()) {

                // Starts as insertable. Any rights error is ignored and leaves it true, unlike
                // dumpFolder.
                boolean insert = true;


                try {
                    IMAPFolder fa = (IMAPFolder)tmpFolder;

                    Rights rights = fa.myRights();

                    if (!rights.contains(Rights.Right.INSERT))
                        insert = false;

                } catch (Exception me) {
                }

                // A folder that cannot hold messages is never a target for inserting.
                if ((tmpFolder.getType() & Folder.HOLDS_MESSAGES) == 0) {
                    insert = false;
                }

                HashMap tmp = new HashMap();
                tmp.put("id", lid + "" + (b + 1));
                tmp.put("name", tmpFolder.getName());
                tmp.put("full_name", tmpFolder.getFullName());
                tmp.put("insert", "" + insert);
                folderList.add(tmp);


                // Same one-time oFolder_ marker handling as in dumpFolder, so a hidden folder can
                // be marked open for the next render.
                if (no.global.containsKey("oFolder_" + tmp.get("full_name").toString())) {
                    wofo.setOpen(tmp.get("id").toString());
                    no.global.remove("oFolder_" + tmp.get("full_name").toString());
                }

                if (tmpFolder.listSubscribed().length != 0) {
                        loadFolderList(wofo, folderList, tmpFolder.list(), lid + (b + 1) + "-");
                }
            }
        }
    }

    /**
     * Escapes the five HTML-special characters and returns null for null. For example, a<b&"c"
     * becomes a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return s;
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
     * Linear scan of the flat list by full name. Any exception, such as an entry without
     * full_name, gives false.
     */
    private boolean containsFolder(String sc, Vector folderList) {
        try {
            for (int c = 0; c < folderList.size(); c++)
                if (((HashMap) folderList.get(c)).get("full_name").toString().equals(sc))
                    return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same scan as containsFolder, but returns the entry's id, or null when there is no match or
     * an error occurs.
     */
    private String getFolderId(String sc, Vector folderList) {
        try {
            for (int c = 0; c < folderList.size(); c++)
                if (((HashMap) folderList.get(c)).get("full_name").toString().equals(sc))
                    return ((HashMap) folderList.get(c)).get("id").toString();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    // Remove the leftover "oFolder_" markers from the session
    private void removeUnwantedFolder(WebmailFolderManagement wfm) {
        try {
            // Uses the field no, so it needs loadFolder to have set it. Any error while removing
            // keys during enumeration is swallowed.
            Enumeration e = no.global.keys();
            while (e.hasMoreElements()) {
                String key = e.nextElement().toString();
                if (key.startsWith("oFolder_")) {
                    no.global.remove(key);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Appends an opening anchor whose javascript reloadFrames call gets two URLs. The first
     * reloads the left_top frame with the folder selected and scrolled to fa(num-10). The second
     * reloads the top frame with search, position and count reset for that folder. The caller must
     * close the tag with </a>.
     */
    private void getLink(StringBuffer data,WebmailFolderNode folder,int num) {
        data.append("<a href=\"javascript:reloadFrames('");
        data.append(no.getUrl());
        data.append("&SITE=left_top&cmd=RELOAD&SPO_fid=");
        data.append(folder.getID());
        data.append("#fa");
        data.append(num-10);
        data.append("','");
        data.append(no.getUrl());
        data.append("&SITE=top&SPO_search=+&SPO_curPos=-1&SPO_mCount=0&SPO_fid=");
        data.append(folder.getID());
        data.append("','null');\">");
    }

    /**
     * Writes the tree stored by loadFolder straight to the output stream. no.value is cleared so
     * no template text is written as well.
     */
    public void displayFolder(nasObject no) {
        no.value = "";
        nasObjectOperations.getWFMObject(no).writeFolder(no.out);
    }

	/**
	 * Creates sent, trash, drafts and spam when they are missing and folderAutoCreate is on, and
	 * subscribes each one it creates. Each folder has its own try block, so one failure does not
	 * skip the rest. It reads the field no, which loadFolder sets before calling.
	 */
	public void checkDefaultFolder(Store imapStore, WebmailUserSettings wus ) {
        String folder_delimeter = ".";
		// get folder delimeter
        try {
        	// The delimiter is cached in the session. The first time, it comes from INBOX's
        	// separator and INBOX is also subscribed. If reading it fails, "." is kept.
        	if ( no.global.containsKey("folder_delimeter"))
        		folder_delimeter = (String)no.global.get("folder_delimeter");
            else {
                Folder folder = imapStore.getFolder("INBOX");
                folder_delimeter = String.valueOf(folder.getSeparator());
                no.global.put("folder_delimeter", folder_delimeter );
                try {
                	folder.setSubscribed(true);
                } catch (MessagingException me) {
                }
            }
        } catch (Exception e) {
        }

        // check Sent folder
        try {
            // Configured names are rewritten to the server delimiter before lookup.
            Folder sent = imapStore.getFolder(mergeFolderDelimeter(wus.getSentFolder(), folder_delimeter));
            if (!sent.exists() && InitWorker.conf.folderAutoCreate) {
                // create runs while the log message is built, and its boolean result is what gets
                // logged, so the call cannot be removed together with the logging.
                ComfireLogger.log("DEBUG: FOLDER : Create default folder " + sent.getFullName() + "=" +
                sent.create(Folder.HOLDS_MESSAGES), 10);
                sent.setSubscribed(true);
            }
        } catch (MessagingException me) {
        }

        // check Trash folder
        try {

            Folder trash = imapStore.getFolder(mergeFolderDelimeter(wus.getTrashFolder(), folder_delimeter));
            if (!trash.exists() && InitWorker.conf.folderAutoCreate) {
                ComfireLogger.log("DEBUG: FOLDER : Create default folder " + trash.getFullName() + "=" +
                trash.create(Folder.HOLDS_MESSAGES), 10);
                trash.setSubscribed(true);
            }
        } catch (MessagingException me) {
        }

        // check Drafts folder
        try {
            Folder drafts = imapStore.getFolder(mergeFolderDelimeter(wus.getDraftsFolder(), folder_delimeter));
            if (!drafts.exists() && InitWorker.conf.folderAutoCreate) {
                ComfireLogger.log("DEBUG: FOLDER : Create default folder " + drafts.getFullName() + "=" +
                drafts.create(Folder.HOLDS_MESSAGES), 10);
                drafts.setSubscribed(true);
            }
        } catch (MessagingException me) {
        }

        // check Spam folder
        try {
            Folder spam = imapStore.getFolder(mergeFolderDelimeter(wus.getSpamFolder(), folder_delimeter));
            if (!spam.exists() && InitWorker.conf.folderAutoCreate) {
                ComfireLogger.log("DEBUG: FOLDER : Create default folder " + spam.getFullName() + "=" +
                spam.create(Folder.HOLDS_MESSAGES), 10);
                spam.setSubscribed(true);
            }
        } catch (MessagingException me) {
        }
    }
    /** Replaces "." and "/" in the folder name with the server's folder delimeter
     */
    private String mergeFolderDelimeter(String folder, String delimeter) {
        // With delimiter "/", "INBOX.Sent" becomes "INBOX/Sent". With ".", "INBOX/Sent" becomes
        // "INBOX.Sent".
        folder = WebmailTools.replaceString(folder, ".", delimeter);
        folder = WebmailTools.replaceString(folder, "/", delimeter);
        return folder;
    }

    /**
     * Carries out one of CREATE, RENAME or DELETE from the request on the folder in
     * folder_selection. folder_name is required unless DELETE is present, and folder_selection is
     * always required. If either is missing, only an error entry is set and no connection is made.
     * On success the tree is rebuilt with loadFolder.
     */
    public void changeFolder(nasObject no)	{
        DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(no);
        Store imapStore = null;

        try {
            String folderName = "";

            if (!no.user.containsKey("DELETE")) {
                if (no.user.containsKey("folder_name")) {
                    folderName = (String) no.user.get("folder_name");
                    no.user.put("folder_name", folderName);
                } else {
                    no.global.put("error", "No folder name given!");
                    return;
                }
            }

            String nodeFolder = "";

            if (no.user.containsKey("folder_selection")) {
                nodeFolder = (String)no.user.get("folder_selection");
            } else {
                no.global.put("error","Please choose the source folder!");
                return;
            }

            WebmailUserSettings wus = nasObjectOperations.getWUSObject(no);
            imapStore = wdic.connect();

            boolean altnamespace = false;

			// An empty personal namespace name means folders live beside INBOX rather than inside
			// it. Creating "under INBOX" then makes a top-level folder.
			Folder pn[] = imapStore.getPersonalNamespaces();
			if ( pn.length != 0) {
				if (pn[0].getFullName().trim().length() == 0)
					altnamespace = true;
			}
			ComfireLogger.log("DEBUG: FOLDER: changeFolder: altnamespace="+altnamespace+", "+(pn.length != 0 ? pn[0].getFullName() : ""),10);

            // The delimiter is taken from the selected folder, with "." if it cannot be read.
            Folder folder = imapStore.getFolder(nodeFolder);
            String delimeter = ".";
            try {
                delimeter = String.valueOf(folder.getSeparator());
            } catch (Exception e) {
            }

            boolean success = false;
            Folder nFolder = null;
            if (no.user.containsKey("CREATE")) {
            	if ( altnamespace && nodeFolder.equals("INBOX")) {
            		nFolder = imapStore.getFolder(folderName);
            	} else {
            		// Example: parent "INBOX", delimiter "." and name "Work" give "INBOX.Work".
            		nFolder = imapStore.getFolder(nodeFolder + delimeter + folderName);
            	}
                success = nFolder.create(Folder.HOLDS_MESSAGES);
                ComfireLogger.log("DEBUG: FOLDER: Create new folder: "+nodeFolder + delimeter + folderName+", "+success,10);
            } else if (no.user.containsKey("RENAME")) {
            	// With "/" and a parent at the root, the name is used alone, so the new path does
            	// not start with "/".
            	if (delimeter.equals("/") && folder.getParent().getFullName().length() == 0) {
            		nFolder = imapStore.getFolder(folderName);
            	} else {
            		nFolder = imapStore.getFolder(folder.getParent().getFullName() + delimeter + folderName);
            	}
                // INBOX is never renamed, and an existing target blocks the rename. Subscription
                // moves with the folder: the old name is unsubscribed, and the new one and all its
                // descendants ("*") are subscribed.
                if (!folder.getFullName().equals("INBOX") && !nFolder.exists()) {
                    folder.setSubscribed(false);
                    success = folder.renameTo(nFolder);
                    nFolder.setSubscribed(true);

                    Folder[] tmpsf = nFolder.list("*");
                    for (int sfa = 0; sfa < tmpsf.length; sfa++)
                        tmpsf[sfa].setSubscribed(true);
                }
            } else if (no.user.containsKey("DELETE")) {
                // Only message-holding folders are unsubscribed first; delete(true) removes the
                // folder together with its subfolders.
                if (folder.exists() && ((folder.getType() & Folder.HOLDS_MESSAGES) != 0))
                    folder.setSubscribed(false);
                success = folder.delete(true);
            }

            if (success) {
                if (!no.user.containsKey("DELETE"))
                    nFolder.setSubscribed(true);

                // The message shows parent, delimiter and name even for RENAME and DELETE, where
                // folderName may be empty.
                String fmsg = "Folder \"" + escapeHtml(nodeFolder + delimeter + folderName) + "\" successfully ";
                if (no.user.containsKey("CREATE"))
					fmsg += "created.";
                else if (no.user.containsKey("RENAME"))
                    fmsg += "renamed.";
                else
                    fmsg += "deleted.";
                no.global.put("success", fmsg);
                loadFolder(no);
                // folder_name is removed only after success.
                no.user.remove("folder_name");
            } else {
                no.global.put("error", "Unable to create/rename/delete folder.<br>Maybe folder not accessable or you don't have the permission to access this folder.");
            }
        } catch (Exception e) {
            no.global.put("error", "Unable to create/rename/delete folder : " + escapeHtml(e.toString()));
            ComfireLogger.log("!ERROR! User " + no.getUser() + ": FolderSettings/changeFolder: " + "Unable to create/rename/delete folder: " + e, 1);
            e.printStackTrace();
        } finally {
            try {
                if (imapStore != null)
					wdic.close(imapStore);
            } catch (MessagingException me) {

            }
        }
    }

    /**
     * Subscribes or unsubscribes the folders chosen in the request. With SUBSCRIBE present, values
     * of keys starting UNSUBSCRIBED_FOLDERS are taken; otherwise those starting
     * SUBSCRIBED_FOLDERS. The prefix check ignores case, and the two prefixes cannot match each
     * other. Per-folder failures are collected into one error, and the tree is reloaded either
     * way.
     */
    public void subscribeFolders(nasObject no)	{
        DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(no);
        Store imapStore = null;

        try {
            Vector selFolders = new Vector();
            Enumeration e = no.user.keys();
            while (e.hasMoreElements()) {
                String key = e.nextElement().toString();
                if (no.user.containsKey("SUBSCRIBE")) {
                    if (key.toUpperCase().startsWith("UNSUBSCRIBED_FOLDERS")) {
                        selFolders.addElement(no.user.get(key).toString());
                    }
                } else {
                    if (key.toUpperCase().startsWith("SUBSCRIBED_FOLDERS")) {
                        selFolders.addElement(no.user.get(key).toString());
                    }
                }
            }

            if (selFolders.size() == 0) {
                no.global.put("error","Please select a folder first!");
                return;
            }

            WebmailUserSettings wus = nasObjectOperations.getWUSObject(no);
            imapStore = wdic.connect();

            StringBuffer failed = new StringBuffer();
            for(int a = 0; a < selFolders.size(); a++) {
                String name = selFolders.elementAt(a).toString();
                Folder f = imapStore.getFolder(name);

                // Folders that do not exist and folders that fail are listed individually; the
                // rest are still processed.
                if (!f.exists())
                    failed.append("- " + escapeHtml(name) + ", folder doesn't exists<BR>");
                else {
                    try {
                        if (no.user.containsKey("SUBSCRIBE"))
                            f.setSubscribed(true);
                        else
                            f.setSubscribed(false);
                    } catch (Exception e1) {
                        failed.append("- " + escapeHtml(name) + ", " + escapeHtml(e1.getMessage()) + "<BR>");
                    }
                }
            }

            if (failed.length() != 0) {
                no.global.put("error", failed.toString());
            } else {
                String fmsg = "Folders successfully ";
                if (no.user.containsKey("SUBSCRIBE"))
                    fmsg += "subscribed.";
                else
                    fmsg += "unsubscribed.";
                no.global.put("success", fmsg);
            }
            // loadFolder opens its own connection while this one is still open, and closes it
            // itself.
            loadFolder(no);
        } catch (Exception e) {
            no.global.put("error", "Failed to subscribe/unsubscribe folders: " + e);
            ComfireLogger.log("!ERROR! User " + no.getUser() + ": FolderSettings/subscribeFolders: " + "Unable to subscribe / unsubscribe folders: " + e, 1);
            e.printStackTrace();
        } finally {
            try {
                if (imapStore != null)
					wdic.close(imapStore);
            } catch (MessagingException me) {

            }
        }
    }
	/* fills the line template after "|" in no.value once per (un)subscribed folder */
	public void getSubscribedFolderList(nasObject no, boolean subscribed) {
        // Template handling: when no.value is "x|<li>[folderName]</li>", the text after the first
        // "|" is the line template. With no "|", indexOf gives -1, so the whole value is used.
        DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(no);
        Store imapStore = null;

		try {
			String line = no.value.substring(no.value.indexOf("|") + 1, no.value.length()).trim();

			WebmailUserSettings wus = nasObjectOperations.getWUSObject(no);
            imapStore = wdic.connect();
			Folder folder = imapStore.getDefaultFolder();

			List fl = new ArrayList();
            // fl is filled from the children of the server's default folder.
            new WebmailFolderUtilities().getFolderList(fl, folder.list());

			StringBuffer data = new StringBuffer();
			for ( int a = 0; a < fl.size(); a++) {
				Folder f = (Folder)fl.get(a);
				// Only message-holding folders whose subscription state equals the argument are
				// output. [folderFullName] gets the escaped full name; [folderName] gets the same
				// text with INBOX replaced by the localized root name.
				if (f.isSubscribed() == subscribed && (f.getType() & Folder.HOLDS_MESSAGES) != 0 ) {
					String nline = WebmailTools.replaceString(line, "[folderFullName]", escapeHtml(f.getFullName()));
					nline = WebmailTools.replaceString(nline, "[folderName]", WebmailTools.replaceString(escapeHtml(f.getFullName()), "INBOX", no.getCode("rootmailboxname")));
					data.append(nline + "\n");
				}
			}
			no.value = data.toString();
		} catch (Exception e) {
            // On any error the list is replaced by a visible placeholder, and the error is logged.
            no.value = "&lt;unable to load folder list&gt;";
            ComfireLogger.log("!ERROR! User " + no.getUser() + ": FolderSettings/getSubscribedFolderList: " + "Unable to get folder list: " + e, 1);
            e.printStackTrace();
        } finally {
            try {
                if (imapStore != null)
                	wdic.close(imapStore);
            } catch (Exception e) { }
        }
	}
}
