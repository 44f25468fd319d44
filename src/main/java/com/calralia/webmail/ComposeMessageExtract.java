/*
 * Walks a javax.mail message tree depth-first, copying envelope headers, body text and attachment
 * descriptions into WebmailMessageStore nodes added to a WebmailMessageManagement, or hands back
 * one part picked by its position in that walk. dumpMessage or getPart adds a root store and
 * starts dumpPart, which recurses through multiparts, opens a new store for each nested
 * message/rfc822, fills headers through dumpEnvelope and sends inline plain text to
 * detachUUencodedFiles, which writes any uuencoded files to the upload directory. partLevel and
 * messageLevel are instance counters that nothing resets, so the numbering described here holds
 * only for an instance's first walk. getPart sets wmm to null, so that instance cannot walk again.
 */
package com.calralia.webmail;

import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.webmail.data.WebmailMessageManagement;
import com.calralia.webmail.data.WebmailMessageStore;
import com.calralia.webmail.data.WebmailUserSettings;
import com.calralia.webmail.message.UUEncodeMultiPart;
import com.calralia.webmail.message.UUEncodePart;
import com.calralia.webmail.message.WebmailMessageTools;
import com.calralia.webmail.utils.WebmailTools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.activation.MimetypesFileTypeMap;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class ComposeMessageExtract {
	private nasObject nasObj;
	
	/**
	 * Counts every part visited plus each uuencoded file found, starting at 1 so the first part
	 * dumped gets 2; it runs across nested messages, so numbers stay unique within one walk.
	 */
	private int partLevel = 1;
	private int messageLevel = 1;
	/**
	 * -1 means no part is sought; getPart sets it to the counter value of the wanted part.
	 */
	private int partLevelToLoad = -1;
	private int messageLevelToLoad = -1;
	/**
	 * Stays null if the walk never reaches the requested number.
	 */
	private Part attachPart = null;
	
	private WebmailMessageManagement wmm;
	private WebmailUserSettings wus;
	private WebmailTools wmt = new WebmailTools();
	
	public ComposeMessageExtract(WebmailMessageManagement wmm, 
								 WebmailUserSettings wus, 
								 nasObject nasObj){
		this.wmm = wmm;
		this.wus = wus;
		this.nasObj = nasObj;
	}
   
	/**
	 * The root store is added before walking, so it comes ahead of any stores for nested messages
	 * in wmm.
	 */
	public void dumpMessage(Message msg) throws Exception {
		
		if(msg == null){
			throw new Exception("Message object is null. Abort extraction.");
		}	
		
		WebmailMessageStore wms = new WebmailMessageStore();
		wmm.addNode(wms);
		dumpPart(msg, wms);	
	}
	
	/**
	 * The whole tree is always walked, and the wanted part is only recorded on the way. Example:
	 * for a message whose multipart/mixed holds a text and an attachment, the message is 2, the
	 * multipart 3, the text 4 and the attachment 5; uuencoded files inside inline text also take
	 * numbers and shift later parts.
	 */
	public Part getPart(Message msg, int partLevelToLoad) throws Exception {
	   this.partLevelToLoad = partLevelToLoad;
	   
		if(msg == null){
			throw new Exception("Message object is null. Abort extraction.");
		}	
		
		WebmailMessageStore wms = new WebmailMessageStore();
		wmm.addNode(wms);
		dumpPart(msg, wms);
		
		wmm = null;
		return attachPart;
	}
	
	private void dumpPart(Part part, WebmailMessageStore wms) throws Exception {		
		// Incremented before the comparison, so the part passed in first is number 2.
		partLevel++;
		
		if(partLevel == partLevelToLoad){
		  attachPart = part;
		  partLevelToLoad = -1;
		}	
		   
		if (part instanceof Message)
			dumpEnvelope( (Message)part, wms);

		// Kept when the header is missing or unparsable; the base type drops parameters, so
		// "Text/Plain; charset=utf-8" becomes "text/plain".
		String content_type = "application/unknown";
		try{
			content_type = part.getContentType();
			content_type = new ContentType(content_type).getBaseType().toString().toLowerCase();
		}catch(Exception e){}
		
		String filename = part.getFileName();
		if(filename == null){
			// Example: with messageLevel 1 and partLevel 4 the name is "Part 1.4".
			filename = "Part " + messageLevel + "." + partLevel;		
		}else{
			try{
				// Aneinanderhängende encoded-words trennen:  
				if(filename.indexOf("?==?") != -1) {
					// Adjacent encoded-words are split so decodeText handles each; if decoding
					// fails the name stays undecoded.
					filename = WebmailTools.replaceString(filename, "?==?", "?= =?");
				}
				filename = MimeUtility.decodeText(filename);
			}catch(Exception e){}
		}
		
		// Zur Info: Wenn der Disposition null ist, so darf trotzdem nicht der Schluß gezogen
		// werden, daß es sich nicht um Mailtext handelt.
		String disp = part.getDisposition();
		String size = String.valueOf(part.getSize());
		
		/*
		 * Mailtext extrahieren und in Webmail Objekt schreiben
		 */
		if (part.isMimeType("text/plain")) {
			// Only inline or undisposed plain text without a file name counts as body text;
			// anything else is recorded as an attachment with no stored file path.
			if ((disp == null || disp.equalsIgnoreCase("inline")) && 
			   part.getFileName() == null){
				/*
				 * Wir Prüfen das mal noch auf uuencodierte inline-Files
				 */
				detachUUencodedFiles(wms, getStringObject(part), true);
			}else{
				wms.addPart(partLevel, 
							content_type, 
							filename, 
						    null,
						    size);
			}
		}else if(part.isMimeType("text/html")) {
			if ((disp == null || disp.equalsIgnoreCase("inline")) &&
			    part.getFileName() == null) {
					    	
				StringBuffer sobject = getStringObject(part);		    	
				wms.setHTMLMailtext(sobject);
		    }else{
				wms.addPart(partLevel, 
							content_type, 
							filename, 
						    null,
						    size);	    
		    }
		/* 
		 *   recurse multipart
		 */
		}else if (part.isMimeType("multipart/*") || content_type.toLowerCase().indexOf("multipart/digest")  != -1) {
			Multipart mp = (Multipart)part.getContent();
			
			int count = 0;
			
			// An OutOfMemoryError leaves count at 0, so this multipart's children are skipped
			// while the walk goes on.
			try{
			  count = mp.getCount();	
			}catch(OutOfMemoryError oome){
			  // Anzahl bleibt 0, es wird nichts rekursiv verarbeitet
			}	
				 	
			// Wenn der multipart 2 oder mehr Parts besitzt und es sich um ein multipart/alternative
			// handelt, wird die Mail als multipart/alternative markiert
			if(part.isMimeType("multipart/alternative") && count >= 2){
				wms.multipartAlternative = true;
			}

			for (int i = 0; i < count; ++i){
				// Children share the same store, so every part of one message's multipart tree
				// lands in that message's store.
				dumpPart(mp.getBodyPart(i), wms);	
			}	
		}else if (part.isMimeType("message/rfc822")) {
			// messageLevel is never decremented, so parts after a nested message keep the higher
			// value; a later unnamed sibling gets a name such as "Part 2.7" rather than "Part
			// 1.7".
			messageLevel++;
			WebmailMessageStore act = new WebmailMessageStore();
			act.messageLevel = messageLevel;
			act.partLevel = partLevel;
			wmm.addNode(act);
			
			// For message/rfc822 getContent yields a Message, which makes the recursive call run
			// dumpEnvelope on the new store.
			dumpPart((Part)part.getContent(), act);

		}else {
			/*
			 * Sonstiger Content:
			 * Wir nehmen den Content als String bzw. InputStream auf!
			 */
			Object content = part.getContent();
			// String and InputStream content are recorded alike; content of any other type adds
			// nothing to the store.
			if(content instanceof String){
				wms.addPart(partLevel, 
						content_type, 
						filename, 
					    null,
					    size);
			}else if(content instanceof InputStream){
				wms.addPart(partLevel, 
						content_type, 
						filename, 
					    null,
					    size);			}
		}
	}
	
	/**
	 * The received date stands in when the sent date is missing; both are formatted with the
	 * user's language, date format and timezone.
	 */
	private void dumpEnvelope(Message msg, WebmailMessageStore wms)
	throws MessagingException {
		if (msg.getFrom() != null){
			wms.setFrom(WebmailMessageTools.getAllAddresses(msg.getFrom()));
		}	
			
		if (msg.getSentDate() != null){
			wms.setSentDate(WebmailTools.formatDate(msg.getSentDate(),
				                                    wus.getLanguage(),
				                             	    wus.getDateformat(wus.getLanguage()),
				                             	    wus.getTimezone()));
		}else if(msg.getReceivedDate() != null){		                             	
			wms.setSentDate(WebmailTools.formatDate(msg.getReceivedDate(),
													wus.getLanguage(),
													wus.getDateformat(wus.getLanguage()),
													wus.getTimezone()));		                             	
		}
		
		// Only the first Reply-To address is kept; a display name containing a comma is quoted, so
		// "Doe, John" becomes "\"Doe, John\" <addr>" and is not split into two addresses when
		// parsed again. If parsing fails an empty string is stored.
		if (getHeaderField(msg, "REPLY-TO") != null){
			String reply = "";
			try{
				reply = InternetAddress.parse(getHeaderField(msg, "REPLY-TO"), false)[0].toString();
				
				String pers = InternetAddress.parse(getHeaderField(msg, "REPLY-TO"), false)[0].getPersonal();
				String addr = InternetAddress.parse(getHeaderField(msg, "REPLY-TO"), false)[0].getAddress();
				
				
				if(pers != null) {
					  if(pers.indexOf(",") != -1) {
						    pers = "\"" + pers + "\"";
					  }
					  reply = pers + " <" + addr + ">";
				}else{
					  reply = addr;		
				}
				
			}catch(Exception e){}
			wms.setReplyTo(reply);
		}

		if (msg.getRecipients(Message.RecipientType.TO) != null){
			wms.setTo(WebmailMessageTools.getAllAddresses(msg.getRecipients(Message.RecipientType.TO)));		
		}

		if (msg.getRecipients(Message.RecipientType.CC) != null){
			wms.setCC(WebmailMessageTools.getAllAddresses(msg.getRecipients(Message.RecipientType.CC)));
		}

		if (msg.getRecipients(Message.RecipientType.BCC) != null){
			wms.setBCC(WebmailMessageTools.getAllAddresses(msg.getRecipients(Message.RecipientType.BCC)));
		}

		if (msg.getSubject() != null){
			wms.setSubject(WebmailTools.decodeText(msg.getSubject()));
		}else{
			wms.setSubject("");
		}
			
		// The Message-ID becomes In-Reply-To, and References is the References header with the
		// Message-ID appended directly, with no separator added, e.g. "<a@x>" and "<b@y>" give
		// "<a@x><b@y>".
		if (getHeaderField(msg, "MESSAGE-ID") != null){
			String references = getHeaderField(msg, "MESSAGE-ID");
				
			// Inreplyto
			wms.setInReplyTo(references);
				
			// References
			if(getHeaderField(msg, "REFERENCES") != null){
			  references = getHeaderField(msg, "REFERENCES") + references;
		    }
		    wms.setReferences(references);
		}
			
		wms.setPriority(String.valueOf(WebmailMessageTools.getPriority(msg)));		
	}
	
	/*
	 * Holt sich den Stringcontent bzw. den InputStream aus dem Part
	 */
	private StringBuffer getStringObject(Part part){
		// Tries the content as a String, then the decoded stream, then the raw stream of a
		// MimeBodyPart or MimeMessage. Lines are joined with "\n" and read with the platform
		// default charset; any failure returns what was read so far, possibly nothing.
		StringBuffer text = new StringBuffer(1000);
			    	
	    InputStream is = null;
		BufferedReader br = null;
		
	    try {
	    	try{
	    		br = new BufferedReader(new StringReader((String)part.getContent()));
	    	}catch(Exception e){
	    		try{
	    		  is = part.getInputStream();
	    		  if(!(is instanceof BufferedInputStream))
					is = new BufferedInputStream(is);
	    		  
	    		  br = new BufferedReader(new InputStreamReader(is));
	    		}catch(Exception ee){
	    			if(part instanceof MimeBodyPart){
	    				MimeBodyPart mpb = (MimeBodyPart)part;
	    				is = mpb.getRawInputStream();
	    				if(!(is instanceof BufferedInputStream))
	    					is = new BufferedInputStream(is);
		    		    
		    		    br = new BufferedReader(new InputStreamReader(is));
	    			}else if (part instanceof MimeMessage){
	    				MimeMessage mm = (MimeMessage)part;	    				
	    				is = mm.getRawInputStream();
	    				if(!(is instanceof BufferedInputStream))
	    					is = new BufferedInputStream(is);
		    		    
		    		    br = new BufferedReader(new InputStreamReader(is));
	    			}	
	    		}
	    	}
	    	
	    	String contentLine = "";
			while((contentLine = br.readLine()) != null) {
	            text.append(contentLine + "\n");
	        }
	    }catch(Exception e2) {
	    	 // No exception handling here
	    }finally {
			try {
				if (br != null) {
					br.close();
					br = null;
				}
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (IOException ioe) {
				// No exception handling here
			}
		}
		return text;
	}
	
	/*
	 * Versucht uuencodierte Dateien aus Parts herauszu detachen
	 */
	private void detachUUencodedFiles(WebmailMessageStore wms, StringBuffer sPart, boolean inline) throws IOException {
		try{
		  UUEncodeMultiPart uump = new UUEncodeMultiPart();
		  uump.setContent(sPart);
		  if(uump.getCount() >= 1){
		  	if(wms.getMailText().length() == 0){
		  	  // Den um die uuencodierten Dateien bereinigten Text als Mailtext übernehmen
		  	  wms.setMailText(uump.getCleanText());
		  	} 

			for(int a = 0; a < uump.getCount(); a++){
				partLevel++;
				UUEncodePart ump = uump.getBodyPart(a);
				
				String contentType = "application/octet-stream";
				
				String filename = ump.getFileName();
				int size = ump.getFileSize();
				try{
				  // The type is guessed from the lower-cased file name; application/octet-stream
				  // is kept when the guess fails.
				  contentType = new MimetypesFileTypeMap().getContentType(new File(filename.toLowerCase()).getName());
				  contentType = contentType.toLowerCase();
				}catch(Exception e){
				  // No exception handling
				}
				
				String ftype = "";
				// The base name follows the last slash or backslash, and the extension keeps its
				// dot, so "dir\\pic.tar.gz" gives ".gz".
				String baseName = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
				if(baseName.indexOf(".") != -1){
				  ftype = baseName.substring(baseName.lastIndexOf("."), baseName.length());	
				}
				
		    	try{
			    	// The name combines the upload directory, the time, nasObj's id, a number that no
			    	// other file there has and the extension.
			    	String tmp_filename = File.createTempFile("tmp" + System.currentTimeMillis() + nasObj.getId(), ftype, new File(ComfireConfig.getUploadDir())).getPath();

		    		InputStream in = ump.getInputStream();
		    		FileOutputStream fos = new FileOutputStream(tmp_filename);
		            byte[] buffer = new byte[1024];	    
					int ch;
					
					// Both streams are closed even when copying fails; the IOException is then
					// logged, that file is skipped and the loop continues.
					try{
						while((ch = in.read(buffer)) != -1) 
							fos.write(buffer, 0, ch);
					
			            fos.flush();
					}finally{
			            fos.close();
			            in.close();
					}
		                        
		            wms.addPart(partLevel, 
						        contentType, 
								filename, 
							    tmp_filename,
							    "" + size);  
							    
		            
		    	}catch (IOException ioe){
		    		InitWorker.log("IOException", "ComposeMessageExtract/detachUUencodedFiles", "Unable to store the uuencoded file "+filename+".\nDetails: "+ioe, nasObj.getUser());
		    	}
			}	
		}else{
		  	if(wms.getMailText().length() == 0){
		      // Nichts UUencodiert und keine Files beigefügt, lediglich
		  	  // den Mailtext in WMS hinzufügen
			   wms.setMailText(sPart);
		  	} 	
		}
		    
		sPart = null;
		uump = null;
		    
		}catch(Exception e){
		  // Any other failure is logged and leaves the store as far as it was filled.
		  InitWorker.log("Exception", "ComposeMessageExtract/detachUUencodedFiles", "Unable to detach UUencoded Files.", "-unknown-", e);
		}
	}
	
   /**
    * Returns the first value of the header, decoded; a missing header makes getHeader return null,
    * the resulting NullPointerException yields null, and an unknown charset yields the raw value.
    */
   private String getHeaderField(Message msg, String field) throws MessagingException {
	  try{
	    try{
		  return MimeUtility.decodeText(msg.getHeader(field)[0]);
        }catch(UnsupportedEncodingException uee){
      	  return msg.getHeader(field)[0];
        }
      }catch(NullPointerException npe){
      	return null;
      }		
   }
}
