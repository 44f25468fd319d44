package com.calralia.webmail;

import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.webmail.plugin.ISpellChecker;
import com.calralia.webmail.utils.WebmailTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Per-request spell check helper. Its settings come from InitWorker.spellCheckParameter, the map
 * built by loadSpellCheckParameter. The field spellobject picks one "spellN" entry of that map.
 */
public class SpellCheck {

	/** REFERENCE TO nasObject */
	private nasObject no;

	/** REFERENCE TO WEBMAIL TOOLS */
	private WebmailTools wmt = new WebmailTools();

	/** Holds MT for checking */
	String mailtext = "";

	/** spell-object name that should be used */
	String spellobject = null;

	/**
	 * Method to append a new word to WebMail's personal dictionary 
	 */
	public void addWord(nasObject no) {
		
		// The default dictionary is DICTIONARYPATH + "/" + user name. A "pdict" entry replaces the
		// directory as a whole, with no "/" added. "filename", with $uid replaced by the user, is
		// only used when "pdict" is present too.
		try {
			String word = no.user.get("word").toString();
			String pdict = ComfireConfig.properties.getProperty("DICTIONARYPATH") + "/";
			String filename = no.getUser();
			// Support for more personal dictionaries!
			if (InitWorker.ispell_enabled && (!InitWorker.spellCheckParameter.isEmpty())) {
				HashMap spellcheck = InitWorker.spellCheckParameter;
				
				if (spellcheck.containsKey(spellobject)) {
					HashMap spellObject = (HashMap)spellcheck.get(spellobject);
					if (spellObject.containsKey("pdict")) {
						// WE HAVE PERSONAL DICTIONARY SUPPORT FOR THIS SPELLOBJECT :)
						pdict = spellObject.get("pdict").toString(); // overwrite!
						if (spellObject.containsKey("filename")) {
							filename = spellObject.get("filename").toString();
							filename = WebmailTools.replaceString(filename,"$uid", no.getUser()); // REPLACE $uid with current user
						}
					}
				}
			}
			
			// Opening in append mode keeps existing entries. The word is not trimmed here, and a
			// word already present is appended again.
			FileWriter fw = new FileWriter(pdict + filename, true); // append!
			fw.write(word + "\n");
			fw.close();			
		} catch (Exception e) {
			InitWorker.log("Exception", "SpellCheck/addWord", "Unable to add word to personal dictionary.\nDetails: " + e, no.getUser());
		}
	}

	/**
	 * Method to replace a word in WebMail's personal dictionary 
	 */
	public void replaceWord(nasObject no) {
		
		try {
			// Both words are trimmed. If either is empty, the method returns before touching the
			// file.
			String word = no.user.get("word").toString().trim();
			String old_word = no.user.get("old_word").toString().trim();
			if (word.length() == 0 || old_word.length() == 0) return;	
			String pdict = ComfireConfig.properties.getProperty("DICTIONARYPATH") + "/";
			String filename = no.getUser();
			// Support for more personal dictionaries!
			if (InitWorker.ispell_enabled && (!InitWorker.spellCheckParameter.isEmpty())) {
				HashMap spellcheck = InitWorker.spellCheckParameter;
				
				if (spellcheck.containsKey(spellobject)) {
					HashMap spellObject = (HashMap)spellcheck.get(spellobject);
					if (spellObject.containsKey("pdict")) {
						// WE HAVE PERSONAL DICTIONARY SUPPORT FOR THIS SPELLOBJECT :)
						pdict = spellObject.get("pdict").toString(); // overwrite!
						if (spellObject.containsKey("filename")) {
							filename = spellObject.get("filename").toString();
							filename = WebmailTools.replaceString(filename,"$uid", no.getUser()); // REPLACE $uid with current user
						}
					}
				}
			}
			
			File f = new File(pdict + filename);
			// The file must already exist and be readable and writable. Otherwise nothing happens
			// and no file is created.
			if (f.exists() && f.canRead() && f.canWrite()) {
				FileReader fr = new FileReader(f);
				BufferedReader br = new BufferedReader(fr);
				String line = "";
				StringBuffer sb = new StringBuffer();
				try {
					while ( (line = br.readLine()) != null) {
						// Every line whose trimmed text equals old_word is affected, duplicates
						// included. With SPELL_CMD "REPLACE_WORD" each one becomes word; any other
						// command drops it, which deletes the entry.
						if (line.trim().equals(old_word)) {
							if (no.user.get("SPELL_CMD").toString().equals("REPLACE_WORD")) sb.append(word + "\n");												
						} else {
							// Kept lines are rewritten with "\n" endings whatever they had before.
							sb.append(line + "\n");
						}
					}
				} finally {
					br.close();
					fr.close();
				}
				// The file is only truncated after it has been read in full and the reader closed.
				FileWriter fw = new FileWriter(f);
				fw.write(sb.toString());	
				fw.close();
			}
		} catch (Exception e) {
			InitWorker.log("Exception", "SpellCheck/addWord", "Unable to add word to personal dictionary.\nDetails: " + e, no.getUser());
		}
	}
	
	/**
	 * Method to get the personal dictionary entries as <option value="WORD">WORD</option>
	 */
	public void getPersonalDictionaryEntries(nasObject no) {
		
		try {
			// write() sends output through this.no, so it must be set before any write.
			this.no = no;
			no.value = "";
			String pdict = ComfireConfig.properties.getProperty("DICTIONARYPATH") + "/";
			String filename = no.getUser();
			// Support for more personal dictionaries!
			if (InitWorker.ispell_enabled && (!InitWorker.spellCheckParameter.isEmpty())) {
				HashMap spellcheck = InitWorker.spellCheckParameter;
				
				if (spellcheck.containsKey(spellobject)) {
					HashMap spellObject = (HashMap)spellcheck.get(spellobject);
					if (spellObject.containsKey("pdict")) {
						// WE HAVE PERSONAL DICTIONARY SUPPORT FOR THIS SPELLOBJECT :)
						pdict = spellObject.get("pdict").toString(); // overwrite!
						if (spellObject.containsKey("filename")) {
							filename = spellObject.get("filename").toString();
							filename = WebmailTools.replaceString(filename,"$uid", no.getUser()); // REPLACE $uid with current user
						}
					}
				}
			}
			
			File f = new File(pdict + filename);
			if (f.exists() && f.canRead()) {
				FileReader fr = new FileReader(f);
				BufferedReader br = new BufferedReader(fr);
				String line = "";
				while ( (line = br.readLine()) != null ) {
					// The same escaped text serves as both the attribute value and the option
					// label. An empty line yields an empty option.
					String entry = escapeHtml(line);
					write("<option value=\"" + entry + "\">" + entry + "</option>\n");
				}
				br.close();
				fr.close();
			}
		} catch (Exception e) {
			InitWorker.log("Exception", "SpellCheck/getPersonalDictionaryEntries", "Unable to get entries from personal dictionary.\nDetails: " + e, no.getUser());
		}		
	}	
	
	/**
	 * Method to display a selection of configured dictionaries. If spellcheck is disabled or not
	 * configured an EMPTY string will be returned, else the html selection box!
	 */
	public static String getSpellSelection(nasObject no) {
		
		StringBuffer retVal = new StringBuffer();
		try {
			
			if (InitWorker.ispell_enabled && (!InitWorker.spellCheckParameter.isEmpty()) ) { // SPELLCHECK CONFIGURED --> SHOW SELECTION BOX
				HashMap spellcheck = InitWorker.spellCheckParameter;
				
				if ( spellcheck.containsKey("enabled") && (spellcheck.get("enabled").toString().equals("false")) ) return ""; // returns NO SELECTION BOX if disabled										
				// "count" is the number of accepted dictionaries. They are stored as "spell1" to
				// "spellN", so the loop runs from 1 to count inclusive.
				int count = Integer.parseInt(spellcheck.get("count").toString());
				String dselid = "selid"; // DEFAULT: NO SELECTED DICTIONARY!
				// The language entry holds a dictionary id, not a "spellN" key. For example,
				// language DE with default "de1" preselects the dictionary whose "id" is "de1".
				if (spellcheck.containsKey(no.getLanguage()))
					dselid = spellcheck.get(no.getLanguage()).toString(); // select specific id (e.g. select DE/EN)
				
			    retVal.append("<select name=\"spell_language\">\n");
				retVal.append("<option value=\"\">"+no.getCode("spell_check")+":</option>\n");
				for (int idx = 1 ; idx <= count ; idx++) {
					HashMap spellObject = (HashMap)spellcheck.get("spell" + idx);
					String id = "";
					if (spellObject.containsKey("id")) {
						id = spellObject.get("id").toString();
					}
					
					if (spellObject.containsKey("cmd")) { // THIS DEFINES SHOULD BE INCLUDED INTO SELECTION

						String dsel = "";
						if (dselid.equals(id)) dsel = " selected";
							
						// READ TITLE ACCORDING USERS LANGUAGE (OR ENGLISH AS DEFAULT)
						String title = "no given title";
						// The title is taken from the user's language first, then EN, then the
						// fixed text. The option value is the "spellN" key, which later arrives as
						// spellobject.
						if (spellObject.containsKey(no.getLanguage())) {
							title = spellObject.get(no.getLanguage()).toString();
						} else if (spellObject.containsKey("EN")) {
							title = spellObject.get("EN").toString();
						}
					
						retVal.append("<option value=\"spell" + idx + "\"" + dsel + ">" + title + "</option>\n");
					}
				}
				retVal.append("</select>\n");
				retVal.append("&nbsp;<input type=\"button\" name=\"checkme\" value=\""+no.getCode("spell_check_submit")+"\" class=\"button-style-1\" onClick=\"loadSpellCheck(this.form);\">");				
			}			
		} catch (Exception e) {
			ComfireLogger.log("ERROR: SPELLCHECK: Unable to display selection: " + e, 1);
			e.printStackTrace();			
		}
		
		return retVal.toString();
	}
	
	/**
	 * Method to check the passed mailtext and
	 * return HTML-DATA containing the DataObject.
	 */
	public void checkText(nasObject no) {

		this.no = no;
		try {
			// Without a selected spellobject, the method returns and writes no output at all.
			if (spellobject == null) {
				System.out.println("SPELLCHECK_DEBUG: NO SPELLOBJECT (language) given!");
				return;
			} else {
				String cmd = "";
				String pdict = null;
				String pdictFile = no.getUser();
				boolean debug = false;
				int breakPoint = 0;
				
				// If spell checking is off or unconfigured, this block is skipped. The checker
				// then runs with an empty command and no personal dictionary.
				if (InitWorker.ispell_enabled && (!InitWorker.spellCheckParameter.isEmpty()) ) {
					HashMap spellcheck = InitWorker.spellCheckParameter;

					if (spellcheck.containsKey("breakpoint")) {
						// loadSpellCheckParameter stores the breakpoint as a String, so the cast
						// holds. When the key is absent, the breakpoint stays 0.
						breakPoint = Integer.parseInt((String)spellcheck.get("breakpoint"));
					}
					
					if (spellcheck.containsKey(spellobject)) {
						HashMap spellObject = (HashMap)spellcheck.get(spellobject);
					
						if (spellObject.containsKey("cmd")) {
							cmd =spellObject.get("cmd").toString();
						
							if (spellObject.containsKey("pdict")) {
								pdict = spellObject.get("pdict").toString();
								if (spellObject.containsKey("filename"))
									pdictFile = WebmailTools.replaceString(spellObject.get("filename").toString(), "$uid", no.getUser());
							}
							
							if ((spellObject.containsKey("debug")) && (spellObject.get("debug").toString().toLowerCase().equals("true")) ) {
									debug = true;
							}
							
						} else {
							System.out.println("SPELLCHECK_DEBUG: SPELLOBJECT DOESN'T CONTAINS CMD!");
							return;
						}
					} else {
						System.out.println("SPELLCHECK_DEBUG: GIVEN SPELLOBJECT DOESN'T EXISTS!");
						return;
					}
				}
					
				// Support for personal dictionaries.
				if (pdict != null) pdict = pdict + pdictFile;
				// CREATE ISPELL INSTANCE
				ISpellChecker isc = new ISpellChecker(mailtext, cmd, pdict, debug, breakPoint);
				
				isc.spellCheck();
			
				String part = "";
				StringBuffer arrList = new StringBuffer(1000); // 1000 is big enough for the normal request
				
				// The output is one JavaScript statement. Each WC holds the word, an empty string,
				// start, end, 0 and the suggestions. Misspelled words without suggestions are left
				// out.
				arrList.append("var corrections = new Array(new CO(new Array(");
				boolean first = true;
				boolean found_correction = false; // NEED TO CHECK IF ANY CORRECTION AVAIBLE!
				while ( (part = isc.getNextPart()) != null ) {
					if ( isc.isMisSpelledWord() && isc.existsCorrections() ) {
						found_correction = true;
						// Commas go only between WC entries, never before the first one.
						if (first) {
							arrList.append("\n ");
							first = false;
						} else {
							arrList.append(",\n ");
						}

	// Array Definition for JS
	arrList.append("new WC(\""+escapeJs(part)+"\",\"\","+isc.getStartPosition()+","+isc.getEndPosition()+","+"0,new Array(");	

						List corrections = isc.getCorrections();
						for (int i = 0 ; i < corrections.size() ; i++) {
							String correction = ((String)corrections.get(i));
							arrList.append("\"" + escapeJs(correction)+ "\"");
							if (i < (corrections.size() - 1)) {
								arrList.append(",");
							}
						}
						arrList.append("))");
					}
				}
				arrList.append(")));\n");

				// When nothing was correctable, the client gets an alert and the parent window is
				// closed instead of the array.
				if (found_correction) { // ONLY DISPLAY POPUP, IF WORDS WERE MISSPELLED AND CORRECTIONS ARE AVAIBLE
					write(arrList.toString());
				} else { // NO SPELLING ERRORS --> CLOSE WINDOW and show info
					write("alert(\""+no.getCode("spell_no_errors")+"\");\n" + "parent.window.close();\n");
				}
				
				isc = null;
				arrList = null;
			}
		} catch (Exception e) {
			InitWorker.log("Exception","SpellCheck/checkText", "Error while running spellcheck.", no.getUser(), e);
		}
	}

	/**
	 * This function loads the spellcheck parameter
	 */
	public HashMap loadSpellCheckParameter() {
		
		// This is a line-based reader for spellcheck.cfg, not an XML parser. Each directive must
		// sit on one line, and it is recognised by the start of the trimmed line. The method
		// returns null when no dictionary was accepted, even if other settings were read.
		HashMap external = new HashMap();
		int count = 0;
		
		try {
			// LOAD spellcheck.cfg
			File f = new File(ComfireConfig.properties.getProperty("CONFIGPATH") + "/" + "spellcheck.cfg");
			if ( f.exists() && f.canRead() ) {
				FileReader fr = new FileReader(f);
				BufferedReader br = new BufferedReader (fr);

				String line = "";
				boolean in = false;
				HashMap extObject = new HashMap();
				while ( (line = br.readLine()) != null ) {
					line = line.trim(); // IMPORTANT TO HANDLE INDENT'ED STRINGS
					if (line.startsWith("<element enabled=")) { // READING BOOLEAN VALUE FOR SPELLCHECK (true|false)
						String enabled = getParameter(line, "enabled=");
						if ((enabled != null) && (enabled.trim().toLowerCase().equals("false"))) external.put("enabled", "false");
					} else if (line.startsWith("<element breakpoint=")) { // READING break point
						// A breakpoint that is missing or cannot be parsed falls back to "7500".
						// Going through Integer normalises values, so "007" is stored as "7".
						String breakpoint = "7500";
						try {
							breakpoint = String.valueOf(Integer.parseInt(getParameter(line, "breakpoint=")));
						} catch (Exception e) {
						}
						if (breakpoint != null) external.put("breakpoint", breakpoint);
					} else if (line.startsWith("<element language=")) { // LOADING DEFAULT SPELLOBJECT PER LANGUAGE (e.g EN or DE)
						// The language code is stored exactly as written. Titles, by contrast, are
						// keyed by the upper-cased language.
						String language = getParameter(line, "language=");
						String def = getParameter(line, "default=");
						if ( (language != null) && (def != null) ) {
							external.put(language, def);
						}												
					} else if (line.startsWith("<dictionary id=")) { // LOADING DICTIONARY DEF
						// If a new dictionary opens before the previous one was closed, the
						// unfinished fields are discarded.
						if (in) extObject = new HashMap(); // reset!
						in = true;
						String id = getParameter(line, "id=");
						if (id != null) extObject.put("id",id);
					} else if (line.startsWith("</dictionary>")) {
						in = false;						
						/* EXISTS CHECK FOR ISPELL: THE CMD IS STARTED EVERY TIME
						 * A SPELLCHECK SESSION IS REQUESTED, SO IT HAS TO EXIST!
						 */
						if (extObject.containsKey("cmd")) {
							// A dictionary counts only if its command is installed. The numbering
							// of "spellN" therefore has no gaps, and "count" is rewritten each
							// time.
							if (ISpellChecker.isInstalled(extObject.get("cmd").toString())) {
								count++;
								external.put("spell" + count, extObject);
								external.put("count", ""+count);
							} else {
								// CREATE LOG ENTRY!
								InitWorker.log("System", "SpellCheck/loadSpellCheckParameter", "Unable to execute: " + extObject.get("cmd").toString() + "\n" +
																												   "Please check your configuration and that ispell can be executed by WebMail.\n" +
																												   "Details: " + ISpellChecker.err_msg, "system");
							}
						}
						// The map is reset after every closing tag, accepted or not.
						extObject = new HashMap(); // RESET EXTOBJECT!
					} else {
						if (in) {
							if (line.indexOf("<element ") != -1) {
								// The title check comes first, so a line carrying title, language
								// and pdict is read only as a title.
								if ((line.indexOf("title=") != -1) && (line.indexOf("language=") != -1)) {
									String title = getParameter(line, "title=");
									String language = getParameter(line, "language=");
									if ( (title != null) && (language != null) ) {
										extObject.put(language.toUpperCase().trim(), title.trim());
									}
								} else if (line.indexOf("pdict=") != -1) {
									String pdict = getParameter(line, "pdict=");
									String filename = getParameter(line, "filename=");
									if (pdict != null) extObject.put("pdict", pdict.trim());
									if (filename != null) extObject.put("filename", filename.trim());
								} else if (line.indexOf("debug=") != -1) {
									String debug = getParameter(line, "debug=");
									if (debug != null) extObject.put("debug", debug.trim());
								}
							} else if (line.indexOf("<execute cmd=") != -1) {
								String cmd = getParameter(line, "cmd=");
								if (cmd != null) extObject.put("cmd", cmd.trim());
							}
						}
					}
				}
				br.close();
				fr.close();
			} else {
				ComfireLogger.log("WARN: SPELLCHECK: File not found or not readable '" + ComfireConfig.properties.getProperty("CONFIGPATH") + "/" + "spellcheck.cfg" + "'", 3);
			}				
		} catch (Exception e)  {
			ComfireLogger.log("ERROR: SPELLCHECK: Unable to load spellcheck parameter: " + e, 1);
			e.printStackTrace();
		}

		// SET external TO NULL IF NO SPELL-SYSTEM LOADED!
		if (count == 0)
			external = null;
							
		return external;
	}

	/**
	 * Method to extract parameter
	 */
	public String getParameter(String line, String param) {
		
		try  {						
			// The value starts one character after param, skipping the opening quote, and ends at
			// the next quote. For example, param "default=" on `<element language="DE"
			// default="de1"/>` gives "de1".
			if (line.indexOf(param) == -1) return null;
			int start = line.indexOf(param)+(param.length()+1);
			String value = line.substring(start, line.indexOf("\"", start));
			return value;
		} catch (Exception e)  {}
		return null;
	}
	
	// FORMAT MAILTEXT
	public String getFormatedMailtext() {
		// Single quotes and line breaks are encoded. For example, "it's\r\nok" becomes
		// "it&#39;s%0d%0aok".
		String mtext = this.mailtext;
		mtext = wmt.replaceString(mtext,"'","&#39;");
		mtext = wmt.replaceString(mtext,"\r\n","%0d%0a");
		mtext = wmt.replaceString(mtext,"\r","%0d");
		mtext = wmt.replaceString(mtext,"\n","%0a");
		return mtext;
	}
	
	public void write(String line) {
		try  {
			// The text is sent as UTF-8 and flushed on every call. IO errors are dropped.
			no.out.write(line.getBytes("UTF-8"));
			no.out.flush();	
		} catch (IOException ioe) {
			
		}
	}	

	/**
	 * Encodes plain text for use in HTML content and attribute values
	 */
	private static String escapeHtml(String s) {
		// A null input gives "". "&" is escaped as well, so "&lt;" becomes "&amp;lt;".
		if (s == null) return "";
		StringBuffer sb = new StringBuffer(s.length() + 16);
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
	 * Encodes plain text for use inside a JavaScript string literal
	 */
	private static String escapeJs(String s) {
		if (s == null) return "";
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '"') {
				sb.append("\\\"");
			} else if (c == '\'') {
				sb.append("\\'");
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int p = hex.length(); p < 4; p++) sb.append('0');
				sb.append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
