/*
 * Renders one IMAP message as an HTML page on the response stream, or streams one of its parts as
 * raw bytes for download. getMessage opens the folder, copies the server message into a local
 * MimeMessage, may pass it through a ReceiveHandler chosen by configuration, writes the toolbar,
 * and then calls dumpPart. dumpPart walks the MIME tree recursively, gives each part a number in
 * partLevel, and for each content type decides whether to show the text inline, write an
 * attachment row, or skip it. The getAttachment overloads repeat the same walk with writeToPage
 * false, so the part numbers printed in links are found again by counting the same way. Whether
 * each attachment row is open or closed is kept in nasObj.global under "openAttachments_" plus the
 * mail id, and all markup goes through wLine, which writes nothing during a download walk.
 */
package com.calralia.webmail;

import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.tools.encoding.Helper;
import com.calralia.webmail.data.WebmailMessageStore;
import com.calralia.webmail.data.WebmailUserSettings;
import com.calralia.webmail.folder.WebmailFolderUtilities;
import com.calralia.webmail.imap.DefaultIMAPConnection;
import com.calralia.webmail.message.UUEncodeMultiPart;
import com.calralia.webmail.message.UUEncodePart;
import com.calralia.webmail.message.WebmailMessageTools;
import com.calralia.webmail.utils.WebmailTools;
import com.sun.mail.imap.Rights;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

public class MessageDisplay{

    /**
     * Context of the request. Its user map is read for values such as mid, viewAttach, partLevel
     * and client_info, its global map holds state that must outlive one request, and out is the
     * stream all page markup goes to.
     */
    private nasObject nasObj;
    private WebmailTools webmailTools = new WebmailTools();
    private WebmailUserSettings userSettings;
    /**
     * Both ids are URL-encoded by getMessage before they are pasted into links. mailID is the
     * message UID as a string and stays null when no mid was given.
     */
    private String folderID, mailID;
    /**
     * Set only when the open folder is the user's drafts folder; writeHeader then adds the
     * load-draft button.
     */
    private boolean draft = false;
    /**
     * Print view drops the toolbar, the contact links, colour quoting and the next-unread link,
     * and toggle links point back to the print site.
     */
    private boolean printView = false;
    /**
     * True while a page is rendered. getAttachment sets it to false, which silences wLine and
     * makes dumpPart stream the matching part instead of describing it.
     */
    private boolean writeToPage = true;
    /**
     * Maps a part number as a string to "true" or "false". It is the open or closed state of each
     * attachment row of the current message.
     */
    private HashMap openAttachments;
    /**
     * partLevel starts at 1 and is raised on entry to every dumpPart call and for every uuencoded
     * file, so the top-level message is part 2. For a multipart/mixed message holding a text and a
     * PDF, the multipart is 2, the text is 3 and the PDF is 4. messageLevel counts nested
     * message/rfc822 parts and is used only in default file names.
     */
    private int partLevel = 1, messageLevel = 1;
    /**
     * Number of the part to stream during a download walk. It stays 0 during page rendering, and
     * no part can match 0 because numbering starts at 2.
     */
    private int partToLoad = 0;
    private boolean asAttachment = false;
    private boolean includeHeader = true;
    /**
     * Content-id fragment requested by the cid overload of getAttachment. It stays null during
     * page rendering.
     */
    private String cid = null;
    /**
     * Set once a multipart/alternative with at least two parts is seen and kept until a nested
     * message resets it. It decides whether the plain alternative is hidden and the HTML
     * alternative is shown.
     */
    private boolean multipartAlternative = false;
    /**
     * Zero means no plain text has been shown yet. Otherwise it holds the length of shown text or
     * the size of a hidden plain alternative. An HTML part outside an alternative is shown inline
     * only while this is zero.
     */
    private int plaintext = 0;
    /**
     * Target of writeAttachment. getMessage points it at the response stream, and getAttachment
     * points it at the caller's stream.
     */
    private OutputStream attachmentOut;
    /**
     * Local copy of the message, built from the server bytes, so saveChanges and handler changes
     * never touch the server copy.
     */
    private MimeMessage msg;
    private ReceiveHandler receiveHandler = null;
    private boolean cryptocheck = false;
    /**
     * Jsoup's relaxed list plus a style attribute on every element and cid as an allowed protocol
     * for img src. Without cid, inline image references would be stripped before
     * filterInlineImages could rewrite them to attachment URLs.
     */
    private static final Safelist SAFE_HTML = Safelist.relaxed().addAttributes(":all", "style").addProtocols("img", "src", "cid");

    public MessageDisplay(nasObject nasObj){
        this.nasObj = nasObj;
    }

    /**
     * Renders the whole message page for the folder id given and the mid in the request. Errors
     * end up in nasObj.value rather than being thrown.
     */
    public void getMessage(String folderID){
        // By default attachment bytes go to the same stream as the page, and getAttachment
        // replaces this target.
        attachmentOut = nasObj.out;
        this.folderID = WebmailTools.encodeUrl(folderID);
        if(nasObj.user.containsKey("mid")) mailID = WebmailTools.encodeUrl(nasObj.user.get("mid").toString());
        userSettings = nasObjectOperations.getWUSObject(nasObj);
        // The print page is told apart only by its site name ending in "smail_print".
        if(nasObj.site.endsWith("smail_print")) printView = true;
        // Open and closed rows are remembered per message in the global map, so a plus or minus
        // click that reloads the page keeps earlier choices. A message with no stored state starts
        // with an empty map, where every row is closed except HTML parts with preview on.
        if(nasObj.global.containsKey("openAttachments_"+mailID)){
            openAttachments = (HashMap)nasObj.global.get("openAttachments_"+mailID);
        }
        else{
            openAttachments = new HashMap();
        }
        if(nasObj.user.containsKey("crypto")||nasObj.user.containsKey("cryptoe")) cryptocheck = true;
        // A toggle link carries viewAttach=open or close plus the part number. Other values change
        // nothing, but the map is still stored so later requests share the same object.
        if(nasObj.user.containsKey("viewAttach")){
            if(nasObj.user.containsKey("partLevel")){
                String viewAttach = nasObj.user.get("viewAttach").toString();
                String partLevel = nasObj.user.get("partLevel").toString();
                if(viewAttach.equals("close")) openAttachments.put(partLevel, "false");
                else if(viewAttach.equals("open")) openAttachments.put(partLevel, "true");
            }
            nasObj.global.put("openAttachments_"+mailID, openAttachments);
        }
        Folder folder = null;
        Store imapStore = null;
        // The connection object comes from the context. It opens the store here and is handed the
        // store back in finally.
        DefaultIMAPConnection connection = nasObjectOperations.getWDICObject(nasObj);
        try{
            String folderName = nasObjectOperations.getWFMObject(nasObj).getFullName(folderID);
            // The drafts folder name is compared with the full folder name resolved from folderID.
            if(userSettings.getDraftsFolder() != null && userSettings.getDraftsFolder().equals(folderName)) draft = true;
            imapStore = connection.connect();
            folder = imapStore.getFolder(folderName);
            // Read-write is tried first so the SEEN flag can be set later. If the server refuses,
            // the folder is opened read-only and the flag update fails quietly.
            if(!folder.isOpen()){
                try{
                    folder.open(Folder.READ_WRITE);
                }
                catch(MessagingException me){
                    folder.open(Folder.READ_ONLY);
                }
            }
            // The toolbar is written before the message is fetched, so it still appears when the
            // fetch or parsing fails.
            if(!printView) writeHeader();
            if(mailID != null){
                try{
                    String cryptostring = null;
                    try{
                        // The RECVHANDLER property names a ReceiveHandler class that is loaded by
                        // reflection and needs a public no-argument constructor. A missing
                        // property gives DefaultReceiveHandler, and any loading or cast error is
                        // printed and also falls back to DefaultReceiveHandler.
                        cryptostring = ComfireConfig.properties.getProperty("RECVHANDLER");
                        if(cryptostring == null){
                            receiveHandler = new DefaultReceiveHandler();
                        }
                        else{
                            Class utilsClass = Class.forName(cryptostring);
                            receiveHandler = (ReceiveHandler)utilsClass.newInstance();
                        }
                    }
                    catch(Exception exe1){
                        exe1.printStackTrace();
                        receiveHandler = new DefaultReceiveHandler();
                    }
                    Session session = Session.getDefaultInstance(System.getProperties());
                    // mailID must be a decimal UID. Text such as "abc" throws
                    // NumberFormatException, which is caught below and shown as an invalid id. The
                    // folder must support UIDs, since it is cast to UIDFolder.
                    Message serverMsg =  ((UIDFolder)folder).getMessageByUID(new Long(mailID).longValue());
                    Flags flags = serverMsg.getFlags();
                    // The full raw message is written to memory and parsed again into a detached
                    // MimeMessage. Later saveChanges calls and handler rewrites therefore work
                    // only on the local copy.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    serverMsg.writeTo(out);
                    msg = new MimeMessage(session, new ByteArrayInputStream(out.toByteArray()));
                    // The server flags are copied onto the local copy, so the SEEN checks in
                    // checkNotification and checkTaskConfirmation see the state from before this
                    // view.
                    msg.setFlags(flags, true);
                    if(msg == null){
                        nasObj.value = "<br>"+nasObj.getCode("a0024")+"<br><br><b>"+
                                nasObj.getCode("a0025")+"</b>";
                    }
                    else{
                        // Only when crypto or cryptoe was requested is the message handed to the
                        // receive handler. The handler gets the user map holding the login
                        // credentials and may return a different message, which replaces msg. An
                        // exception is printed and leaves msg as it stood at that point.
                        if(cryptocheck)
                        {
                            try{
                                nasObj.user.put("CRYPTO_USER",nasObj.getUser());
                                nasObj.user.put("CRYPTO_PASS",nasObj.getPassword());
                                receiveHandler.setObject(nasObj.user);
                                msg.saveChanges();
                                msg = receiveHandler.doMessage(msg);
                                msg.saveChanges();
                            }
                            catch(Exception e)
                            {
                                System.out.println("ERROR");
                                e.printStackTrace();
                            }
                        }
                        // The notification and confirmation checks run on the local copy before
                        // the server flag is set. Because the copy keeps the old flags, an unread
                        // message still triggers them the first time it is shown.
                        checkNotification(msg);
                        checkTaskConfirmation(msg);
                        try{
                            // SEEN is set on the server message only when the folder grants the
                            // right to keep seen flags. A MessagingException, for example in a
                            // read-only folder, is ignored so the message is still shown.
                            if(WebmailFolderUtilities.hasRight(folder, Rights.Right.KEEP_SEEN)){
                                serverMsg.setFlag(Flags.Flag.SEEN, true);
                            }
                        }
                        catch(MessagingException me){ }
                        // The body is rendered from the local copy, which may be the handler's
                        // rewritten message.
                        dumpPart(msg);
                    }
                }
                catch(NumberFormatException nfe){
                    nasObj.value = "<br>"+nasObj.getCode("a0024")+"<br><br><b>"+
                            "The given mail id ("+mailID+") is not valid!</b>";
                }
            }
        }
        catch(Exception e){
            InitWorker.log("Exception","MessageDisplay/getMessage","Unable to display/get message",
                    nasObj.getUser(),e);
            nasObj.value = "<br>"+nasObj.getCode("a0024")+e;
        }
        finally{
            try{
                if(folder != null && folder.isOpen()) folder.close(false);
            }
            catch(MessagingException mesx){ }
            try{
                if(imapStore != null) connection.close(imapStore);
            }
            catch(MessagingException mesx){ }
        }
    }

    /**
     * Recursive core of both walks. It numbers the part, works out its base type and display name,
     * and then handles it by type: plain text, HTML, structured report types, images, multiparts
     * (by recursion), nested messages (by recursion), or anything else. On a page it writes
     * markup. In a download walk it streams only the part whose number equals partToLoad, or an
     * image whose content-id contains cid.
     */
    private void dumpPart(Part p) throws Exception{
        // The counter is raised before anything else, so each part, containers included, gets the
        // next number in walk order. The page walk and the download walk must count identically
        // for links to find their part.
        partLevel++;
        // Both the top-level message and nested message/rfc822 contents are Message instances, so
        // each gets its own header block.
        if(p instanceof Message && writeToPage) dumpEnvelope((MimeMessage)p);
        // Parameters are dropped and the base type is lowercased: "Text/Plain; charset=UTF-8"
        // becomes "text/plain". If reading the header fails, "application/unknown" stays. If only
        // parsing fails, ct keeps the raw header text.
        String ct = "application/unknown";
        try{
            ct = p.getContentType();
            ct = new ContentType(ct).getBaseType().toString().toLowerCase();
        }
        catch(Exception ex){}
        String filename = p.getFileName();
        // An unnamed part is called "Part messageLevel.partLevel", for example "Part 1.3" for the
        // third number in the first message.
        if(filename == null || filename.trim().length() == 0){
            filename = "Part "+messageLevel+"."+partLevel;
        }
        else{
            try{
                // Adjacent encoded words written as "?==?" are split by a space so MimeUtility
                // decodes them as two words. On a decoding error the raw name is kept.
                if(filename.indexOf("?==?") != -1){
                    filename = WebmailTools.replaceString(filename, "?==?", "?= =?");
                }
                filename = MimeUtility.decodeText(filename);
            }
            catch(Exception lm){}
        }
        String disp = p.getDisposition();
        int size = p.getSize();
        if(p.isMimeType("text/plain")){
            // In an alternative with HTML preview on, the first plain part is hidden and its size
            // is stored. Since plaintext is then non-zero, a second plain part in the walk is no
            // longer hidden this way.
            if(writeToPage && multipartAlternative && userSettings.htmlPreview() && plaintext == 0){
                plaintext = size;
            }
            else if((disp == null || disp.equalsIgnoreCase("inline")) && p.getFileName() == null){
                detachUUencodedFiles(getStringObject(p), true);
            }
            else{
                if(writeToPage){
                    // Text over the display size limit, or in a closed row, is not read at all.
                    // The row gets an empty buffer and only the link bar is written.
                    if(size > InitWorker.conf.display_size_limit || !partIsOpen(partLevel, ct)){
                        writeAttachLink(new StringBuffer(), false, ct, size, filename, partLevel);
                    }
                    else{
                        writeAttachLink(getStringObject(p), false, ct, size, filename, partLevel);
                    }
                }
                else{
                    // In a download walk the decoded input stream of the matching part is copied
                    // unchanged.
                    if(partLevel == partToLoad) writeAttachment(p.getInputStream(), ct, filename);
                }
            }
        }
        else if(p.isMimeType("text/html")){
            if(writeToPage){
                // HTML is shown inline, cleaned, when preview is on and the part is either an
                // alternative or no plain body has been shown yet. An HTML attachment after a
                // plain body in multipart/mixed therefore becomes a row that is open by default.
                if((multipartAlternative || plaintext == 0) && userSettings.htmlPreview()){
                    writeTextToPage(getStringObject(p), false, " class=\"td-border-style-6\"");
                }
                else{
                    if(size > InitWorker.conf.display_size_limit || !partIsOpen(partLevel, ct)){
                        writeAttachLink(new StringBuffer(), false, ct, size, filename, partLevel);
                    }
                    else{
                        writeAttachLink(getStringObject(p), false, ct, size, filename, partLevel);
                    }
                }
            }
            else{
                if(partLevel == partToLoad) writeAttachment(p.getInputStream(), ct, filename);
            }


        }
        else if(p.isMimeType("message/delivery-status") ||
                p.isMimeType("message/disposition-notification") ||
                p.isMimeType("text/rfc822-headers") ||
                p.isMimeType("text/x-vcard") ||
                p.isMimeType("text/calendar") ||
                p.isMimeType("text/x-vCalendar")){
            // Reports, header dumps, vCards and calendars always get a row. Their text is read
            // only when the row is open, and a vCard is first shortened to name, e-mail,
            // organisation and title.
            if(writeToPage){
                if(partIsOpen(partLevel, ct)){
                    if(p.isMimeType("text/x-vcard")){
                        writeAttachLink(getvCardParameter(getStringObject(p)), false, ct, size, filename, partLevel);
                    }else{
                        writeAttachLink(getStringObject(p), false, ct, size, filename, partLevel);
                    }
                }
                else{
                    writeAttachLink(new StringBuffer(), false, ct, size, filename, partLevel);
                }
            }
            else{
                if(partLevel == partToLoad) writeAttachment(p.getInputStream(), ct, filename);
            }
        }
        else if(p.isMimeType("image/*")){
            // On a page an image gets a row when preview is off, or when it has no content-id.
            // With preview on and a content-id, no row is written here, because the HTML body
            // refers to it through a rewritten cid URL.
            if((writeToPage && (!userSettings.htmlPreview() || (((MimePart)p).getContentID() == null && cid == null)))){
                writeAttachLink(null, false, ct, size, filename, partLevel);
            }
            else{
                // A cid download matches by substring, since content-ids usually arrive in angle
                // brackets. Every image whose id contains the fragment is streamed.
                if(!(writeToPage) && ((MimePart)p).getContentID()!= null && cid != null){
                    if(((MimePart)p).getContentID().indexOf(cid) != -1) writeAttachment(p.getInputStream(), ct, filename);
                }
                else{
                    // Number-based image download. During page rendering partToLoad is 0, so this
                    // branch writes nothing.
                    if(partLevel == partToLoad) writeAttachment(p.getInputStream(), ct, filename);
                }
            }
        }
        else if(p.isMimeType("multipart/*") || ct.toLowerCase().indexOf("multipart/digest") != -1){
            Multipart mp = (Multipart)p.getContent();
            int count = 0;
            // If the count cannot be read it is logged, count stays 0, and the children are
            // skipped without numbers.
            try{
                count = mp.getCount();
            }
            catch(Exception e){
                InitWorker.log("Exception","MessageDisplay/dumpPart","Unable to get Multipart-Count",nasObj.getUser(),e);
            }
            // The flag is not cleared after the loop, so later parts of the same message are still
            // treated as alternatives.
            if(p.isMimeType("multipart/alternative") && count >= 2){
                multipartAlternative = true;
            }
            for(int i = 0; i < count; i++){
                dumpPart(mp.getBodyPart(i));
            }
        }
        else if(p.isMimeType("message/rfc822")){
            // A nested message starts its own alternative and plain-text state and raises
            // messageLevel, so its unnamed parts are called "Part 2.n" and so on.
            multipartAlternative = false;
            plaintext = 0;
            messageLevel++;
            if(writeToPage) wLine("<br>\n<hr noshade size=\"1\">\n");
            // The content of a message/rfc822 part is a Message, so the recursive call writes its
            // header block first.
            dumpPart((Part)p.getContent());
        }
        else{
            // Unknown types whose content decodes to a String are handled like text attachments.
            // Any other content gets a row with no preview text.
            Object o = p.getContent();
            if(o instanceof String){
                if(writeToPage){
                    if(size > InitWorker.conf.display_size_limit || !partIsOpen(partLevel, ct)){
                        writeAttachLink(new StringBuffer(), false, ct, size, filename, partLevel);
                    }
                    else{
                        writeAttachLink(getStringObject(p), false, ct, size, filename, partLevel);
                    }
                }
                else{
                    if(partLevel == partToLoad) writeAttachment(p.getInputStream(), ct, filename);
                }
            }
            else{
                if(writeToPage){
                    writeAttachLink(null, false, ct, size, filename, partLevel);
                }
                else{
                    if(partLevel == partToLoad) writeAttachment(p.getInputStream(), ct, filename);
                }
            }
        }
    }

    /**
     * Splits a plain body into clean text and the uuencoded files embedded in it. The text is
     * shown first, then each file gets the next part number and a row, or is streamed when its
     * number is requested. Without files the whole text is shown. plaintext is set to the shown
     * length, which stops a later HTML part from being shown inline. Errors are only logged, which
     * can leave part of the output already written.
     */
    private void detachUUencodedFiles(StringBuffer sPart, boolean inline) throws IOException{
        try{
            UUEncodeMultiPart uuMultiPart = new UUEncodeMultiPart();
            uuMultiPart.setContent(sPart);
            if(uuMultiPart.getCount() >= 1){
                if(writeToPage){
                    writeTextToPage(uuMultiPart.getCleanText(), true, " class=\"td-border-style-6\"");
                    plaintext = uuMultiPart.getCleanText().length();
                }
                for(int a = 0; a < uuMultiPart.getCount(); a++){
                    partLevel++;
                    UUEncodePart uuPart = uuMultiPart.getBodyPart(a);
                    String contentType = "application/octet-stream";
                    String filename = uuPart.getFileName();
                    int size = uuPart.getFileSize();
                    try{
                        // The type is guessed from the lowercased file name without its path using
                        // the default MIME type map. A null name or failed lookup keeps
                        // application/octet-stream.
                        contentType = new javax.activation.MimetypesFileTypeMap().getContentType(
                                new File(filename.toLowerCase()).getName()).toLowerCase();
                    }
                    catch(Exception e){ }
                    if(writeToPage){
                        // Only text files pass their content, so they can be previewed. Other
                        // files get a row without preview.
                        if(contentType.startsWith("text/")){
                            writeAttachLink(uuPart.getPart(), false, contentType, size, filename, partLevel);
                        }
                        else{
                            writeAttachLink(null, false, contentType, size, filename, partLevel);
                        }
                    }
                    else{
                        if(partLevel == partToLoad) writeAttachment(uuPart.getInputStream(), contentType, filename);
                    }
                }
            }
            else{
                if(writeToPage){
                    writeTextToPage(sPart, true, " class=\"td-border-style-6\"");
                    plaintext = sPart.length();
                }
            }
            uuMultiPart = null;
            sPart = null;
        }
        catch(Exception e){
            InitWorker.log("Exception","MessageDisplay/detachUUencodedFiles","Unable to detach UUencoded Files.\nDetails: "+e,
                    nasObj.getUser());
        }
    }

    /**
     * Reads a part as text in three tries: the content as a String, then the decoded stream, then
     * the raw undecoded stream of a MimeBodyPart or MimeMessage. Streams are read with the
     * platform default charset. Every line gets "\n" appended, so CRLF becomes LF and the result
     * always ends with a newline. On failure an error note is appended to whatever was read so
     * far.
     */
    private StringBuffer getStringObject(Part p){
        StringBuffer text = new StringBuffer(1000);
        InputStream is = null;
        BufferedReader br = null;
        try{
            try{
                br = new BufferedReader(new StringReader((String)p.getContent()));
            }
            catch(Exception e){
                try{
                    is = p.getInputStream();
                    if(!(is instanceof BufferedInputStream)) is = new BufferedInputStream(is);
                    br = new BufferedReader(new InputStreamReader(is));
                }
                catch(Exception ee){
                    if(p instanceof MimeBodyPart){
                        MimeBodyPart mpb = (MimeBodyPart)p;
                        is = mpb.getRawInputStream();
                        if(!(is instanceof BufferedInputStream)) is = new BufferedInputStream(is);
                        br = new BufferedReader(new InputStreamReader(is));
                    }
                    else if(p instanceof MimeMessage){
                        MimeMessage mm = (MimeMessage)p;
                        is = mm.getRawInputStream();
                        if(!(is instanceof BufferedInputStream)) is = new BufferedInputStream(is);
                        br = new BufferedReader(new InputStreamReader(is));
                    }
                }
            }
            String contentLine = "";
            // br stays null when every try fails or the part has no raw stream, and the resulting
            // exception is turned into the error note below.
            while((contentLine = br.readLine()) != null){
                text.append(contentLine+"\n");
            }
        }
        catch(Exception e){
            text.append("!ERROR! Unable to get this part - Invalid encoding.\nDetails: "+e);
        }
        finally{
            try{
                if(br != null){
                    br.close();
                    br = null;
                }
                if(is != null){
                    is.close();
                    is = null;
                }
            }
            catch(java.io.IOException ioe){}
        }
        return text;
    }

    /**
     * Writes text inside a one-cell table. With htmlFormat true the text is plain: it is escaped
     * line by line and may be coloured and nested by quote depth. With htmlFormat false it is HTML
     * that jsoup cleans first, after which cid image sources are rewritten. Markup opened here is
     * closed even when reading fails.
     */
    private void writeTextToPage(StringBuffer text, boolean htmlFormat, String className){
        wLine("<!-- TEXT CONTENT -->\n<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">\n"+
                "<tr>\n<td"+className+" style=\"padding:7px;\">\n");
        BufferedReader br = null;
        try{
            // HTML is cleaned as a whole before being split into lines. Pretty printing is off, so
            // the original line breaks are kept for the per-line steps.
            br = new BufferedReader(new StringReader(htmlFormat ? text.toString() : cleanHtml(text.toString())));
            String line = "";
            int quotelevel_before = 0;
            while((line = br.readLine()) != null){
                if(htmlFormat){
                    if(userSettings.useColorQuote() && !printView){

                        // The leading run of '>' and spaces is cut off, and only the '>'
                        // characters count as depth. "> > hi" gives depth 2, cutoff 4 and the text
                        // "hi". An unquoted line such as "  code" loses its indent at depth 0.
                        int quotelevel = 0;
                        int cutoff = 0;
                        for(int i = 0; i < line.length(); i++){
                            if(line.substring(i).startsWith(">") || line.substring(i).startsWith(" ")){
                                if(line.substring(i).startsWith(">")) quotelevel++;
                                cutoff++;
                            }
                            else{
                                break;
                            }
                        }
                        line = line.substring(cutoff, line.length());
                        line = WebmailTools.htmlFormat(line);
                        if(userSettings.graphicalEmoticons()) line = filterEmoticons(line);
                        // Each new level opens one blockquote whose colour is the entry at its
                        // nesting depth, capped at the last configured colour. Going from depth 0
                        // to 2 uses colours 0 and 1. With three colours, a fifth level reuses
                        // colour 2.
                        if(quotelevel > quotelevel_before){
                            for(int u = 0; u < quotelevel-quotelevel_before; u++){
                                String color = "";
                                if(u+quotelevel_before>=InitWorker.conf.quotedColors.length){
                                    color = " style=\"color:"+
                                            InitWorker.conf.quotedColors[InitWorker.conf.quotedColors.length-1]+
                                            ";  border-color:"+
                                            InitWorker.conf.quotedColors[InitWorker.conf.quotedColors.length-1]+
                                            ";\"";
                                }
                                else if(u+quotelevel_before < InitWorker.conf.quotedColors.length){
                                    color = " style=\"color:"+
                                            InitWorker.conf.quotedColors[u+quotelevel_before]+
                                            ";  border-color:"+
                                            InitWorker.conf.quotedColors[u+quotelevel_before]+
                                            ";\"";
                                }
                                wLine("<blockquote type=cite"+color+">");
                            }
                        }
                        else if(quotelevel < quotelevel_before){
                            for(int u = 0; u < quotelevel_before-quotelevel; u++){
                                wLine("</blockquote>");
                            }
                        }
                        wLine(WebmailTools.txt2html(line)+" <br>\n");
                        quotelevel_before = quotelevel;
                    }
                    else{
                        // Without colour quoting every line is escaped and converted the same way,
                        // and no blockquotes are opened.
                        line = WebmailTools.txt2html(WebmailTools.replaceStartSpacer(WebmailTools.htmlFormat(line)));
                        if(userSettings.graphicalEmoticons()) line = filterEmoticons(line);
                        wLine(line+" <br>\n");
                    }
                }
                else if(!htmlFormat){
                    // Only HTML lines containing src="cid: are rewritten, and only with preview
                    // on, so inline images load from attachment URLs.
                    if(userSettings.htmlPreview() && line.toLowerCase().indexOf("src=\"cid:") != -1){
                        line = filterInlineImages(line);
                    }
                    wLine(line+"\n");
                }
            }
            // Levels still open at the end are closed, so the table markup stays balanced.
            for(int u = 0; u < quotelevel_before; u++){
                wLine("</blockquote>");
            }
        }
        catch(Exception ioe){
            wLine("<b>The content of this part couldn't be displayed!</b>");
        }
        finally{
            try{
                if(br != null){
                    br.close();
                    br = null;
                }
            }
            catch(java.io.IOException ioe){}
        }
        wLine("</td>\n</tr>\n</table>\n");
    }

    /**
     * Writes one attachment block: an optional open or close toggle, a save icon, the name as a
     * link, the size, the type, and download, view and export links. When the row is open it adds
     * a preview row for the type. text is null for binary parts and empty for closed or oversized
     * ones, so a preview is only read from it when partIsOpen is true.
     */
    private void writeAttachLink(StringBuffer text, boolean inline, String contentType, int size, String filename,
                                 int partLevel) throws Exception{
                try
                {
                    // The handler is given the user map with credentials again before it is asked
                    // to build the link for this part.
                    nasObj.user.put("CRYPTO_USER",nasObj.getUser());
                    nasObj.user.put("CRYPTO_PASS",nasObj.getPassword());
                    receiveHandler.setObject(nasObj.user);
                }
                catch(Exception e)
                {
                    System.out.println("ERROR");
                    e.printStackTrace();
                }

        StringBuffer sb = new StringBuffer(256);
        sb.append("<!-- PART "+contentType+" -->\n");
        sb.append("<img src=\""+nasObject.imgDir+"/dummy.png\" width=\"1\" height=\"3\">");
        sb.append("<table border=\"0\" width=\"100%\" cellspacing=\"1\" cellpadding=\"0\" class=\"table-border-style-1\">\n");
        sb.append("<tr>\n");
        sb.append("<td class=\"td-border-style-6\">\n");
        sb.append("<table border=\"0\" width=\"100%\" cellpadding=\"3\" cellspacing=\"0\">\n");
        sb.append("<tr>\n");
        // The name and type are URL-encoded for query parameters and HTML-escaped for visible text
        // and attributes.
        String ufilename = WebmailTools.encodeUrl(filename);
        String ucontentType = WebmailTools.encodeUrl(contentType);
        String hfilename = WebmailTools.htmlFormat(filename);

                boolean partIsOpen = false;
                boolean tryenc = false;
                try
                {

                    // With cryptoe=decrypt in the request, every generated link carries the same
                    // flag, so follow-up requests decrypt the part again.
                    if(nasObj.user.containsKey("cryptoe"))
                    {
                        if(nasObj.user.get("cryptoe").equals("decrypt"))
                        {
                            tryenc = true;
                        }
                    }
                    // The handler may supply the whole row markup itself. Then the standard row is
                    // skipped, partIsOpen stays false, and no preview row follows.
                    if(receiveHandler.correctLink(msg,contentType,nasObj.getUrl().toString(),folderID,mailID,""+partLevel,filename,nasObject.imgDir,tryenc))
                    {
                        sb.append(receiveHandler.getcorrectLink());
                    }
                    else
                    {
                            // Only these types get a working toggle. Plain text gets one only
                            // within the display size limit, and the "text/htm" prefix also covers
                            // text/html. All other parts show a disabled icon.
                            if(contentType.startsWith("image/") ||
                                contentType.startsWith("text/x-vcard") ||
                                contentType.startsWith("text/xml") ||
                                contentType.startsWith("text/rfc822-headers") ||
                                contentType.startsWith("message/delivery-status") ||
                                contentType.startsWith("message/disposition-notification") ||
                                (size <= InitWorker.conf.display_size_limit && contentType.startsWith("text/plain")) ||
                                contentType.startsWith("text/htm")){
                                sb.append("<td align=\"center\" width=\"5%\" nowrap>");
                                sb.append("&nbsp;&nbsp;");
                                String site = "smail";
                                if(printView) site = "smail_print";
                                // This call may record an HTML part as open the first time it is
                                // seen.
                                partIsOpen = partIsOpen(partLevel, contentType);
                                if(partIsOpen){
                                    // The toggle reloads the same message with viewAttach and this
                                    // part number. getMessage flips the stored state, and the
                                    // #attach anchor scrolls back to the row.
                                    sb.append("<a href=\""+nasObj.getUrl()+"&SITE="+site+"&mid="+mailID+"&fid="+folderID);
                                    if(tryenc)
                                        sb.append("&cryptoe=decrypt");
                                    sb.append("&partLevel="+partLevel+"&cmd=RETR&viewAttach=close#attach"+partLevel+"\">");
                                    sb.append("<img src=\""+nasObject.imgDir+"/attach_minus.png\" border=\"0\"></a>");
                                }
                                else{
                                    sb.append("<a href=\""+nasObj.getUrl()+"&SITE="+site+"&mid="+mailID+"&fid="+folderID);
                                    if(tryenc)
                                        sb.append("&cryptoe=decrypt");
                                    sb.append("&partLevel="+partLevel+"&cmd=RETR&viewAttach=open#attach"+partLevel+"\">");
                                    sb.append("<img src=\""+nasObject.imgDir+"/attach_plus.png\" border=\"0\"></a>");
                                }
                                sb.append("<a name=\"attach"+partLevel+"\"/>&nbsp;");
                                sb.append("</td>");
                            }
                            else{
                                sb.append("<td align=\"center\" width=\"5%\" nowrap>");
                                sb.append("&nbsp;&nbsp;<img src=\""+nasObject.imgDir+"/attach_plus_off.png\" alt=\""+nasObj.getCode("no_preview"));
                                sb.append("\" title=\""+nasObj.getCode("no_preview")+"\">&nbsp;");
                                sb.append("</td>");
                            }
                            sb.append("<td align=\"center\" width=\"5%\" nowrap>");
                            // Save, download and view all address the part only by folder, message
                            // and part number, so they rely on the download walk counting parts
                            // the same way.
                            sb.append("&nbsp;<a href=\""+nasObj.getUrl()+"&SITE=attach"+"&fid="+folderID+"&mid="+
                                    mailID+"&partLevel="+partLevel);
                            if(tryenc)
                                sb.append("&cryptoe=decrypt");
                            sb.append("&action=save\" target=\"_parent\">");
                            sb.append("<img src=\""+nasObject.imgDir+"/disk.png\" border=\"0\" alt=\""+hfilename+"\" title=\"");
                            sb.append(hfilename+"\" align=\"middle\"></a>&nbsp;&nbsp;");
                            sb.append("</td>");
                            sb.append("<td width=\"45%\">");
                            // The view link also passes name, type and size, and opens in a new
                            // window.
                            sb.append("<a href=\""+nasObj.getUrl()+"&SITE=loadattach"+"&fid="+folderID+"&mid="+mailID);
                            if(tryenc)
                                sb.append("&cryptoe=decrypt");
                            sb.append("&partLevel="+partLevel+"&fn="+ufilename+"&ct="+ucontentType+"&sz="+size+"\" ");
                            sb.append("target=\"_blank\" class=\"link-smail\"><u>"+hfilename+"</u></a>");
                            sb.append("</td>");
                            sb.append("<td align=\"left\" width=\"10%\" nowrap>");
                            sb.append("<b>"+webmailTools.getFormatedSize(size,
                                    nasObj.getLanguage())+" k</b>&nbsp;");
                            sb.append("</td>");
                            sb.append("<td align=\"left\" width=\"20%\" nowrap>");
                            sb.append("[ "+contentType+" ]&nbsp;");
                            sb.append("</td>");

                            sb.append("<td align=\"left\" width=\"15%\" nowrap>");
                            sb.append("<a href=\""+nasObj.getUrl()+"&SITE=attach"+"&fid="+folderID+"&mid="+mailID);
                            if(tryenc)
                                sb.append("&cryptoe=decrypt");
                            sb.append("&partLevel="+partLevel+"&action=save\" target=\"_parent\" class=\"link-smail\">");
                            sb.append("<u>"+nasObj.getCode("download")+"</u>");
                            sb.append("</a>");
                            sb.append("&nbsp;&nbsp;|&nbsp;&nbsp;");
                            sb.append("<a href=\""+nasObj.getUrl()+"&SITE=loadattach"+"&fid="+folderID);
                            if(tryenc)
                                sb.append("&cryptoe=decrypt");
                            sb.append("&mid="+mailID+"&partLevel="+partLevel+"&fn="+ufilename+"&ct="+ucontentType);
                            sb.append("&sz="+size+"\" target=\"_blank\" class=\"link-smail\">");
                            sb.append("<u>"+nasObj.getCode("view")+"</u>");
                            sb.append("</a>&nbsp;");
                            sb.append("&nbsp;&nbsp;|&nbsp;&nbsp;");
                            // Calendar types are exported as "iCal" and everything else as
                            // "documents".
                            String type = "documents";
                            if(contentType.startsWith("text/calendar") || contentType.startsWith("text/x-vCalendar")){
                                type = "iCal";
                            }
                            sb.append("<a href=\"javascript:WinFunc('OXEXPORT','"+nasObj.getUrl()+"&SITE=export&fid="+folderID);
                            if(tryenc)
                                sb.append("&cryptoe=decrypt");
                            sb.append("&mid="+mailID+"&partLevel="+partLevel+"&fileName=");
                            // The export URL uses UTF-8 URL encoding of the raw file name, unlike
                            // the other links, which use WebmailTools.encodeUrl.
                            sb.append(URLEncoder.encode(filename, "UTF-8")+"&type="+type+"'");
                            sb.append(",200,500,'yes','no','no','no');\" class=\"link-smail\">");
                            sb.append("<u>"+nasObj.getCode("export")+"</u>");
                            sb.append("</a>&nbsp;");
                            sb.append("</td>");

                            sb.append("</tr>\n");
                    }
                }
                catch(Exception ex)
                {ex.printStackTrace();}
        // The row bar is written first. A preview row goes into the same inner table, and the
        // final line closes both tables.
        wLine(sb.toString());
        sb = null;
        if(partIsOpen){
            // An open image is shown through an img tag that fetches the attachment URL, so the
            // image bytes come from a separate download request.
            if(contentType.startsWith("image/")){
                StringBuffer imageRow = new StringBuffer();
                imageRow.append("<tr>\n<td colspan=\"6\" align=\"center\"><img src=\""+nasObj.getUrl()+"&SITE=attach"+"&fid="+folderID+"&mid="+mailID);
                if(tryenc)
                    imageRow.append("&cryptoe=decrypt");
                imageRow.append("&partLevel="+partLevel+
                        "\" border=\"0\" alt=\""+hfilename+"\" title=\""+hfilename+"\">"+
                        "</td>\n"+
                        "</tr>\n");
                wLine(imageRow.toString());
            }
            else if(contentType.startsWith("text/plain") ||
                    contentType.startsWith("text/rfc822-headers") ||
                    contentType.startsWith("message/delivery-status") ||
                    contentType.startsWith("message/disposition-notification")){
                wLine("<tr>");
                wLine("<td colspan=\"6\" align=\"left\">");
                writeTextToPage(text, true, "");
                wLine("</td>");
                wLine("</tr>");
            }
            else if(contentType.startsWith("text/x-vcard")){
                wLine("<tr>");
                wLine("<td colspan=\"6\" align=\"left\">");
                wLine("<table border=\"1\" align=\"left\">");
                wLine("<tr><td>");
                writeTextToPage(text, true, "");
                wLine("</td></tr>");
                wLine("</table>");
                StringBuffer vcardButton = new StringBuffer();
                vcardButton.append("&nbsp;&nbsp;<input type=\"button\" name=\"vcard\" value=\""+nasObj.getCode("add_to_addressbook"));
                vcardButton.append("\" onClick=\"WinFunc('OXEXPORT','"+nasObj.getUrl()+"&SITE=export&fid="+folderID);
                if(tryenc)
                    vcardButton.append("&cryptoe=decrypt");
                vcardButton.append("&mid="+mailID+"&partLevel="+partLevel+"',200,500,'yes','no','no','no');\">");
                wLine(vcardButton.toString());
                wLine("</td>");
                wLine("</tr>");
            }
            else{
                // Anything else that is open is shown as cleaned HTML for text/htm types, and as
                // escaped text otherwise.
                wLine("<tr>\n"+
                        "<td colspan=\"6\" align=\"left\">"+(contentType.startsWith("text/htm") ?
                        cleanHtml(text.toString()) : WebmailTools.htmlFormat(text.toString()))+
                        "</td>\n"+
                        "</tr>\n");
            }
        }
        wLine("</table>\n</td>\n</tr>\n</table>\n");
    }

    /**
     * Decides whether a row is expanded. With preview on, an HTML part with no stored state is
     * written into the map as open, so it is open by default, while a stored "false" from a close
     * click still wins. Every other part is open only after an explicit open click.
     */
    private boolean partIsOpen(int partLevel, String contentType){
        if(contentType.startsWith("text/htm") && userSettings.htmlPreview()){
            if(!openAttachments.containsKey(""+partLevel)){
                openAttachments.put(""+partLevel, "true");
            }
        }
        if(openAttachments.containsKey(""+partLevel) &&
                openAttachments.get(""+partLevel).toString().equals("true")){
            return true;
        }
        return false;
    }
    /**
     * Download walk for one part number. partLevel is never reset, so an instance serves exactly
     * one walk. A fresh instance numbers parts from 2 exactly like the page, and a second call on
     * the same instance would shift every number.
     */
    public void getAttachment(OutputStream out, Message msg, int partToLoad, boolean asAttachment,
                              boolean includeHeader) throws Exception{
        this.partToLoad = partToLoad;
        writeToPage = false;
        this.asAttachment = asAttachment;
        this.includeHeader = includeHeader;
        // includeHeader false sends only the part bytes, and asAttachment forces a save-as
        // download.
        attachmentOut = out;
        dumpPart(msg);
    }

    /**
     * Download walk for an inline image by content-id. partToLoad stays 0, so only images whose
     * content-id contains cid are streamed, each with the header lines.
     */
    public void getAttachment(OutputStream out, Message msg, String cid) throws Exception{
        this.cid = cid;
        writeToPage = false;
        asAttachment = false;
        includeHeader = true;
        attachmentOut = out;
        dumpPart(msg);
    }

    /**
     * Writes header lines ending in an empty line, then copies the part's bytes in 1024-byte
     * chunks. The file name is encoded by Helper.encodeFilename, in a different way when
     * client_info contains "MSIE". A missing client_info throws before anything is written, and
     * the error is only logged. The input stream is always closed.
     */
    private void writeAttachment(InputStream in, String contentType, String filename){
        try{
            boolean internetExplorer = ((String)nasObj.user.get("client_info")).indexOf("MSIE") != -1;
            if(includeHeader){
                attachmentOut.write(("Expires: 0\n").getBytes());
                // As an attachment the type is forced to application/octet-stream with an
                // attachment disposition. Otherwise the real type and name are sent with a plain
                // disposition.
                if(asAttachment){
                    attachmentOut.write(("Content-Type: application/octet-stream;\n").getBytes());
                    attachmentOut.write(("Content-Disposition: attachment; filename=\""+new String(
                            Helper.encodeFilename(filename, "UTF-8", internetExplorer).getBytes("US-ASCII"))+"\";\n\n").getBytes());
                }
                else{
                    attachmentOut.write(("Content-Type: "+contentType+"; name=\""+new String(
                            Helper.encodeFilename(filename, "UTF-8", internetExplorer).getBytes("US-ASCII"))+"\";\n").getBytes());
                    attachmentOut.write(("Content-Disposition: filename=\""+new String(
                            Helper.encodeFilename(filename, "UTF-8", internetExplorer).getBytes("US-ASCII"))+"\";\n\n").getBytes());
                }
                attachmentOut.flush();
            }
            byte[] b = new byte[1024];
            int ch;
            while((ch = in.read(b)) != -1){
                attachmentOut.write(b, 0, ch);
            }
            attachmentOut.flush();
        }
        catch(Exception e){
            InitWorker.log("Exception","MessageDisplay/writeAttachment","Unable to write attachment "+filename,
                    nasObj.getUser(),e);
        }
        finally{
            try{
                if(in != null) in.close();
            }
            catch(IOException ioe){}
        }
    }

    /**
     * Builds the header table of a message: From with the date, Reply-To, To, Cc, Bcc,
     * Organization, Subject, and then any extra headers the user selected. The date is the sent
     * date, else the received date, else empty. Rows for optional headers appear only when the
     * header exists.
     */
    private void dumpEnvelope(Message msg) throws MessagingException{
        StringBuffer sb = new StringBuffer(512);
        sb.append("<br>\n");
        sb.append("<!-- MAIL HEADER -->\n");
        sb.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"3\">\n");
        sb.append("<tr>\n");
        sb.append("<td align=\"left\" valign=\"top\" width=\"10%\" nowrap>");
        sb.append("<b>"+nasObj.getCode("a0015")+":&nbsp;</b></td>\n");
        if(msg.getFrom() != null){
            sb.append("<td width=\"55%\">");
            mergeAddresses(sb, msg.getFrom());
            sb.append("</td>\n");
        }
        else{
            sb.append("<td width=\"55%\" nowrap>&nbsp;</td>\n");
        }
        if(msg.getSentDate() != null){
            sb.append("<td width=\"35%\" align=\"right\" nowrap>&nbsp;<b>"+nasObj.getCode("a0017")+"</b>:&nbsp;");
            sb.append(webmailTools.formatDate(msg.getSentDate(), nasObj.getLanguage(),
                    userSettings.getDateformat(nasObj.getLanguage()), userSettings.getTimezone()));
            sb.append("</td>\n");
        }
        else if(msg.getReceivedDate() != null){
            sb.append("<td width=\"35%\" align=\"right\" nowrap>&nbsp;<b>"+nasObj.getCode("a0017")+"</b>:&nbsp;");
            sb.append(webmailTools.formatDate(msg.getReceivedDate(), nasObj.getLanguage(),
                    userSettings.getDateformat(nasObj.getLanguage()), userSettings.getTimezone()));
            sb.append("</td>\n");
        }
        else{
            sb.append("<td width=\"35%\" align=\"right\" nowrap>&nbsp;<b>"+nasObj.getCode("a0017")+":&nbsp;</b></td>\n");
        }
        sb.append("</tr>\n");
        if(getHeaderField(msg, "REPLY-TO") != null){
            String reply = "";
            try{
                // Only the first Reply-To address is shown. A personal name containing a comma is
                // quoted, so "Doe, J" becomes "\"Doe, J\" <addr>". On a parse error the row shows
                // an empty value.
                reply = InternetAddress.parse(getHeaderField(msg, "REPLY-TO"), false)[0].toString();
                String pers = InternetAddress.parse(getHeaderField(msg, "REPLY-TO"), false)[0].getPersonal();
                String addr = InternetAddress.parse(getHeaderField(msg, "REPLY-TO"), false)[0].getAddress();
                if(pers != null){
                    if(pers.indexOf(",") != -1){
                        pers = "\""+pers+"\"";
                    }
                    reply = pers+" <"+addr+">";
                }
                else{
                    reply = addr;
                }
            }
            catch(Exception ex){}
            sb.append("<tr>\n");
            sb.append("<td align=\"left\" valign=\"top\" width=\"10%\" nowrap>");
            sb.append("<b>"+nasObj.getCode("a0081")+":&nbsp;</b></td>\n");
            sb.append("<td colspan=\"2\">");
            sb.append(WebmailTools.htmlFormat(reply));
            sb.append("&nbsp;</td>\n");
            sb.append("</tr>\n");
        }
        sb.append("<tr>\n");
        sb.append("<td align=\"left\" valign=\"top\" width=\"10%\" nowrap>");
        sb.append("<b>"+nasObj.getCode("a0020")+":&nbsp;</b></td>\n");
        if(msg.getRecipients(Message.RecipientType.TO) != null){
            sb.append("<td colspan=\"2\">");
            mergeAddresses(sb, msg.getRecipients(Message.RecipientType.TO));
            sb.append("</td>\n");
        }
        else{
            sb.append("<td nowrap colspan=\"2\">&nbsp;</td>\n");
        }
        sb.append("</tr>\n");
        if(msg.getRecipients(Message.RecipientType.CC) != null){
            sb.append("<tr>\n");
            sb.append("<td align=\"left\" valign=\"top\" width=\"10%\" nowrap>");
            sb.append("<b>Cc:&nbsp;</b></td>\n");
            sb.append("<td colspan=\"2\">");
            mergeAddresses(sb, msg.getRecipients(Message.RecipientType.CC));
            sb.append("</td>\n");
            sb.append("</tr>\n");
        }
        if(msg.getRecipients(Message.RecipientType.BCC) != null){
            sb.append("<tr>\n");
            sb.append("<td align=\"left\" valign=\"top\" width=\"10%\" nowrap>");
            sb.append("<b>Bcc:&nbsp;</b></td>\n");
            sb.append("<td colspan=\"2\">");
            mergeAddresses(sb, msg.getRecipients(Message.RecipientType.BCC));
            sb.append("</td>\n");
            sb.append("</tr>\n");
        }
        if(getHeaderField(msg, "ORGANIZATION") != null){
            sb.append("<tr>\n");
            sb.append("<td align=\"left\" valign=\"top\" width=\"10%\" nowrap>");
            sb.append("<b>"+nasObj.getCode("a0031")+":&nbsp;</b></td>\n");
            sb.append("<td colspan=\"2\">");
            sb.append(WebmailTools.htmlFormat(getHeaderField(msg, "ORGANIZATION")));
            sb.append("&nbsp;</td>\n");
            sb.append("</tr>\n");
        }
        sb.append("<tr>\n");
        sb.append("<td align=\"left\" valign=\"top\" width=\"10%\" nowrap>");
        sb.append("<b>"+nasObj.getCode("a0016")+":&nbsp;</b></td>\n");
        if(msg.getSubject() != null){
            sb.append("<td colspan=\"2\" id=\"subject\">");
            sb.append(WebmailTools.htmlFormat(webmailTools.decodeText(msg.getSubject())));
            sb.append("</td>\n");
        }
        else{
            sb.append("<td colspan=\"2\" nowrap>&nbsp;</td>\n");
        }
        sb.append("</tr>\n");
        if(userSettings.getMailHeader() != null){
            // The user's list of extra headers may be separated by commas, semicolons or colons.
            // "X-Mailer; X-Priority" gives two rows, each only if the message has that header.
            StringTokenizer st = new StringTokenizer(userSettings.getMailHeader(), ",;:");
            if(st.countTokens() >= 1){
                while(st.hasMoreTokens()){
                    String token = st.nextToken().trim();
                    if(getHeaderField(msg, token) != null){
                        sb.append("<tr>\n");
                        sb.append("<td align=\"left\" valign=\"top\" width=\"10%\" nowrap>");
                        sb.append("<b>"+token+":&nbsp;</b></td>\n");
                        sb.append("<td colspan=\"2\">");
                        sb.append(WebmailTools.htmlFormat(getHeaderField(msg, token)));
                        sb.append("&nbsp;</td>\n");
                        sb.append("</tr>\n");
                    }
                }
            }
        }
        sb.append("</table>\n");
        sb.append("<br>\n");
        wLine(sb.toString());
        sb = null;
    }

    /**
     * Appends the addresses separated by ", ". Each address shows its decoded display text, or
     * only the address when there is no personal name. Outside print view an icon is added that
     * fills the contact_name and contact_email fields of form GCI and submits it. Every address
     * must be an InternetAddress because of the casts.
     */
    private void mergeAddresses(StringBuffer sb, Address[] ad){
        for(int b = 0; b<ad.length; b++){
            String display = ad[b].toString();
            display = webmailTools.decodeText(display);
            String quot = "";
            if(display.startsWith("\"")) quot = "&quot;";
            String pers = ((InternetAddress)ad[b]).getPersonal();
            String addr = ((InternetAddress)ad[b]).getAddress();
            // Placeholder addresses from servers that hide recipients are all shown as
            // "undisclosed-recipients".
            if(addr.trim().indexOf("undisclosed-recipients") != -1 ||  // check for undisclosed-recipients
                    addr.trim().indexOf("@unspecified-domain") != -1 || // check for @unspecified-domain
                    addr.trim().indexOf("null@null") != -1){            // check for null@null
                addr = "undisclosed-recipients";
            }
            if(pers == null){
                sb.append(WebmailTools.htmlFormat(addr));
                sb.append("&nbsp;");
                if(!printView){
                    sb.append("<a href=\"#\" onClick=\"document.getElementById('contact_name').value='");
                    sb.append(jsAttr(addr));
                    sb.append("';document.getElementById('contact_email').value='");
                    sb.append(jsAttr(addr));
                    sb.append("';document.GCI.submit();\"><img src=\"");
                    sb.append(nasObject.imgDir);
                    sb.append("/contact_new.png\" border=\"0\" align=\"absmiddle\"></a>");
                }
            }
            else{
                // Quotes are replaced by spaces in the personal name before it goes into the
                // script, and jsAttr then escapes what remains.
                pers = pers.replace('\'', ' ');
                pers = pers.replace('"', ' ');
                if(pers.startsWith("\"")) quot = "";
                sb.append(WebmailTools.htmlFormat(display));
                sb.append("&nbsp;");
                if(!printView){
                    sb.append("<a href=\"#\" onClick=\"document.getElementById('contact_name').value='");
                    sb.append(jsAttr(pers.trim()));
                    sb.append("';document.getElementById('contact_email').value='");
                    sb.append(jsAttr(addr));
                    sb.append("';document.GCI.submit();\"><img src=\"");
                    sb.append(nasObject.imgDir);
                    sb.append("/contact_new.png\" border=\"0\" align=\"absmiddle\"></a>");
                }
            }
            if(b != ad.length-1) sb.append(", ");
        }
    }

    /**
     * Returns the first value of a header, decoded from MIME encoded words, or the raw value when
     * its charset is unsupported. An absent header makes getHeader return null, and the resulting
     * NullPointerException becomes a null result.
     */
    private String getHeaderField(Message msg, String field) throws MessagingException{
        try{
            try{
                return MimeUtility.decodeText(msg.getHeader(field)[0]);
            }
            catch(UnsupportedEncodingException uee){
                return msg.getHeader(field)[0];
            }
        }
        catch(NullPointerException npe){
            return null;
        }
    }

    /**
     * Writes the toolbar: reply, reply all, forward, load draft (drafts folder only), delete,
     * print, options, and a next-unread arrow. Each action appears twice, as an icon and as a
     * label, with the same URL. mailID and folderID must already be encoded, since they are pasted
     * into the URLs as they are.
     */
    private void writeHeader(){
        StringBuffer sb = new StringBuffer(1024);
        sb.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">\n");
        sb.append("<tr>\n");
        sb.append("<td class=\"td-border-style-4\" valign=\"top\">\n");
        sb.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n");
        sb.append("<tr>\n");
        sb.append("<!-- REPLY -->\n");
        sb.append("<td style=\"padding-right:10px; padding-left:10px;\">\n");
        sb.append("<table border=\"0\">\n");
        sb.append("<tr>\n");
        sb.append("<td valign=\"absmiddle\" align=\"center\" nowrap>");
        sb.append("<a href=\"javascript:Win('_blank','");
        sb.append(nasObj.getUrl());
        sb.append("&SITE=loadnmail&mid=");
        sb.append(mailID);
        sb.append("&fid=");
        sb.append(folderID);
        sb.append("&act=reply&ob=0&ta_focus=true',600,800);\"><img src=\"");
        sb.append(nasObject.imgDir);
        sb.append("/email_reply.png\" border=\"0\"></a>");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        sb.append("<tr>\n");
        sb.append("<td valign=\"middle\" align=\"center\" nowrap>");
        sb.append("<a href=\"javascript:Win('_blank','");
        sb.append(nasObj.getUrl());
        sb.append("&SITE=loadnmail&mid=");
        sb.append(mailID);
        sb.append("&fid=");
        sb.append(folderID);
        sb.append("&act=reply&ob=0&ta_focus=true',600,800);\" class=\"link-smail\"><b>");
        sb.append(nasObj.getCode("a0026"));
        sb.append("</b></a>");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        sb.append("</table>\n");
        sb.append("</td>\n");
        sb.append("<!-- REPLY ALL -->\n");
        sb.append("<td style=\"padding-right:10px; padding-left:10px;\">\n");
        sb.append("<table border=\"0\">\n");
        sb.append("<tr>\n");
        sb.append("<td valign=\"absmiddle\" align=\"center\" nowrap>");
        sb.append("<a href=\"javascript:Win('_blank','");
        sb.append(nasObj.getUrl());
        sb.append("&SITE=loadnmail&mid=");
        sb.append(mailID);
        sb.append("&fid=");
        sb.append(folderID);
        sb.append("&act=replyall&ob=0&ta_focus=true',600,800);\"><img src=\"");
        sb.append(nasObject.imgDir);
        sb.append("/email_replytoall.png\" border=\"0\"></a>");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        sb.append("<tr>\n");
        sb.append("<td valign=\"middle\" align=\"center\" nowrap>");
        sb.append("<a href=\"javascript:Win('_blank','");
        sb.append(nasObj.getUrl());
        sb.append("&SITE=loadnmail&mid=");
        sb.append(mailID);
        sb.append("&fid=");
        sb.append(folderID);
        sb.append("&act=replyall&ob=0&ta_focus=true',600,800);\" class=\"link-smail\"><b>");
        sb.append(nasObj.getCode("a0027"));
        sb.append("</b></a>");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        sb.append("</table>\n");
        sb.append("</td>\n");
        sb.append("<!-- FORWARD -->\n");
        sb.append("<td style=\"padding-right:10px; padding-left:10px;\">\n");
        sb.append("<table border=\"0\">\n");
        sb.append("<tr>\n");
        sb.append("<td valign=\"absmiddle\" align=\"center\" nowrap>");
        sb.append("<a href=\"javascript:Win('_blank','");
        sb.append(nasObj.getUrl());
        sb.append("&SITE=loadnmail&mid=");
        sb.append(mailID);
        sb.append("&fid=");
        sb.append(folderID);
        sb.append("&act=forward&ob=0',600,800);\"><img src=\"");
        sb.append(nasObject.imgDir);
        sb.append("/email_forward.png\" border=\"0\"></a>");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        sb.append("<tr>\n");
        sb.append("<td valign=\"middle\" align=\"center\" nowrap>");
        sb.append("<a href=\"javascript:Win('_blank','");
        sb.append(nasObj.getUrl());
        sb.append("&SITE=loadnmail&mid=");
        sb.append(mailID);
        sb.append("&fid=");
        sb.append(folderID);
        sb.append("&act=forward&ob=0',600,800);\" class=\"link-smail\"><b>");
        sb.append(nasObj.getCode("a0028"));
        sb.append("</b></a>");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        sb.append("</table>\n");
        sb.append("</td>\n");
        if(draft){
            sb.append("<!-- DRAFT -->\n");
            sb.append("<td style=\"padding-right:10px; padding-left:10px;\">\n");
            sb.append("<table border=\"0\">\n");
            sb.append("<tr>\n");
            sb.append("<td valign=\"absmiddle\" align=\"center\" nowrap>");
            sb.append("<a href=\"javascript:Win('_blank','");
            sb.append(nasObj.getUrl());
            sb.append("&SITE=loadnmail&mid=");
            sb.append(mailID);
            sb.append("&fid=");
            sb.append(folderID);
            sb.append("&act=loaddraft&initDraft=true&ob=0',600,800);\"><img src=\"");
            sb.append(nasObject.imgDir);
            sb.append("/email_draft_s.png\" border=\"0\"></a>");
            sb.append("</td>\n");
            sb.append("</tr>\n");
            sb.append("<tr>\n");
            sb.append("<td valign=\"middle\" align=\"center\" nowrap>");
            sb.append("<a href=\"javascript:Win('_blank','");
            sb.append(nasObj.getUrl());
            sb.append("&SITE=loadnmail&mid=");
            sb.append(mailID);
            sb.append("&fid=");
            sb.append(folderID);
            sb.append("&act=loaddraft&initDraft=true&ob=0',600,800);\" class=\"link-smail\"><b>");
            sb.append(nasObj.getCode("a0030b"));
            sb.append("</b></a>");
            sb.append("</td>\n");
            sb.append("</tr>\n");
            sb.append("</table>\n");
            sb.append("</td>\n");
        }
        sb.append("<!-- DELETE -->\n");
        sb.append("<td style=\"padding-right:10px; padding-left:10px;\">\n");
        sb.append("<table border=\"0\">\n");
        sb.append("<tr>\n");
        sb.append("<td valign=\"absmiddle\" align=\"center\" nowrap>");
        sb.append("<a href=\"");
        sb.append(nasObj.getUrl());
        sb.append("&SITE=loadall&cmd=RELOAD&DELETE=true&mvfolder=INBOX&mark0=");
        sb.append(mailID);
        sb.append("&fid=");
        sb.append(folderID);
        sb.append("\"><img src=\"");
        sb.append(nasObject.imgDir);
        sb.append("/email_delete.png\" border=\"0\"></a>");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        sb.append("<tr>\n");
        sb.append("<td valign=\"middle\" align=\"center\" nowrap>");
        sb.append("<a href=\"");
        sb.append(nasObj.getUrl());
        sb.append("&SITE=loadall&cmd=RELOAD&DELETE=true&mvfolder=INBOX&mark0=");
        sb.append(mailID);
        sb.append("&fid=");
        sb.append(folderID);
        sb.append("\" class=\"link-smail\"><b>");
        sb.append(nasObj.getCode("a0023"));
        sb.append("</b></a>");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        sb.append("</table>\n");
        sb.append("</td>\n");
        sb.append("<!-- PRINT -->\n");
        sb.append("<td style=\"padding-right:10px; padding-left:10px;\">\n");
        sb.append("<table border=\"0\">\n");
        sb.append("<tr>\n");
        sb.append("<td valign=\"absmiddle\" align=\"center\" nowrap>");
        // Print submits a form named PM that must exist elsewhere on the page.
        sb.append("<a href=\"javascript:document.PM.submit();\"><img src=\"");
        sb.append(nasObject.imgDir);
        sb.append("/email_print.png\" border=\"0\"></a>");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        sb.append("<tr>\n");
        sb.append("<td valign=\"middle\" align=\"center\" nowrap>");
        sb.append("<a href=\"javascript:document.PM.submit();\" class=\"link-smail\"><b>");
        sb.append(nasObj.getCode("a0029"));
        sb.append("</b></a>");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        sb.append("</table>\n");
        sb.append("</td>\n");
        sb.append("<!-- OPTION -->\n");
        sb.append("<td style=\"padding-right:10px; padding-left:10px;\">\n");
        sb.append("<table border=\"0\">\n");
        sb.append("<tr>\n");
        sb.append("<td valign=\"absmiddle\" align=\"center\" nowrap>");
        sb.append("<a href=\"javascript:WinFunc('options','");
        sb.append(nasObj.getUrl());
        sb.append("&SITE=load_mail_options&mid=");
        sb.append(mailID);
        sb.append("&fid=");
        sb.append(folderID);
        sb.append("&ob=0',600,800,'yes','no','yes','no');\"><img src=\"");
        sb.append(nasObject.imgDir);
        sb.append("/email_mail_options.png\" border=\"0\"></a>");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        sb.append("<tr>\n");
        sb.append("<td valign=\"middle\" align=\"center\" nowrap>");
        sb.append("<a href=\"javascript:WinFunc('options','");
        sb.append(nasObj.getUrl());
        sb.append("&SITE=load_mail_options&mid=");
        sb.append(mailID);
        sb.append("&fid=");
        sb.append(folderID);
        sb.append("&ob=0',600,800,'yes','no','yes','no');\" class=\"link-smail\"><b>");
        sb.append(nasObj.getCode("a0030"));
        sb.append("</b></a>");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        sb.append("</table>\n");
        sb.append("</td>\n");
        sb.append("<!-- NEXT UNREAD -->\n");
        sb.append("<td width=\"100%\" style=\"padding-right:10px; padding-left:10px;\">\n");
        sb.append("<table border=\"0\" width=\"100%\">\n");
        sb.append("<tr>\n");
        sb.append("<td valign=\"absmiddle\" align=\"right\">");
        // nextMsgs in the global map is a Vector of message ids. The current id is removed by
        // equals comparison with mailID, the first remaining id becomes the arrow target, and the
        // changed Vector is stored back.
        if(nasObj.global.containsKey("nextMsgs")){
            Vector nextMsgs = (Vector)nasObj.global.get("nextMsgs");
            if(nextMsgs.size() > 0){
                for(int a = 0; a < nextMsgs.size(); a++){
                    if(nextMsgs.elementAt(a).equals(mailID)){
                        nextMsgs.removeElementAt(a);
                    }
                }
                if(nextMsgs.size() > 0 && !printView){
                    sb.append("<a href=\"");
                    sb.append(nasObj.getUrl());
                    sb.append("&cmd=RETR&SITE=smail&mid=");
                    sb.append(nextMsgs.elementAt(0));
                    sb.append("&fid=");
                    sb.append(folderID);
                    sb.append("&ob=0\" onClick=\"parent.list.changeStat('");
                    sb.append(folderID);
                    sb.append("_");
                    sb.append(nextMsgs.elementAt(0));
                    sb.append("');\"><img src=\"");
                    sb.append(nasObject.imgDir);
                    sb.append("/next.png\" border=\"0\" alt=\"");
                    sb.append(nasObj.getCode("nextunread"));
                    sb.append("\" title=\"");
                    sb.append(nasObj.getCode("nextunread"));
                    sb.append("\"></a>&nbsp;&nbsp;");
                }
            }
            nasObj.global.put("nextMsgs", nextMsgs);
        }
        sb.append("&nbsp;</td>\n");
        sb.append("</tr>\n");
        sb.append("</table>\n");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        sb.append("</table>\n");
        sb.append("</td>\n");
        sb.append("</tr>\n");
        sb.append("</table>\n");
        wLine(sb.toString());
        sb = null;
    }

    /**
     * Pairs of text and image: even indexes hold the emoticon, the next index holds its file under
     * imgDir/smilies.
     */
    private static final String[] emoticons = { ";-)", "20.gif", ";)", "20.gif", ":-D", "19.gif", ":D", "19.gif",
            ":-)", "18.gif", ":)", "18.gif", ":-(", "14.gif", ":(", "14.gif", ":-O", "09.gif", ":O", "09.gif", ":-*",
            "07.gif" };

    /**
     * Replaces each emoticon that starts the line or follows a space with an image tag. "hi :)"
     * becomes "hi " plus the tag for 18.gif. Each search resumes after the matched text, and any
     * exception returns the line as changed so far.
     */
    private String filterEmoticons(String line){
        try{
            int pos;
            for(int a = 0; a < emoticons.length; a = a+2){
                int posb = 0;
                while(line.indexOf(emoticons[a], posb) != -1){
                    pos = line.indexOf(emoticons[a], posb);
                    posb = pos+emoticons[a].length();
                    if(pos == 0 || (pos > 0 && String.valueOf(line.charAt(pos-1)).equals(" "))){
                        line = line.substring(0, pos)+"<img src=\""+nasObject.imgDir+"/smilies/"+
                                emoticons[a+1]+"\" align=\"absmiddle\">"+
                                line.substring(pos+emoticons[a].length(), line.length());
                    }
                }
            }
        }
        catch(Exception e){ }
        return line;
    }

    /**
     * Rewrites every src="cid:X" to src="<attach URL>&cid=X", which the cid overload of
     * getAttachment serves. spos skips the five characters of src=" and the id starts four
     * characters later, after "cid:". Each rewrite removes one "cid:", so the loop ends after at
     * most 101 rewrites. A missing closing quote throws and returns the line as rewritten so far.
     */
    private String filterInlineImages(String line){
        try{
            int counter = 0;
            while(line.toLowerCase().indexOf("src=\"cid:") != -1 && counter <= 100){
                int spos = line.toLowerCase().indexOf("src=\"cid:")+5;
                int epos = line.indexOf("\"", spos);
                String cid = line.substring(spos+4, epos);
                line = line.substring(0, spos)+nasObj.getUrl()+"&SITE=attach"+"&fid="+folderID+"&mid="+
                        mailID+"&cid="+cid+line.substring(epos, line.length());
                counter++;
            }
        }
        catch(Exception e){}
        return line;
    }

    /**
     * For an unread message that asks for a disposition notification, when the user's disposition
     * setting is "1", builds a receipt in the compose store and writes a script that opens a popup
     * to send it. Any error skips the whole notice quietly.
     */
    private void checkNotification(Message msg){
        try{
            if(!msg.isSet(Flags.Flag.SEEN) && getHeaderField(msg, "Disposition-Notification-To") != null &&
                    userSettings.getDisposition().equals("1")){
                String to = getHeaderField(msg, "Disposition-Notification-To");
                if(to!=null) {
                    try{
                        // When the header holds several addresses the last one wins. On a parse
                        // error the raw header value is used.
                        InternetAddress[] ia = InternetAddress.parse(to,false);
                        for(int a=0; a < ia.length; a++){
                            if(ia[a].getAddress()!=null)
                                to = ia[a].getAddress();
                        }
                    }
                    catch(Exception e){}
                }
                WebmailMessageStore wms = new WebmailMessageStore();
                wms.notification = true;
                // The compose UID returned by the store is passed in the popup URL so the popup
                // can find this prepared message.
                wms.composeUID = nasObjectOperations.getWMPObject(nasObj).addNewMessage(wms);
                wms.setTo(to);
                if(msg.getSubject() != null) wms.setSubject(webmailTools.decodeText(msg.getSubject()));
                // In-Reply-To becomes the original Message-ID, and References becomes the old
                // References plus that id, separated by a space.
                if(getHeaderField(msg, "MESSAGE-ID") != null){
                    String references = getHeaderField(msg, "MESSAGE-ID");
                    wms.setInReplyTo(references);
                    if(getHeaderField(msg, "REFERENCES") != null) references = getHeaderField(msg, "REFERENCES")+" "+references;
                    wms.setReferences(references);
                }
                // rec lists the To and Cc addresses. Without To it starts with "unknown", so a
                // Cc-only message gives "unknown, " followed by the Cc list.
                String rec = "unknown";
                if(msg.getRecipients(Message.RecipientType.TO) != null)
                    rec = WebmailMessageTools.getAllAddresses(msg.getRecipients(Message.RecipientType.TO));
                if(msg.getRecipients(Message.RecipientType.CC) != null)
                    rec = rec+", "+WebmailMessageTools.getAllAddresses(msg.getRecipients(Message.RecipientType.CC));
                wms.setMailText(new StringBuffer(nasObj.getCode("nottext1")+" "+rec+" "+nasObj.getCode("nottext2")));
                try{
                    String mua = InitWorker.getAppName()+" "+InitWorker.getAppVersion()+" - WebMail ("+
                            InitWorker.getAppCodename()+")";
                    long time = System.currentTimeMillis();
                    // The report fields are written to a temporary file named from the upload
                    // directory, the time, the context id and "0". The file is added as a
                    // message/disposition-notification part and recorded in the global map under
                    // DELETEUPLOADFILE plus the time. A failure here still opens the popup, only
                    // without that part.
                    String filename = ComfireConfig.getUploadDir()+"/tmp"+time+nasObj.getId()+"0"+".txt";
                    File f = new File(filename);
                    FileWriter fw = new FileWriter(f);
                    fw.write("Reporting-UA: "+WebmailTools.htmlFormat(mua)+"\n"+
                            "Final-Recipient: rfc822; "+rec+"\n"+
                            "Original-Message-ID: "+wms.getInReplyTo()+"\n"+
                            "Disposition: manual-action/MDN-sent-manually; displayed\n");
                    fw.close();
                    wms.addPart(-1, "message/disposition-notification", "MDNPart1.txt", filename, "0");
                    nasObj.global.put("DELETEUPLOADFILE"+time, filename);
                }
                catch(Exception ex){}
                wLine("<!-- DISPOSITION NOTIFICATION -->\n"+
                        "<script language=\"javascript\">\n"+
                        "WinFunc('DispositionNotification','" + nasObj.getUrl() +
                        "&SITE=notification"+
                        "&mid=" + mailID +
                        "&fid=" + folderID +
                        "&type=notification"+
                        "&act=notification"+
                        "&composeUID=" + wms.composeUID +
                        "',200,500,'yes','no','no','no');\n"+
                        "</script>\n");
            }
        }
        catch(Exception e){}
    }

    /**
     * For an unread message whose header holds a comma, the value is split at the first comma. "
     * 17 , abc" gives objectID "17" and memberTable "abc", both URL-encoded into a popup. Without
     * a comma, or on any error, nothing is written.
     */
    private void checkTaskConfirmation(Message msg){
        try{
            if(!msg.isSet(Flags.Flag.SEEN) && getHeaderField(msg, "X-OX-Remember") != null &&
                    getHeaderField(msg, "X-OX-Remember").indexOf(",") != -1){
                String remember = getHeaderField(msg, "X-OX-Remember");
                String objectID = remember.substring(0, remember.indexOf(",")).trim();
                String memberTable = remember.substring(remember.indexOf(",")+1, remember.length()).trim();
                wLine("<!-- TASK CONFIRMATION -->\n"+
                        "<script language=\"javascript\">\n"+
                        "WinFunc('OXRemember','" + nasObj.getUrl() +
                        "&SITE=slox_remember"+
                        "&objectID=" + WebmailTools.encodeUrl(objectID) +
                        "&memberTable=" + WebmailTools.encodeUrl(memberTable) +
                        "',300,500,'yes','no','no','no');\n"+
                        "</script>\n");

            }
        }
        catch(Exception e){}
    }

    private StringBuffer getvCardParameter(StringBuffer text){
        StringBuffer ret = new StringBuffer();
        BufferedReader br = null;
        try{
            String name = null, email = null, organisation = null, title = null;
            br = new BufferedReader(new StringReader(text.toString()));
            String line = "";
            while((line = br.readLine()) != null){
                line = line.trim();
                if(line.toUpperCase().startsWith("FN:")){
                    name = line.substring(line.indexOf(":")+1, line.length()).trim();
                }
                else if(line.toUpperCase().startsWith("ORG:")){
                    int pos = line.length();
                    if(line.indexOf(";") != -1) pos = line.indexOf(";");
                    organisation = line.substring(line.indexOf(":")+1, pos).trim();
                }
                else if(line.toUpperCase().startsWith("EMAIL;")){
                    email = line.substring(line.indexOf(":")+1, line.length()).trim();
                }
                else if(line.toUpperCase().startsWith("TITLE:")){
                    title = line.substring(line.indexOf(":")+1, line.length()).trim();
                }
            }
            if(name != null){
                ret.append(name+" ");
                if(email == null) ret.append("\n");
            }
            if(email != null){
                ret.append("<"+email+">\n");
            }
            if(organisation != null){
                ret.append(organisation+"\n");
            }
            if(title != null){
                ret.append(title+"\n");
            }
        }
        catch(Exception e){
            return text;
        }
        finally{
            try{
                if(br != null) br.close();
            }
            catch(IOException ioe){}
        }
        return ret;
    }

    /** The mail's HTML with only safe elements and attributes: no scripts, event handlers or javascript links. */
    private static String cleanHtml(String html){
        // Pretty printing is off so the cleaned HTML keeps its own line breaks for
        // writeTextToPage's per-line steps.
        return Jsoup.clean(html, "", SAFE_HTML, new Document.OutputSettings().prettyPrint(false));
    }

    /** The text for a javascript string in single quotes inside an HTML attribute. */
    private static String jsAttr(String text){
        // Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
        // again. "O'Neil" becomes "O\'Neil" and is then HTML-escaped for the attribute.
        return WebmailTools.htmlFormat(text.replace("\\", "\\\\").replace("'", "\\'"));
    }

    /**
     * Writes UTF-8 markup and flushes after every call, but only while writeToPage is true. Header
     * blocks, toolbars and scripts are therefore silent in a download walk. I/O errors are
     * ignored, so a failed write does not stop the walk.
     */
    private void wLine(String msg){
        try{
            if(writeToPage){
                nasObj.out.write(msg.getBytes("UTF-8"));
                nasObj.out.flush();
            }
        }
        catch(java.io.IOException ioe){}
    }
}
