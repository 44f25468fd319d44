/*
 * Drives the webmail compose cycle through a per-user context. Its user map carries request
 * values, its global map carries values kept between requests, and it also supplies the output
 * stream and a database connection. loadMessageData creates a compose entry and registers it under
 * a composeUID. When the request names an original message, it also reads that message over IMAP
 * and prefills recipients, subject, quoted body and attachment list. Later requests pass that
 * composeUID: writeMessageData renders one form field per call, the attachment methods import,
 * delete and list parts, and sendMessage builds a MIME message and either sends it over SMTP or
 * appends it as a draft. Once a send or draft save finishes without an error, sendMessage deletes
 * the entry's temporary files and removes the entry.
 */
package com.calralia.webmail;

import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.webmail.data.WebmailMessageManagement;
import com.calralia.webmail.data.WebmailMessageStore;
import com.calralia.webmail.data.WebmailUserSettings;
import com.calralia.webmail.imap.DefaultIMAPConnection;
import com.calralia.webmail.message.html2text;
import com.calralia.webmail.utils.WebmailTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Keeps no per-message state of its own; each public call finds the current compose entry again
 * through the composeUID request value, except loadMessageData, which creates it.
 */
public class ComposeMessage{

	/**
	 * Shared with the caller for the whole request: name selects the field being rendered, value
	 * receives the rendered text, user holds request values, global holds values read or left for
	 * other requests, and out receives streamed output.
	 */
	private nasObject context;
	/**
	 * Set by loadMessageData, writeMessageData and sendMessage; the private helpers and the public
	 * getSender read it, so one of those three must have run first on this instance.
	 */
	private WebmailUserSettings wus;
	/**
	 * Instance used for the row style in writeAttachmentData; the other WebmailTools calls in this
	 * class are static.
	 */
	private WebmailTools wmt = new WebmailTools();

	public ComposeMessage(nasObject context){
		this.context=context;
	}

	/**
	 * Streams a JavaScript progress script to the response while it builds the entry, then
	 * redirects two frames. Order matters: the entry must be registered and filled before the
	 * redirect lines name its composeUID, because the next pages look it up by that key.
	 */
	public void loadMessageData(){
		// Output goes straight to the stream through write, so the template value is emptied
		// rather than used.
		context.value="";
		write("changeState('10','Init object data ...');\n\n");
		wus = nasObjectOperations.getWUSObject(context);
		WebmailMessageStore wms = new WebmailMessageStore();
		// The returned key is the composeUID that every later method reads back from the request.
		wms.composeUID = nasObjectOperations.getWMPObject(context).addNewMessage(wms);
		// Exactly one mode flag is set; a missing or unknown act gives is_new. For example,
		// act=replyall sets only replyall, so code that treats both reply kinds alike has to test
		// reply and replyall together.
		if(context.user.containsKey("act")){
			String act = (String)context.user.get("act");
			if(act.equals("reply"))
				wms.reply=true;
			else if(act.equals("replyall"))
				wms.replyall=true;
			else if(act.equals("forward"))
				wms.forward=true;
			else if(act.equals("loaddraft"))
				wms.draft=true;
			else if(act.equals("notification"))
				wms.notification=true;
			else
				wms.is_new=true;
		}else{
			wms.is_new=true;
		}
		// Every mode except is_new, including notification, takes mid as the original message. The
		// folder is only resolved when fid is present; without it, folder stays null and nothing
		// is fetched.
		if(!wms.is_new){
			wms.messageID = (String)context.user.get("mid");
			if(context.user.containsKey("fid"))
				wms.folder = 
				nasObjectOperations.getWFMObject(context).getFullName((String)context.user.get("fid"));
		}
		write("changeState('30','Retrieve message from server ...');\n\n");
		WebmailMessageManagement wmm = new WebmailMessageManagement();
		// If either value is missing, nothing is fetched, and fillStoreObject works with whatever
		// wmm holds.
		if(wms.messageID!=null && wms.folder!=null){
			Folder folder = null;
			DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(context);
			Store imapStore = null;
			try{
				imapStore = wdic.connect();
				folder = imapStore.getFolder(wms.folder);
				// Read-write is tried first; if the server refuses, the folder opens read-only,
				// which is enough for reading the message.
				if(!folder.isOpen())
					try{ folder.open(Folder.READ_WRITE); }catch(MessagingException me){ folder.open(Folder.READ_ONLY); }

				if(wms.messageID!=null){
					write("changeState('50','Split mail data ...');\n\n");
					// mid is an IMAP UID. A non-numeric value throws here, the exception is only
					// printed, and the compose page is still filled from the empty extraction.
					Message msg = ((UIDFolder)folder).getMessageByUID(Long.parseLong(wms.messageID));
					// The extractor fills wmm: fillStoreObject reads store 0 as the original
					// message and treats any later stores as embedded messages.
					ComposeMessageExtract me = new ComposeMessageExtract(wmm,wus,context);
					me.dumpMessage(msg);
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Runs after success and after failure, so the folder is closed without expunging
				// and the store goes back through wdic; close errors are swallowed.
				try{ 
					if(folder != null && folder.isOpen()) folder.close(false); 
					if(imapStore != null) wdic.close(imapStore);
				}catch(MessagingException mesx){}
			}
		}
		write("changeState('70','Fill object data ...');\n\n");
		// Runs even if the fetch failed, so new mails and failed fetches take the same fill path.
		fillStoreObject(wmm,wms);
		wmm=null;
		write("changeState('90','Clear temporary objects ...');\n\n");
		write("changeState('100','Done ...');\n");
		// The compose frame loads the main compose page and this frame loads a refresh page; both
		// URLs carry the composeUID that later requests use.
		write("parent.frames.nmail.location.href=\""+context.getUrl()+"&SITE=nmail_main&composeUID="+wms.composeUID+"\";\n");
            	write("location.href=\""+context.getUrl()+"&SITE=refresh&composeUID="+wms.composeUID+"\";\n");
	}

	/**
	 * Copies recipients, subject, sender, threading headers, quoted body, signature and attachment
	 * list from the extracted stores into the new entry, choosing each rule from the mode flags
	 * set in loadMessageData.
	 */
	private void fillStoreObject(WebmailMessageManagement wmm, WebmailMessageStore wms){
		// Store 0 is the original message; every rule below reads its fields from it.
		WebmailMessageStore owms=wmm.getStore(0);
		// A non-blank Reply-To wins over From. For example, Reply-To "list@x" and From "a@y" give
		// To "list@x", while a blank Reply-To gives "a@y".
		if(wms.reply||wms.replyall){
			if(owms.getReplyTo()!=null&&owms.getReplyTo().trim().length()!=0){
				wms.setTo(owms.getReplyTo());
			}else if(owms.getFrom()!=null){
				wms.setTo(owms.getFrom());
			}
		}else if(wms.draft&&owms.getTo()!=null){
			wms.setTo(owms.getTo());
		}else if(context.global.containsKey("to")){
			wms.setTo(context.global.get("to").toString());
			context.global.remove("to");
		}
		// replyall moves the original To into CC and appends the original CC, then strips anything
		// already in To and the user's own addresses. Example: original To "me@x, b@y", CC "c@z",
		// From "a@w", where me@x is one of the user's addresses. Then To is "a@w", CC becomes
		// "me@x, b@y, c@z" and is reduced to "b@y, c@z".
		if(wms.draft||wms.replyall){
			if(wms.replyall&&owms.getTo()!=null)
				wms.setCC(owms.getTo());
			if(owms.getCC()!=null){
				if(wms.getCC()!=null)
					wms.setCC(wms.getCC()+", "+owms.getCC());
				else
					wms.setCC(owms.getCC());
			}
			wms.setCC(removeDoubleAddresses(wms.getTo(),wms.getCC()));
		}
		// Only drafts and reply-all keep the original BCC; other modes start with none.
		if(wms.draft||wms.replyall){
			if(owms.getBCC()!=null)
				wms.setBCC(owms.getBCC());
		}
		// Subject rules: a new mail gets "", drafts and notifications keep the original, and a
		// forward of "Hi" becomes "[Fwd: Hi]". A reply gets "Re: " unless the subject already
		// starts with RE: or AW: in any case, so "aw: Hi" stays unchanged.
		String subject="";
		if(!wms.is_new&&owms.getSubject()!=null)
			subject=owms.getSubject();
		if(!wms.is_new&&!wms.notification&&!wms.draft){
			if(wms.forward)
				wms.setSubject("[Fwd: "+subject+"]");
			else if(!subject.toUpperCase().startsWith("RE:")&&!subject.toUpperCase().startsWith("AW:"))
				wms.setSubject("Re: "+subject);
			else
				wms.setSubject(subject);
		}else{
			wms.setSubject(subject);
		}
		// These defaults from the settings are shown once by writeMessageData, which then clears
		// them on the entry.
		wms.appendvCard(wus.appendvCard());
		wms.dispositionNotification(wus.dispositionNotification());

		// The sender is the first of the user's own addresses found in the original To, then in
		// the original CC, and otherwise the default address. For example, To "b@y, me2@x" with
		// me2@x among the user's addresses gives From me2@x. The assignment inside the condition
		// lets the found value be reused.
		String sender=null;
		if(!wms.is_new && 
		    owms.getTo()!=null && (sender=findSenderAddress(owms.getTo()))!=null){
			wms.setFrom(sender);
		}else if(!wms.is_new && 
		    owms.getCC()!=null && (sender=findSenderAddress(owms.getCC()))!=null){
			wms.setFrom(sender);
		}else{
			wms.setFrom(wus.getDefaultMail());
		}		

		// Threading values are copied unchanged from the original store; sendMessage later writes
		// them as In-Reply-To and References headers.
		if(wms.reply||wms.replyall){
			if(owms.getInReplyTo()!=null)
				wms.setInReplyTo(owms.getInReplyTo());
			if(owms.getReferences()!=null)
				wms.setReferences(owms.getReferences());
		}
		// HTML quoting needs both the global flag set to exactly "true" and the user's HTML
		// compose setting. Any other flag value is removed here, and canComposeHtml in
		// writeMessageData only tests whether the key is present.
		boolean isHtmlReply=false;
		StringBuffer mailtext = new StringBuffer(1000);
		if(context.global.containsKey("supportHtmlCompose") && 
				context.global.get("supportHtmlCompose").toString().equals("true")){
			if(wus.composeHtmlMessage()){
				isHtmlReply=true;
			}
		}else{
			context.global.remove("supportHtmlCompose");
		}
		// A body is built for drafts, inline forwards, and replies when quoting is enabled; all
		// other cases start empty apart from the signature.
		if(wms.draft || (wms.forward&&wus.forwardInline()) || 
				(wus.quotation()&&(wms.reply||wms.replyall))){
			int size=wmm.size();
			// Drafts and forwards use only the first store, while replies quote every store. A
			// reply whose extraction produced three stores gets three quoted blocks, separated by
			// blank lines.
			if(size>0 && (wms.draft||wms.forward)) size=1;
			for(int msgIndex=0;msgIndex<size;msgIndex++){
				WebmailMessageStore tmp_wms = wmm.getStore(msgIndex);
				StringReader sr=null;
				// Source priority: HTML (only in HTML mode with preview on and HTML present), then
				// plain text, then HTML converted to text, then nothing. Choosing a text source
				// turns isHtmlReply off for the rest of the loop, so later stores are also quoted
				// as text.
				if(isHtmlReply&&wus.htmlPreview()&&tmp_wms.getHTMLMailText().length()!=0){
					String htmlText=tmp_wms.getHTMLMailText().toString();
					// Keeps only the inner body. For "<html><body bgcolor=x>Hi</body></html>", the
					// last "<body" is found, the cut starts after its ">", and the later "</body>"
					// cut leaves "Hi". If no ">" follows, end is 0 and the whole string is kept.
					if(htmlText.toLowerCase().indexOf("<body")!=-1){
						int start = htmlText.toLowerCase().lastIndexOf("<body");
						int end = htmlText.indexOf(">",start)+1;
						htmlText = htmlText.substring(end,htmlText.length());
					}
					if(htmlText.toLowerCase().indexOf("</body>")!=-1)
						htmlText = htmlText.substring(0,htmlText.toLowerCase().indexOf("</body>"));
					if(wms.forward || wms.draft){
						/* forwarded and draft text stays unquoted */
					}else{
						// Replies are wrapped in a blockquote with a left border instead of "> "
						// prefixes, because in HTML mode the loop below leaves lines unchanged.
						htmlText = "<blockquote style=\"PADDING-RIGHT: 5px; "+
							"PADDING-LEFT: 5px; MARGIN-LEFT: 5px; BORDER-LEFT: #0026ff "+
							"2px solid; MARGIN-RIGHT: 5px\">"+htmlText+"</blockquote><br>";
					}
					sr = new StringReader(htmlText);
				}else if(tmp_wms.getMailText().length()!=0){
					sr = new StringReader(tmp_wms.getMailText().toString());
					isHtmlReply=false;
				}else if(tmp_wms.getHTMLMailText().length()!=0){
					StringBuffer ttext = new StringBuffer();
					try{
						html2text parser = new html2text(ttext);
						new ParserDelegator().parse(
							new StringReader(tmp_wms.getHTMLMailText().toString()),parser, true);
					}catch(Exception e){}
					tmp_wms.setMailText(ttext);
					sr = new StringReader(ttext.toString());
					isHtmlReply=false;
				}else{
					sr = new StringReader("");
				}

				// The forward header always describes store 0, the original, whichever store is
				// being quoted; the labels come from the localized codes.
				if(wms.forward){
					mailtext.append("\n\n");
					mailtext.append("-------- "+context.getCode("original_message")+" --------\n");
					mailtext.append(context.getCode("a0015")+": "+
							WebmailTools.htmlFormat(owms.getFrom())+"\n");
					mailtext.append(context.getCode("a0020")+": "+
							WebmailTools.htmlFormat(owms.getTo())+"\n");
					if(owms.getCC()!=null)
						mailtext.append(context.getCode("cc")+": "+owms.getCC()+"\n");
					mailtext.append(context.getCode("a0017")+": "+
							owms.getSentDate()+"\n");
					mailtext.append(context.getCode("a0016")+": "+
							WebmailTools.htmlFormat(owms.getSubject())+"\n");
					mailtext.append("\n\n");
				}else if(!wms.draft&&tmp_wms.getFrom()!=null){
					String rht=context.getCode("reply_header_text");
					rht=WebmailTools.replaceString(rht,"${date}",tmp_wms.getSentDate());
					rht=WebmailTools.replaceString(rht,"${from}",WebmailTools.htmlFormat(tmp_wms.getFrom()));
					mailtext.append(rht+"\n\n");
				}
				// In text mode each line gets "> " for replies, is HTML-escaped and ends with
				// "\n"; drafts and forwards are only escaped. In HTML mode lines are concatenated
				// without added newlines, because the markup carries the layout.
				try{
					BufferedReader br = new BufferedReader(sr);
					String line="";
					while ((line=br.readLine())!=null){
						if(!isHtmlReply){
							if(!wms.draft&&!wms.forward)
								line = "> "+line;
							line = WebmailTools.htmlFormat(line);
						}
						mailtext.append(line);
						if(!isHtmlReply) mailtext.append("\n");
					}
					// Adds a separator after each store except the last one.
					if(msgIndex<wmm.size()-1) mailtext.append("\n");
					br.close();
					sr.close();
				}catch(Exception exe) {}
			}
		}
		// The user's configured signature is looked up by user name; drafts and notifications skip
		// it. A database error leaves the body without a signature.
		if(!wms.draft&&!wms.notification){
			try{
				PreparedStatement st = context.con.prepareStatement("select stext from signature where text(object_id) in (select signature from usrdata where username = ?) AND stext IS NOT NULL");
				st.setString(1,context.getUser());
				ResultSet rs = st.executeQuery();
				if(rs.next()){
					// With "below", the body becomes body + "\n\n" + signature; any other setting
					// gives "\n\n" + signature + "\n\n" + body.
					if(wus.signaturePosition().equals("below"))
					  mailtext.append("\n\n"+rs.getString(1));
					else
					  mailtext.insert(0,"\n\n"+rs.getString(1)+"\n\n");
				}
				rs.close();
				st.close();
			}catch(SQLException sqle){}
		}
		// Stored with raw newlines; writeMessageData turns them into <br> when the form is
		// rendered.
		wms.setMailText(mailtext);
		// A forward that is not inline gets one placeholder part of type message/rfc822 with no
		// file location and size "(unknown)"; sendMessage turns it into the attached original.
		// Drafts and inline forwards copy the original's part list instead.
		if(wms.forward||wms.draft){
			if(!wus.forwardInline()&&!wms.draft){
				wms.addPart(1,"message/rfc822",subject,null,"(unknown)");
			}else{
				for(int msgIndex=0;msgIndex<wmm.size();msgIndex++){
					WebmailMessageStore twms = wmm.getStore(msgIndex);
					if(msgIndex==0&&twms.getPartCount()!=0)	{
						for(int i=0;i<twms.getPartCount();i++){
							int pl = Integer.parseInt(twms.getPartElement(i,"partLevel").toString());
							String file=twms.getPartElement(i,"filename").toString();
							String fileLocation=(String)twms.getPartElement(i,"fileLocation");
							String size=twms.getPartElement(i,"size").toString();
							String mime=twms.getPartElement(i,"content-type").toString();
							// Sizes are stored in bytes and shown in KB using the user's locale;
							// "2048" becomes 2 formatted for the language.
							wms.addPart(pl,mime,file,fileLocation,WebmailTools.formatNumber((Double.parseDouble(size)/1024),context.getLanguage()));
						}
					}else if(msgIndex>=1){
						// Later stores are embedded messages; each becomes a placeholder part at
						// its partLevel, which sendMessage uses to fetch that part from the
						// original.
						wms.addPart(twms.partLevel,"message/rfc822",twms.getSubject(),null,"(unknown)");
					}
				}
			}
		}
	}

	/**
	 * Returns dst without the entries that match any src address (InternetAddress.equals, which
	 * ignores the case of the address) or that exactly match one of the user's own addresses. If
	 * src parses to no addresses, the loop never runs and nothing is removed.
	 */
	private String removeDoubleAddresses(String src, String dst){
		String retVal="";
		try{
			// A null on either side, and any parse error below, returns dst unchanged.
			if(src==null || dst==null) return dst;
			Vector iaddr=new Vector();
			if(wus.getAllEmailAddresses()!=null)
				iaddr=wus.getAllEmailAddresses();
			InternetAddress[] srcIA=InternetAddress.parse(src,false);
			InternetAddress[] dstIA=InternetAddress.parse(dst,false);
			for(int srcIndex=0;srcIndex<srcIA.length;srcIndex++){
				for(int dstIndex=0;dstIndex<dstIA.length;dstIndex++){
					if(srcIA[srcIndex].equals(dstIA[dstIndex])){
						dstIA[dstIndex]=null;
					}else{
						for(int addrIndex=0;addrIndex<iaddr.size();addrIndex++){
							if(dstIA[dstIndex]!=null){
								if(dstIA[dstIndex].
									getAddress().equals(iaddr.elementAt(addrIndex).toString()))
									dstIA[dstIndex]=null;
							}
						}
					}
				}
			}
			// Survivors are joined with ", " in their parsed form, so display names and quoting
			// are normalized.
			for(int outIndex=0;outIndex<dstIA.length;outIndex++){
				if(dstIA[outIndex]!=null){
					retVal+=dstIA[outIndex].toString();
					if(outIndex!=dstIA.length-1)
						retVal+=", ";
				}
			}
		}catch(Exception exe){ return dst; }
		return retVal;
	}

	/**
	 * Returns the bare address of the first entry in src that is exactly, case for case, one of
	 * the user's addresses. It returns null on null input, when no address list exists, when
	 * nothing matches, or when src cannot be parsed.
	 */
	private String findSenderAddress(String src){
		String retVal=null;
		try{
			if(src==null || wus.getAllEmailAddresses()==null) return retVal;
			Vector iaddr=wus.getAllEmailAddresses();
			InternetAddress[] srcIA=InternetAddress.parse(src,false);
			for(int index=0;index<srcIA.length;index++){
				if(srcIA[index]!=null && 
				    iaddr.contains(srcIA[index].getAddress()))
					return srcIA[index].getAddress();
			}
		}catch(Exception exe){ return null; }
		return retVal;
	}

	/**
	 * Renders the form field named by context.name into context.value. A value in the request (a
	 * re-submitted form) wins over the entry. Values taken from the entry are cleared afterwards,
	 * so each prefilled value appears only on the first render.
	 */
	public void writeMessageData(){
		wus = nasObjectOperations.getWUSObject(context);
		WebmailMessageStore wms = nasObjectOperations.getWMPObject(context).getMessage((String)context.user.get("composeUID"));
		// The to, cc and bcc branches work alike: trim, strip one trailing comma, then
		// HTML-escape.
		if(context.name.equals("to")){
			context.value="";
			if(context.user.containsKey("to")){
				context.value = context.user.get("to").toString().trim();
			}else{
				if(wms.getTo() != null){
					context.value = wms.getTo().trim();
					wms.setTo(null);
				}
			}
			// Removes a single trailing comma: "a@x, b@y," becomes "a@x, b@y", but "a@x,," keeps
			// one comma.
			if(context.value.length()!=0){
	   		    if(context.value.substring(context.value.length()-1,context.value.length()).equals(","))
				context.value = context.value.substring(0,context.value.length()-1);
			}
			context.value = WebmailTools.htmlFormat(context.value);
		}else if(context.name.equals("cc")){
			context.value="";
			if(context.user.containsKey("cc")){
				context.value = context.user.get("cc").toString().trim();
			}else{
				if(wms.getCC() != null){
					context.value = wms.getCC().trim();
					wms.setCC(null);	
				}
			}
			if(context.value.length()!=0){
	   		    if(context.value.substring(context.value.length()-1,context.value.length()).equals(","))
				context.value = context.value.substring(0,context.value.length()-1);
			}
			context.value = WebmailTools.htmlFormat(context.value);
		}else if(context.name.equals("bcc")){
			context.value="";
			if(context.user.containsKey("bcc")){
				context.value = context.user.get("bcc").toString().trim();
			}else{
				if(wms.getBCC() != null){
					context.value = wms.getBCC().trim();
					wms.setBCC(null);
				}
			}
			if(context.value.length()!=0){
	   		    if(context.value.substring(context.value.length()-1,context.value.length()).equals(","))
				context.value = context.value.substring(0,context.value.length()-1);
			}
			context.value = WebmailTools.htmlFormat(context.value);
		}else if(context.name.equals("subject")){
			context.value="";
			if(context.user.containsKey("subject")){
				context.value = context.user.get("subject").toString().trim();
			}else{
				if(wms.getSubject() != null){
					// Unlike the request value, the subject taken from the entry is not trimmed,
					// so a stored subject keeps leading spaces.
					context.value = wms.getSubject();
					wms.setSubject(null);
				}
			}
			context.value= WebmailTools.htmlFormat(context.value);
		}else if(context.name.equals("canComposeHtml")){
			// Only the presence of the key is tested; fillStoreObject and sendMessage remove it
			// when its value is not "true".
			if(context.global.containsKey("supportHtmlCompose")&&wus.composeHtmlMessage())
				context.value="true";
			else		
				context.value="false";			
		}else if(context.name.equals("sendformat")){
			// Priority order: the request, then the user's compose type when HTML composing is
			// allowed, then "text".
			if(context.user.containsKey("sendformat")){
				context.value=context.user.get("sendformat").toString();
			}else{
				if(context.global.containsKey("supportHtmlCompose")&&
					wus.composeHtmlMessage()&&wus.getComposeType()!=null){
					context.value=wus.getComposeType();
				}else{
					context.value = "text";
				}
			}
		}else if(context.name.equals("vcard")){
			// Produces the attribute fragment " checked" with its leading space, ready to append
			// inside the input tag; the entry's flag is cleared after the first render.
			context.value="";
			if(context.user.containsKey("vcard")){
				context.value=" checked";
			}else{
				if(wms.appendvCard()){
					context.value=" checked";
					wms.appendvCard(false);
				}
			}		
		}else if(context.name.equals("disposition_notif")){
			// Uses the same consume-once pattern as vcard for the read-receipt checkbox.
			if(context.user.containsKey("disposition_notif")){
				context.value=" checked";
			}else{
				if(wms.dispositionNotification()){
					context.value=" checked";
					wms.dispositionNotification(false);
				}				
			}
		}else if(context.name.equals("encoding")){
			// When the configuration forbids choosing a charset, a hidden placeholder input is
			// emitted instead of the selector row.
			if(InitWorker.conf.userCanSelectEncoding()){
				if(context.user.containsKey("encoding"))
					context.value= getEncoding(InitWorker.conf.getAvailableEncodings(),(String)context.user.get("encoding"));
				else
					context.value= getEncoding(InitWorker.conf.getAvailableEncodings(),"");
			}else
				context.value= "<input type=\"hidden\" name=\"blank\" value=\"blank\">";
		}else if(context.name.equals("sender")){
			// Builds the option list through getSender, preselecting the submitted address or the
			// sender chosen by fillStoreObject.
			context.value="";
			if(context.user.containsKey("sender_address")){
				context.value=getSender(context.user.get("sender_address").toString());
			}else{
				if(wms.getFrom()!=null){
					context.value=getSender(wms.getFrom());
					wms.setFrom(null);
				}
			}
		}else if(context.name.equals("priority")){
			// The literal "null" makes getPriority preselect normal priority.
			context.value="";
			if(context.user.containsKey("priority")){
				context.value=getPriority((String)context.user.get("priority"));
			}else{
				if(wms.getPriority()!=null){
					context.value=getPriority(wms.getPriority());
					wms.setPriority(null);
				}else{
					context.value=getPriority("null");
				}
			}
		}else if(context.name.equals("mailtext")){
			// The submitted text wins over the entry; only the latter is consumed.
			context.value="";
			String mailtext="";
			if(context.user.containsKey("mailtext")){
				mailtext=context.user.get("mailtext").toString();
			}else{
				if(wms.getMailText()!=null){
					mailtext=wms.getMailText().toString();
					wms.setMailText(null);
				}
			}
			// A numeric signature id from the request adds that signature using the user's
			// position setting. A non-numeric id or a database error is ignored, leaving the text
			// unchanged.
			if(context.user.containsKey("signature")){
				try{
					long signatureId = Long.parseLong(context.user.get("signature").toString());
					PreparedStatement st = context.con.prepareStatement("SELECT stext FROM signature WHERE object_id = ? AND stext IS NOT NULL");
					st.setLong(1,signatureId);
					ResultSet rs = st.executeQuery();
					if(rs.next()){
						if(wus.signaturePosition().equals("below"))
						  mailtext+="\n\n"+rs.getString(1);
						else
						  mailtext="\n\n"+rs.getString(1)+"\n\n"+mailtext;
					}
					rs.close();
					st.close();
				}catch(SQLException | NumberFormatException sqle){}
			}
			// Apostrophes become &#39;, and line breaks become <br>. "\r\n" is handled before "\n"
			// and "\r", so "a\r\nb" becomes "a<br>b" rather than two breaks.
			mailtext = WebmailTools.replaceString(mailtext,"'","&#39;");
			mailtext = WebmailTools.replaceString(mailtext,"\r\n","<br>");
			mailtext = WebmailTools.replaceString(mailtext,"\n","<br>");
			mailtext = WebmailTools.replaceString(mailtext,"\r","<br>");
			context.value=mailtext;
		}
	}

	/**
	 * Builds a charset table row whose select preselects the entry equal to sEncoding; an empty
	 * string preselects none. An empty list gives the hidden placeholder input.
	 */
	private String getEncoding(Vector v,String sEncoding){
		String retVal="";
		if(v.size()>0){
			retVal="<tr>\n<td align=\"right\">"+context.getCode("charset")+":</td>\n";
			retVal+="<td align=\"left\"><select name=\"encoding\">\n";
			int index;
			for(index=0;index<v.size();index++){
				if(sEncoding.equals(v.elementAt(index))){
					retVal+="<option value=\""+v.elementAt(index)+"\" selected>"+v.elementAt(index)+"</option>\n";
				}else{
					retVal+="<option value=\""+v.elementAt(index)+"\">"+v.elementAt(index)+"</option>\n";
				}
			}
			retVal+="</select>\n</td>\n</tr>\n";
		}else{
			retVal="<input type=\"hidden\" name=\"blank\" value=\"blank\">";
		}
		return retVal;
	}	

	/**
	 * Emits options from 5 (lowest) to 1 (highest) and preselects by the first character. For
	 * example, "2 (high)" selects option 2, "null" selects 3, and a value such as "7" selects
	 * none.
	 */
	private String getPriority(String priority) {
		String retval="";
		if(priority.startsWith("5"))
			retval+="<option value=\"5 (lowest)\" selected> 5 ("+context.getCode("prio1")+")</option>\n";
		else
			retval+="<option value=\"5 (lowest)\"> 5 ("+context.getCode("prio1")+")</option>\n";
		if(priority.startsWith("4"))
			retval+="<option value=\"4 (low)\" selected> 4 ("+context.getCode("prio2")+")</option>\n";
		else
			retval+="<option value=\"4 (low)\"> 4 ("+context.getCode("prio2")+")</option>\n";
		if(priority.startsWith("3") || priority.equals("null"))
			retval+="<option value=\"3 (normal)\" selected> 3 ("+context.getCode("prio3")+")</option>\n";
		else
			retval+="<option value=\"3 (normal)\"> 3 ("+context.getCode("prio3")+")</option>\n";
		if(priority.startsWith("2"))
			retval+="<option value=\"2 (high)\" selected> 2 ("+context.getCode("prio4")+")</option>\n";
		else
			retval+="<option value=\"2 (high)\"> 2 ("+context.getCode("prio4")+")</option>\n";
		if(priority.startsWith("1"))
			retval+="<option value=\"1 (highest)\" selected> 1 ("+context.getCode("prio5")+")</option>\n";
		else
			retval+="<option value=\"1 (highest)\"> 1 ("+context.getCode("prio5")+")</option>\n";
		return retval;
	}

	/**
	 * With no address list, or an empty one, the only option is the primary address, unselected.
	 * Otherwise every listed address becomes an option, selected when it equals sender exactly.
	 */
	public String getSender(String sender){
		String retval="";
		if(wus.getAllEmailAddresses()==null || wus.getAllEmailAddresses().size()==0){
			retval="<option value=\""+wus.getEmailAddress()+"\">"+wus.getEmailAddress()+"</option>";
		}else{
			Vector v=wus.getAllEmailAddresses();
			for(int index=0;index<v.size();index++){
				if(sender.equals(v.elementAt(index))){
					retval+="<option value=\""+v.elementAt(index)+"\" selected>"+v.elementAt(index)+"</option>";
				}else{
					retval+="<option value=\""+v.elementAt(index)+"\">"+v.elementAt(index)+"</option>";
				}
			}
		}
		return retval;
	}

	/**
	 * Moves one uploaded file into the upload directory and records it as a part with level -1.
	 * The request must carry the client file name (NAS_FILE) and the server path of the upload
	 * (NAS_FILE_UPLOAD_NAME); without both it returns at once.
	 */
	public void importAttachment(){
		try{
			WebmailMessageStore wms = nasObjectOperations.getWMPObject(context).getMessage((String)context.user.get("composeUID"));
			if(!context.user.containsKey("NAS_FILE") || !context.user.containsKey("NAS_FILE_UPLOAD_NAME"))
				return;
			String filename = context.user.get("NAS_FILE_UPLOAD_NAME").toString();
			String fileorg = context.user.get("NAS_FILE").toString();
			String filemime="";
			String ftype="";
			// The extension is taken from the last "." of the client name, dot included, before
			// the path is stripped. "C:\docs\report.pdf" gives ".pdf" and the name "report.pdf";
			// backslash paths are checked before slash paths.
			if(fileorg.indexOf(".")!=-1)
				ftype=fileorg.substring(fileorg.lastIndexOf("."),fileorg.length());
			if(fileorg.indexOf("\\")!=-1)
				fileorg = fileorg.substring(fileorg.lastIndexOf("\\")+1,fileorg.length()).trim();
			else if(fileorg.indexOf("/")!=-1)
				fileorg = fileorg.substring(fileorg.lastIndexOf("/")+1,fileorg.length()).trim();
			if(context.user.containsKey("NAS_FILE_MIME_TYPE"))
				filemime = context.user.get("NAS_FILE_MIME_TYPE").toString();
			long time=System.currentTimeMillis();
			File f = new File(filename);
			// An empty or missing upload adds no part; the file is deleted.
			if(f.length()<=0){
				f.delete();
				return;
			}
			File ud = new File(ComfireConfig.getUploadDir()+"/");
			// If the directory is missing and cannot be created, the failure is logged and the
			// upload is left where it is.
			if(!ud.exists() && !ud.isDirectory()){
				if(!ud.mkdirs()){
					ComfireLogger.log("ERROR: ATTACHMENT: Unable to create the needed upload dir '"+ComfireConfig.getUploadDir()+"/'",1);
					return;
				}
			}
			// The size is computed before the move, in KB for the user's locale.
			String size = WebmailTools.formatNumber((f.length()/1024.0),context.getLanguage());
			// A name built from time, context id and part count is the fallback. It is replaced by
			// createTempFile's name when that succeeds, and the empty file createTempFile creates
			// is then overwritten by the copy.
			String tmp_filename = ComfireConfig.getUploadDir()+"/tmp"+time+context.getId()+wms.getPartCount()+ftype;
			try{
				tmp_filename = ComfireConfig.getUploadDir()+"/"+File.createTempFile("tmp",ftype,new File(ComfireConfig.getUploadDir()+"/")).getName();
			}catch(IOException ioe){
				InitWorker.log("IOException","SendMail/importAttachment","Unable to get tmp_filename (ram_disk == true).\nDetails: "+ioe,context.getUser());
			}
			try{
				// Copies in 1 KB chunks and deletes the upload only after both streams are closed.
				// The part is added and the path is put in global under DELETEUPLOADFILE plus the
				// timestamp only if the copy succeeded.
				FileInputStream fis = new FileInputStream(f);
				FileOutputStream fos = new FileOutputStream(new File(tmp_filename));
				byte[] b = new byte[1024];
				int ch;
				while  ((ch=fis.read(b)) != -1 )
					fos.write(b, 0, ch);
				fis.close();
				fos.close();
				f.delete();
				wms.addPart(-1,filemime,fileorg,tmp_filename,size);
				context.global.put("DELETEUPLOADFILE"+time,tmp_filename);
			}catch(Exception e){
				InitWorker.log("IOException","SendMail/importAttachment","Unable to move file to temporary upload directory.\nDetails: "+e,context.getUser());
				return;
			}
		}catch(Exception e){
			InitWorker.log("Exception","ComposeMessage/importAttachment","Unable to upload attachment.\nDetails: "+e,context.getUser());
		}
	}

	/**
	 * Each request key starting with "DF" holds a part index, matching the DF<i> checkboxes from
	 * writeAttachmentData. The part's file is deleted when it has a location, and then the part is
	 * removed. The first failure is logged and stops the loop.
	 */
	public void deleteAttachment(){
		try{
			WebmailMessageStore wms = nasObjectOperations.getWMPObject(context).getMessage((String)context.user.get("composeUID"));
			Enumeration e = context.user.keys();
			while(e.hasMoreElements()){
				String key = e.nextElement().toString();
				if(key.startsWith("DF")){
					int pid = Integer.parseInt(context.user.get(key).toString());
					Hashtable part = wms.getPart(pid);
					if(part.containsKey("fileLocation")){
						String fileorg = part.get("fileLocation").toString();
						File f = new File(fileorg);
						if(f.exists())
							f.delete();
					}
					wms.removePart(pid);
				}
			}
		}catch(Exception e){
			InitWorker.log("Exception","ComposeMessage/deleteAttachment","Unable to delete attachment.\nDetails: "+e,context.getUser());
		}
	}

	/**
	 * Renders the attachment table with one numbered row per part and a delete button. That button
	 * submits the form with button name "dfiles", which leads to deleteAttachment with the checked
	 * DF keys.
	 */
	public void writeAttachmentData(){
		try{
			context.value="";
			WebmailMessageStore wms = nasObjectOperations.getWMPObject(context).getMessage((String)context.user.get("composeUID"));
			// With no parts, context.value stays empty and no table or button is shown.
			if(wms.getPartCount()!=0){
				context.value+="<tr>\n<td class=\"td-border-style-5\">\n<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">\n";
				for(int i=0;i<wms.getPartCount();i++){
					String file=wms.getPartElement(i,"filename").toString();
					String size=wms.getPartElement(i,"size").toString();
					String mime=wms.getPartElement(i,"content-type").toString();
					context.value+=
						"<tr class=\""+wmt.getColorChanger()+"\">\n"+
						"<td class=\"td-list\">"+(i+1)+".</td>"+
						"<td class=\"td-list\">"+WebmailTools.htmlFormat(file)+"</td>"+
						"<td class=\"td-list\">["+WebmailTools.htmlFormat(mime)+"]</td>"+
						"<td class=\"td-list\">"+size+" k</td>"+
						"<td align=\"center\" class=\"td-list\"><input type=\"checkbox\" name=\"DF"+i+"\" value=\""+i+"\"";
						// attached original messages of unknown size cannot be removed
						if(mime.equals("message/rfc822")&&size.equals("(unknown)")){
							// Placeholders for embedded original messages can't be deleted,
							// because they have no file of their own.
							context.value+=" disabled";
						}
						context.value+=">"+
						"</td>\n</tr>\n";
				}
				context.value+="</table>\n</td>\n</tr>\n"+
					"<tr>\n<td align=\"right\"><input type=\"button\" name=\"dfiles\" value=\""+context.getCode("a0052")+"\""+
					" onclick=\"this.form.button.name='dfiles';submitForm('true');\" class=\"button-style-1\"></td>"+
					"</tr>\n";
			}
		}catch(Exception e){
			InitWorker.log("Exception","ComposeMessage/showAttachments","Unable to show attachment list.\nDetails: "+e,context.getUser());
		}
	}

	/**
	 * Builds the outgoing message from the form and the entry, and either appends it as a draft or
	 * sends it over SMTP. After a send it may save a copy and flag the original as answered. With
	 * no error it cleans up; in every case it leaves the outcome in global for the next page.
	 */
	public void sendMessage(){
		StringBuffer error = new StringBuffer();
		StringBuffer status = new StringBuffer();
		boolean isDraft=false;
		// The mere presence of savedraft switches from sending to appending in the drafts folder.
		if(context.user.containsKey("savedraft"))
			isDraft=true;
		Folder fwdFolder=null;
		Store fwdImapStore = null;
		Transport transport = null;
		DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(context);
		try{
			wus = nasObjectOperations.getWUSObject(context);
			WebmailMessageStore wms = nasObjectOperations.getWMPObject(context).getMessage((String)context.user.get("composeUID"));
			// The system properties are cloned so that the per-user SMTP host, port and charset
			// stay in this session instead of changing JVM-wide settings.
			Properties props = (Properties)System.getProperties().clone();
			props.put("mail.smtp.host",wus.getSMTPServer());
			props.put("mail.smtp.port",String.valueOf(wus.getSMTPPort()));
			props.put("mail.mime.charset", MimeUtility.mimeCharset(InitWorker.conf.getDefaultEncoding()));
			Session session = Session.getInstance(props, null);
			MimeMessage message = null;
			try{
				// Each time JavaMail regenerates headers, which happens in saveChanges, the
				// generated Message-ID gets ".<app name>.WebMail" inserted before "@". For
				// example, "<1.2@host>" becomes "<1.2.App.WebMail@host>".
				message = new MimeMessage(session){
					protected void updateHeaders() throws MessagingException{
						super.updateHeaders();
						String javaMailHeader = (super.getHeader("Message-ID"))[0];
						javaMailHeader = javaMailHeader.substring(0,javaMailHeader.indexOf("@"))+"."+
							InitWorker.getAppName()+".WebMail"+
							javaMailHeader.substring(javaMailHeader.indexOf("@"),javaMailHeader.length());
						super.setHeader("Message-ID", javaMailHeader);
					}
				};
			}catch(Exception e){
				message = new MimeMessage(session);
			}
			// The charset used for every header and body encoding below is the configured default
			// unless the form names one.
			String encoding = InitWorker.conf.getDefaultEncoding();
			if(context.user.containsKey("encoding"))
				encoding=(String)context.user.get("encoding");
			// The domain appended to recipient names that have no "@".
			String domain="";
			if(context.user.containsKey("sdomain"))
				domain=context.user.get("sdomain").toString();
			else
				domain=wus.getDomain();
			
			String from="";
			try{
				// A submitted sender address is honoured only if it is one of the user's own
				// addresses; otherwise the primary address is used. The display name is RFC 2047
				// encoded and quoted. Any failure falls back to the bare primary address.
				String maddress = "";
				if(context.user.containsKey("sender_address") && wus.getAllEmailAddresses()!=null &&
					wus.getAllEmailAddresses().contains(context.user.get("sender_address").toString()))
					maddress=context.user.get("sender_address").toString();
				else
					maddress=wus.getEmailAddress();
				if(wus.getName()!=null)
					from = "\""+
						MimeUtility.encodeText(wus.getName(),encoding,null)+"\""+
						" <"+maddress+">";
				else
					from = maddress;
			}catch(Exception e){ 
				from=wus.getEmailAddress(); 
			}
			message.setFrom(new InternetAddress(from));
			// The read-receipt header goes to the same From string.
			if(context.user.containsKey("disposition_notif"))
				message.setHeader("Disposition-Notification-To",from);

			InternetAddress[] ia;
			// Display names in the configured Reply-To are encoded; a parse or encoding error just
			// leaves the Reply-To header out.
			if(wus.getReplyTo()!=null){
				try{ 
					ia = InternetAddress.parse(wus.getReplyTo(),false);
					for(int index=0;index<ia.length;index++){
						if(ia[index].getPersonal()!=null)
							ia[index].setPersonal(
								MimeUtility.encodeText(ia[index].getPersonal(),encoding,null));
					}
					message.setReplyTo(ia);
				}catch(Exception e){}
			}

			// collect all recipients for the address autocomplete list
			List acf = new ArrayList();
			// The autocomplete list is kept in global across sends and extended with every new
			// recipient in Unicode form.
			if(context.global.containsKey("autocomplete-list"))
				acf = (List)context.global.get("autocomplete-list");

			if(context.user.containsKey("to")){
				String to = context.user.get("to").toString().trim();
				if(to.length() != 0){
					if(to.indexOf(";")!=-1)
						to = to.replace(';',',');
					ia = InternetAddress.parse(to,false);
					for(int index=0;index<ia.length;index++){
						if(ia[index].getPersonal() != null) 
							ia[index].setPersonal(
								MimeUtility.encodeText(ia[index].getPersonal(),encoding,null));
						// add missing domain part
						if(ia[index].getAddress() != null && 
						    ia[index].getAddress().indexOf("@") == -1)
							ia[index].setAddress(ia[index].getAddress()+"@"+domain);
						if(!acf.contains(ia[index].toUnicodeString()))
							acf.add(ia[index].toUnicodeString());
					}
					message.addRecipients(Message.RecipientType.TO,ia);
				}
			}

			// Same handling as To; the second emptiness test repeats the first.
			if(context.user.containsKey("cc")){
				String cc = context.user.get("cc").toString().trim();
				if(cc.length() != 0){
					if(cc.trim().length() != 0){
						if(cc.indexOf(";")!=-1)
							cc = cc.replace(';',',');
						ia = InternetAddress.parse(cc,false);
						for(int index=0;index<ia.length;index++){
							if(ia[index].getPersonal() != null)
								ia[index].setPersonal(
									MimeUtility.encodeText(ia[index].getPersonal(),encoding,null));
							// add missing domain part
							if(ia[index].getAddress() != null	&& 
								ia[index].getAddress().indexOf("@")==-1)
								ia[index].setAddress(ia[index].getAddress()+"@"+domain);
							if(!acf.contains(ia[index].toUnicodeString()))
								acf.add(ia[index].toUnicodeString());
						}
						message.addRecipients(Message.RecipientType.CC,ia);
					}
				}
			}

			if(context.user.containsKey("bcc")){
				String bcc = context.user.get("bcc").toString().trim();
				if (bcc.trim().length() != 0) {
					if(bcc.indexOf(";")!=-1)
						bcc = bcc.replace(';',',');
					ia = InternetAddress.parse(bcc,false);
					for(int index=0;index<ia.length;index++){
						if(ia[index].getPersonal() != null)
							ia[index].setPersonal(
								MimeUtility.encodeText(ia[index].getPersonal(),encoding,null));
						// add missing domain part
						if(ia[index].getAddress() != null && 
								ia[index].getAddress().indexOf("@")==-1)
							ia[index].setAddress(ia[index].getAddress()+"@"+domain);
						if(!acf.contains(ia[index].toUnicodeString()))
							acf.add(ia[index].toUnicodeString());
					}
					message.addRecipients(Message.RecipientType.BCC,ia);
				}
			}

			// restrict list to max entries and put it into the session
			if(acf.size() != 0){
				// Only the newest entries are kept. With a maximum of 50 and 53 collected, the
				// sublist keeps indexes 3 to 52.
				if(acf.size() > Configuration.maxEntriesAutoComplete)
					acf = acf.subList(acf.size()-Configuration.maxEntriesAutoComplete,acf.size());
				context.global.put("autocomplete-list",acf);
			}

			// The submitted priority string, such as "2 (high)", is written verbatim into
			// X-Priority.
			String priority="3 (normal)";
			if(context.user.containsKey("priority"))
				priority=context.user.get("priority").toString().trim();
			message.setHeader("X-Priority",priority);
			message.setHeader("X-Mailer",InitWorker.getAppName()+" "+InitWorker.getAppVersion()+" - WebMail");
			if(InitWorker.osinfo!=null){
				message.setHeader("X-Operating-System",InitWorker.osinfo);
			}
			if(wus.getOrganisation()!=null)
				message.setHeader("Organization",MimeUtility.encodeText(wus.getOrganisation(),encoding,null));
			if(wms.getInReplyTo()!=null)
				message.setHeader("In-Reply-To",wms.getInReplyTo());
			if(wms.getReferences()!=null)
				message.setHeader("References",wms.getReferences());

			// The placeholder applies only when the field is absent; an empty submitted subject is
			// sent empty.
			String subject="- no subject -";
			if(context.user.containsKey("subject"))
				subject=context.user.get("subject").toString().trim();
			message.setHeader("Subject",MimeUtility.encodeText(subject,encoding,null));

			Date d = new Date();
			message.setSentDate(d);

			/* vcard */
			if(context.user.containsKey("vcard")&&
				(new UserSettings().genVcard(wus,ComfireConfig.getUploadDir(),InitWorker.getAppName()))){
				// The vCard part is added only when the checkbox was sent and the card file was
				// generated. It points at the card file in the upload directory, so the cleanup
				// after a successful send deletes that file too.
				String filename = wus.getName();
				try{
					filename = new String(filename.getBytes(),"ascii");
				}catch(UnsupportedEncodingException uee){}
				wms.addPart(-1,"text/x-vcard",filename+".vcf",ComfireConfig.getUploadDir()+"/tmp"+context.getUser()+".vcf","(unkown)");
			}

			String sendformat="";
			if(context.user.containsKey("sendformat"))
				sendformat=context.user.get("sendformat").toString();

			String text="";
			if(context.user.containsKey("mailtext"))
				text=context.user.get("mailtext").toString();

			// For "alternative", and for "text" while HTML composing is active, the submitted text
			// is parsed as HTML into plain text for the text part; if parsing throws, the format
			// becomes "html". Otherwise the text is used as it is.
			StringBuffer alttext=new StringBuffer(1000);
			boolean isHtmlReply=false;
			// Same rule as in fillStoreObject: a supportHtmlCompose value other than "true" is
			// removed from global.
			if(context.global.containsKey("supportHtmlCompose") && context.global.get("supportHtmlCompose").toString().equals("true")){
				if(wus.composeHtmlMessage()){
					isHtmlReply=true;
				}
			}else{
				context.global.remove("supportHtmlCompose");
			} 
	
			if(sendformat.equals("alternative")||(sendformat.equals("text")&&isHtmlReply)){
				try{
					html2text parser = new html2text(alttext);		
					new ParserDelegator().parse(new StringReader(text),parser,true);
					if(alttext==null)
						sendformat="html";
				}catch(Exception e){
					sendformat="html";
				}
			}else
				alttext=new StringBuffer(text);

			/* apply line wrap */
			if(wus.lineWrap()>0 && !wms.notification){
				// Lines longer than the limit are rewrapped at spaces; notifications are never
				// wrapped. A single word longer than the limit stays whole. Every output line ends
				// in "\n". If wrapping throws, the text stays unwrapped.
				try{
					StringReader sr = new StringReader(alttext.toString());
					BufferedReader br = new BufferedReader(sr);
					String line="";
					StringBuffer linewrap = new StringBuffer(1000);
					while((line=br.readLine()) != null) {
						if(line.length() > wus.lineWrap()){
							// Counts the leading run of ">" and " " characters; continuation lines
							// repeat it, so quoted text keeps its quote marks.
							int cutoff=0;
							for(int i = 0; i < line.length(); i++){
								if(line.substring(i).startsWith(">") ||
									line.substring(i).startsWith(" ")){
									cutoff++;
								}else{
									break;
								}
							}
							StringTokenizer st = new StringTokenizer(line, " ");
							if(st.countTokens() > 0){
								String tmp = "";
								while (st.hasMoreTokens()){
									String token = st.nextToken();
								   	// Example with limit 10 and line "> aaa bbb ccc": cutoff is 2,
								   	// and the tokens ">", "aaa", "bbb" fit in "> aaa bbb" (9).
								   	// Adding "ccc" would reach 13, so "> aaa bbb" is written and
								   	// the next line starts as "> ccc".
								   	if((tmp+" "+token).length() > wus.lineWrap()){
								    	linewrap.append(tmp+"\n");
								    	tmp = line.substring(0, cutoff)+token;
								 	}else{
								    	if(tmp.length() != 0) tmp+=" ";
								    	tmp += token;
								   	}
								}
								linewrap.append(tmp+"\n");
							}else{
								linewrap.append(line+"\n");
							}
						}else{
							linewrap.append(line+"\n");
						}
					}
					alttext = linewrap;
				}catch(Exception e){}
			}

			// A MimeMultipart created without a subtype is multipart/mixed, which holds the body
			// first and the attachments after it.
			Multipart multipart = new MimeMultipart();
			// Alternative: with attachments, a multipart/alternative holding the text and HTML
			// parts becomes the first part of the mixed container. Without attachments, the
			// alternative multipart is itself the message body.
			if(sendformat.equals("alternative")){
				MimeBodyPart textA = new MimeBodyPart();
				MimeBodyPart htmlA = new MimeBodyPart();
				textA.setText(alttext.toString(),encoding);
				htmlA.setContent(
					"<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n"+
					"<html>\n"+
					"<head>\n"+
					" <meta content=\"text/html; charset="+encoding+"\" http-equiv=\"Content-Type\">\n"+
					" <meta name=\"generator\" content=\"SuSE Linux Openexchange Server 4\">\n"+
					" <title></title>\n"+
					"</head>\n"+
					"<body>\n"+
					text+"\n"+
					"</body>\n"+
					"</html>","text/html; charset="+encoding);
				if(wms.getPartCount()!=0){
					multipart = new MimeMultipart();
					Multipart content = new MimeMultipart("alternative");
					content.addBodyPart(textA);
					content.addBodyPart(htmlA);
					MimeBodyPart contentPart = new MimeBodyPart();
					contentPart.setContent(content); 
					multipart.addBodyPart(contentPart);
				}else{
					multipart = new MimeMultipart("alternative");
					multipart.addBodyPart(textA);
					multipart.addBodyPart(htmlA);
				}
				message.setContent(multipart);
				// The Content-Type header is set from the multipart so the boundary parameter
				// matches the parts.
				message.setHeader("Content-Type",multipart.getContentType());
			}else if(sendformat.equals("html")){
				// HTML with attachments becomes the first part of the mixed container; without
				// attachments the message is a single text/html document.
				if(wms.getPartCount()!=0){
					MimeBodyPart htmlA = new MimeBodyPart();
					htmlA.setContent(
						"<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n"+
						"<html>\n"+
						"<head>\n"+
						" <meta content=\"text/html; charset="+encoding+"\" http-equiv=\"Content-Type\">\n"+
						" <meta name=\"generator\" content=\"SuSE Linux Openexchange Server 4\">\n"+
						" <title></title>\n"+
						"</head>\n"+
						"<body>\n"+
						text+"\n"+
						"</body>\n"+
						"</html>","text/html; charset="+encoding);
					multipart.addBodyPart(htmlA);
					message.setContent(multipart);
					message.setHeader("Content-Type",multipart.getContentType());
				}else{
					message.setContent(
						"<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">"+
						"<html>\n"+
						"<head>\n"+
						" <meta content=\"text/html; charset="+encoding+"\" http-equiv=\"Content-Type\">\n"+
						" <title></title>\n"+
						"</head>\n"+
						"<body>\n"+
						text+"\n"+
						"</body>\n"+
						"</html>","text/html; charset="+encoding);
				}
			}else if(sendformat.equals("text")){
				// With attachments, the text becomes the first part; without them, the charset is
				// set explicitly only when users may pick it, and otherwise setText relies on the
				// session's mail.mime.charset.
				if(wms.getPartCount()!=0){
					MimeBodyPart textA = new MimeBodyPart();
					textA.setText(alttext.toString(),encoding);
					multipart.addBodyPart(textA);
					message.setContent(multipart);
					message.setHeader("Content-Type",multipart.getContentType());
				}else if(InitWorker.conf.userCanSelectEncoding()){
					message.setContent(alttext.toString(),"text/plain; charset="+encoding);
				}else{
					message.setText(alttext.toString());
				}
			}else{ // - as default -
				// Any other format value is handled like text, except that the Content-Type header
				// of the multipart is not set explicitly.
				if(wms.getPartCount()!=0){
					MimeBodyPart textA = new MimeBodyPart();
					textA.setText(alttext.toString(),encoding);
					multipart.addBodyPart(textA);
					message.setContent(multipart);
				}else if(InitWorker.conf.userCanSelectEncoding()){
					message.setContent(alttext.toString(),"text/plain; charset="+encoding);
				}else{
					message.setText(alttext.toString());
				}
			}

            // Each part is attached in order. A part with a file location is read from disk. A
            // part without one is taken from the original message, fetched again over IMAP by UID.
            // A failure on one part is logged, and the remaining parts are still attached.
            if (wms.getPartCount() != 0) {
                for (int i = 0; i < wms.getPartCount(); i++) {
                    try {
                        int partLevel = Integer.parseInt(
                                wms.getPartElement(i, "partLevel").toString());
                        String filename = wms.getPartElement(i, "filename").toString();
                        String fileLocation = (String) wms.getPartElement(i, "fileLocation");
                        String ctype = wms.getPartElement(i, "content-type").toString();
                        String size = wms.getPartElement(i, "size").toString();
                        if(filename!=null && fileLocation!=null){
                            String filenameOrig = MimeUtility.encodeText(filename,encoding,null);
                            // Folding inserted by encodeText for long names is turned into "\n\t"
                            // continuation for the file name.
                            if(filenameOrig.indexOf("\r")!=-1){
                                filenameOrig = WebmailTools.replaceString(filenameOrig,"\r\n","\n\t");
                            }
                            // file attachment
                            MimeBodyPart messageBodyPart = new MimeBodyPart();
                            messageBodyPart.setFileName(filenameOrig);
                            DataSource source = new FileDataSource(fileLocation);
                            messageBodyPart.setDataHandler(new DataHandler(source));
                            multipart.addBodyPart(messageBodyPart);
                            message.setContent(multipart);
                        } else if(wms.messageID!=null && wms.folder!=null){
                            // forwarded message
                            if(fwdFolder==null){
                                // The original's folder is opened once and reused for all later
                                // parts; the finally block closes it and returns its store.
                                fwdImapStore = wdic.connect();
                                fwdFolder = fwdImapStore.getFolder(wms.folder); 
                                try{ fwdFolder.open(Folder.READ_WRITE); }
                                catch(Exception e){ fwdFolder.open(Folder.READ_ONLY); }
                            }
                            Message msg = ((UIDFolder)fwdFolder).getMessageByUID(
                                                     Long.parseLong(wms.messageID));
                            ComposeMessageExtract me = new ComposeMessageExtract(
                                                     new WebmailMessageManagement(),wus,context);
                            MimeBodyPart messageBodyPart = new MimeBodyPart();
                            // The placeholder made for a non-inline forward attaches the whole
                            // original as message/rfc822. Any other part is looked up in the
                            // original by its partLevel and skipped if not found.
                            if(ctype.equals("message/rfc822")&&!wus.forwardInline()){
                                DataHandler dh = new DataHandler(msg,"message/rfc822");
                                messageBodyPart.setDataHandler(dh);
                                multipart.addBodyPart(messageBodyPart);
                                message.setContent(multipart);
                            }else{
                                // attach the referenced part of the original message
                                Part p = me.getPart(msg,partLevel);
                                if(p != null){
                                    multipart.addBodyPart((MimeBodyPart)p);
                                    message.setContent(multipart);
                                }
                            }
                        }
                    }catch(Exception e){
                        InitWorker.log("Exception","ComposeMessage/sendMessage",
                                                   "Unable to attach file to message.",
                                                   context.getUser(), e);
                    }
                }
            }

			// Drafts go through storeDraft, which reports problems into error and so blocks the
			// cleanup below.
			if(isDraft){
				storeDraft(message,error);
			}else {
				/* SEND THE MESSAGE */
				transport = session.getTransport("smtp");
				// Boolean.getBoolean reads the JVM system property mail.smtp.auth, not the cloned
				// props. With it set, the transport logs in with the user's credentials, and the
				// null host means the session's mail.smtp.host is used.
				if(Boolean.getBoolean("mail.smtp.auth")){
					// using SMTP AUTH
					ComfireLogger.log("DEBUG: User "+wus.getUsername()+
						": Use SMTP AUTH connection.",10);
					transport.connect(null,wus.getUsername(),wus.getPassword());
					message.saveChanges();
				}else{
					// using plain
					ComfireLogger.log("DEBUG: User "+wus.getUsername()+
						": Use PLAIN AUTH connection.",10);
					transport.connect();
				}

                                // The send handler class comes from the SENDHANDLER configuration
                                // property, with DefaultSendHandler as the fallback. A class that
                                // can't be loaded or created ends in the generic catch and is
                                // reported as a send failure.
                                SendHandler cryptoutils = null;
                                String cryptostring = null;
				try {
					cryptostring = ComfireConfig.properties.getProperty("SENDHANDLER");
                                        System.out.println("cryptostring--->"+cryptostring);
				} catch (Exception exe1) {
                                        exe1.printStackTrace();
				} 
			       	if (cryptostring == null) {
                       			cryptoutils = new DefaultSendHandler();
                        	} else {
                        		Class utilsClass = Class.forName(cryptostring);
                        		cryptoutils = (SendHandler) utilsClass.newInstance();
				}

				// The handler gets the whole request map, with the user's login credentials added
				// under these two keys.
				context.user.put("CRYPTO_USER", context.getUser());
				context.user.put("CRYPTO_PASS", context.getPassword());

				cryptoutils.setObject(context.user);
				// The handler may replace the message, and saveChanges updates the headers before
				// the transport sends it. If the handler declines, the exception is reported as a
				// send failure.
				if(cryptoutils.sendMessage()){
					message = cryptoutils.createMessage(message);
					message.saveChanges();
					// getAllRecipients collects To, CC and BCC, so BCC recipients receive the mail
					// while the transport leaves that header out.
					transport.sendMessage(message,message.getAllRecipients());
				}else{
					throw new Exception("Data missing!");
				}
				transport.close();

				/* SAVE A COPY OF MESSAGE IF NECESSARY */
				if(wus.saveCopy() && !wms.notification)
					storeMessageCopy(message,status);
			}

			/* answered mark for replyed mails */
			if(!isDraft&&(wms.reply||wms.replyall)&&wms.messageID!=null&&wms.folder!=null){
				// Only a real send of a reply whose original is known sets the ANSWERED flag;
				// errors there are ignored.
				markAsAnswered(wms.folder,wms.messageID);
			}

			// Cleanup runs only when no error was recorded. Otherwise the entry and its files are
			// kept, so a later request with the same composeUID still finds them.
			if(error.length() == 0){
				/* REMOVE TMP/FILES */
				try{
					for(int i=0;i<wms.getPartCount();i++){
						if(wms.getPartElement(i,"fileLocation")!=null){
							File f = new File(wms.getPartElement(i,"fileLocation").toString());
							if(f.exists()) f.delete();
						}
					}
				}catch(Exception e){}

				/* REMOVE THE WMS ENTRY FROM SPOOL AND CLEAR THE OBJECT */
				props.remove("mail.mime.charset");
				wms=null; message=null; 
				// After removal, the composeUID no longer resolves, so a resubmitted form can't
				// send the same entry again.
				nasObjectOperations.getWMPObject(context).removeMessage((String)context.user.get("composeUID"));
			}
		}catch(AddressException ae){
			// SendFailedException must be caught before MessagingException, which it extends; the
			// error text is chosen by matching phrases in its message.
			error.append(context.getCode("a0075")+"<br><br>\n");
		}catch(SendFailedException sfe){
			if(sfe.getMessage().toLowerCase().indexOf("message too large")!=-1){
				InitWorker.log("SendFailedException","ComposeMessage/sendMessage","Unable to send message. Message is to large!\nDetails: "+sfe, context.getUser());
				error.append(context.getCode("a0074")+"<br><br>\n");
			}else if(sfe.getMessage().toLowerCase().indexOf("invalid address")!=-1){
				error.append(context.getCode("a0075")+"<br><br>\n");
			}else{
				InitWorker.log("SendFailedException","ComposeMessage/sendMessage","Unable to send message.\nDetails: "+sfe, context.getUser());
				error.append(context.getCode("a0076")+"<br>Detailed Message: "+sfe.getMessage()+"<br><br>\n");
			}
		}catch(MessagingException me){
			InitWorker.log("MessagingException","ComposeMessage/sendMessage","Unable to send message.\nDetails: "+me,context.getUser());
			error.append(context.getCode("a0076")+"<br>Detailed Message:<br>"+me.getMessage()+"<br><br>\n");
		}catch(Exception e){
			InitWorker.log("Exception","ComposeMessage/sendMessage","Unable to send message.",context.getUser(),e);
			error.append(context.getCode("a0076")+"<br>Detailed Message:<br>"+e.getMessage()+"<br><br>\n");
		}finally{
			// Runs on success and failure: closes a still-open transport and the forwarded
			// message's folder and store, ignoring close errors.
			try{ 
			  if(transport!=null && transport.isConnected()) transport.close();
			  if(fwdFolder!=null) fwdFolder.close(false);
			  if(fwdImapStore!=null) wdic.close(fwdImapStore);
			}catch(MessagingException me){}
		}

		// An error is shown on the next page; success moves to the language-specific status page.
		// Example: a send whose copy was saved gives empty status, so nmail_stat_reload is set and
		// the status holds only the success text.
		if(error.length()!=0){
			context.global.put("error","<br>\n"+error.toString());
		}else{
			if(status.length()==0) context.global.put("nmail_stat_reload","true");
			if(isDraft) status.append(context.getCode("a0061b"));
			else status.append(context.getCode("a0061"));
			context.global.put("nmail_stat",status.toString());
			context.site=context.getLanguage()+"/nmail_stat";
		}
	}

	/**
	 * Sets ANSWERED on the message with this UID. If the folder opens only read-only, setting the
	 * flag fails, and that failure, like every other one, is ignored.
	 */
	private void markAsAnswered(String folder,String msgID){
		DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(context);
		Store imapStore = null;
		try{
			imapStore = wdic.connect();
			Folder fd = imapStore.getFolder(folder);
			try{ fd.open(Folder.READ_WRITE); }catch(MessagingException me){ fd.open(Folder.READ_ONLY); }
			Message msg = ((UIDFolder) fd).getMessageByUID(Long.parseLong(msgID));
			msg.setFlag(Flags.Flag.ANSWERED,true);
			fd.close(false);
		}catch(Exception e){
		}finally{
			try{ if(imapStore != null) wdic.close(imapStore); }catch(Exception e){}
		}
	}

	/**
	 * Appends the message, marked as read, to the configured drafts folder, which must already
	 * exist. When no folder is configured, the error names "INBOX". A server message containing
	 * "Over quota;" is reported with the quota text.
	 */
	private void storeDraft(Message msg, StringBuffer error){
		DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(context);
		Store imapStore = null;
		try{
			imapStore = wdic.connect();
			String draftFolder = "INBOX";
			if(wus.getDraftsFolder()!=null){
				draftFolder=wus.getDraftsFolder();
				Folder f = imapStore.getFolder(draftFolder);
				if(f!=null&&f.exists()){
					Message[] mmg = {msg};
					// saveChanges runs the Message-ID hook before the append, since a draft never
					// passes through the transport.
					mmg[0].setFlag(Flags.Flag.SEEN,true);
					mmg[0].saveChanges();
					f.appendMessages(mmg);
					mmg=null;
				}else{
					error.append(context.getCode("nodraftfolder_1")+" <b>"+draftFolder+"</b> "+context.getCode("nodraftfolder_2")+"<br><br>\n");
				}
			}else{
				error.append(context.getCode("nodraftfolder_1")+" <b>"+draftFolder+"</b> "+context.getCode("nodraftfolder_2")+"<br><br>\n");
			}
		}catch(Exception e){
			InitWorker.log("Exception","ComposeMessage/storeDraft","Unable to store draft.",context.getUser(),e);
			if(e.getMessage().indexOf("Over quota;")!=-1){
				error.append(context.getCode("a0058")+"<br><br>\n");
			}else{
				error.append("Unable to store draft. Undefined Error occured: "+e.getMessage()+"<br><br>\n");
			}
		}finally{
			try{ if(imapStore != null) wdic.close(imapStore); }catch(Exception e){}
		}
	}

	/**
	 * Appends a copy, marked as read, to the sent folder. A missing configuration or a missing
	 * folder is noted in the caller's status buffer, and INBOX is used instead. Notes here do not
	 * block cleanup, but they stop the reload flag from being set.
	 */
	private void storeMessageCopy(Message msg,StringBuffer error){
		DefaultIMAPConnection wdic = nasObjectOperations.getWDICObject(context);
		Store imapStore = null;
		try{
			imapStore = wdic.connect();
			String sentFolder = "INBOX";
			if(wus.getSentFolder()!=null)
				sentFolder=wus.getSentFolder();
			else
				error.append(context.getCode("a0054")+" "+sentFolder+" "+context.getCode("a0055")+"<br><br>\n");
			Folder f = imapStore.getFolder(sentFolder);
			if(f==null || !f.exists()){
				f = imapStore.getFolder("INBOX");
				error.append(context.getCode("a0054")+" "+sentFolder+" "+context.getCode("a0055")+"<br><br>\n");
			}
			// Read-write is tried first; the read-only fallback still lets the append run.
			try{ f.open(Folder.READ_WRITE); }
			catch(MessagingException me){ f.open(Folder.READ_ONLY); }

			Message[] mmg = {msg};
			mmg[0].setFlag(Flags.Flag.SEEN,true);
			mmg[0].saveChanges();
			f.appendMessages(mmg);
			mmg=null;
			if(f.isOpen()) f.close(false);
		}catch(Exception e){
			InitWorker.log("Exception","ComposeMessage/storeMessageCopy","Unable to store message copy.",context.getUser(),e);
			if(e.getMessage().indexOf("Over quota;")!=-1){
				error.append(context.getCode("a0058")+"<br><br>\n");
			}else{
				error.append("Unable to store message copy. Undefined Error occured: "+e.getMessage()+"<br><br>\n");
			}
		}finally{
			try{ if(imapStore != null) wdic.close(imapStore); }catch(Exception e){}
		}
	}

	/**
	 * Writes in UTF-8 and flushes after every call, so each progress step reaches the browser as
	 * it happens; write errors are ignored.
	 */
	private void write(String msg){
		try{
			context.out.write(msg.getBytes("UTF-8"));
			context.out.flush();		
		}catch(IOException ioe){}
	}

}
