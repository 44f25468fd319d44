/*
 * Reads webmail settings from two files under the CONFIGPATH directory and exposes them through
 * getters. Until getSystemConfiguration runs, every field keeps its declared default and the four
 * folder names stay null. That method reads system.cfg one line at a time. It matches each line
 * against fixed key prefixes and takes the value from between its quotes; a value that does not
 * parse is logged and the previous value is kept. It then merges webmail.properties into the JVM
 * system properties and reads the default folder names from there. The LDAP getters read
 * GlobalConfig directly and are not affected by either file.
 */
package com.calralia.webmail;

import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.tools.conf.GlobalConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.MimeUtility;

/**
 * The WebMail Configuration class
 */
public class Configuration {

    /**
     * Percentage at which a quota warning applies, as shown by the percent sign in its log line;
     * QUOTA_WARN replaces it.
     */
    private int quotaWarn = 90;
    private String default_encoding = "UTF-8";
    private boolean can_select_encoding = false;
    /**
     * Encodings offered to the user, with the default encoding kept at index 0. It is filled only
     * by AVAILABLE-ENCODINGS lines and is never cleared, so a second such line appends to the
     * first.
     */
    private Vector available_encodings = new Vector();
    private boolean server_search = false;
    private boolean server_sort = false;

    private String sentFolder;

    private String trashFolder;

    private String draftFolder;

    private String spamFolder;

    /**
     * Maps the text after the first underscore of a DATEFORMAT_ key, such as de or de_CH, to its
     * format string.
     */
    public HashMap dateFormat = new HashMap();
    public boolean enable_htmleditor = true;
    public String listStyle = "SEARCH:SCROLL:SORT:LIST:MOVECOPY:DELETE";
    public int entries_max = 500;
    /**
     * Page-size choices, kept in the order written in ENTRIES_ON_PAGE_SELECTION.
     */
    public int[] entries_on_page = new int[]{10, 15, 20, 25};
    public String[] quotedColors = new String[]{"#666666"};
    /**
     * Size limit in bytes, as the ATTACH_DISPLAY_SIZE_LIMIT log line reports it.
     */
    public int display_size_limit = 1000000;

    public boolean folderAutoCreate = false;

    /**
     * Static, so a value read by any instance applies to all instances.
     */
    public static int maxEntriesAutoComplete = 10;

    public static boolean hideEmptyFolderButton = false;


    /**
     * Keys are matched with startsWith in the order of the else-if chain, so only the first
     * matching branch handles a line. When a key appears more than once, the last line wins for
     * scalar settings. For boolean keys, any value other than TRUE, in any case, gives false.
     */
    public void getSystemConfiguration() throws Exception {
        File f = new File(ComfireConfig.properties.getProperty("CONFIGPATH")+"/system.cfg");
        // Logging does not stop the method: when the file is missing, the FileReader constructor
        // below throws FileNotFoundException to the caller.
        if(!f.exists())
            ComfireLogger.log("ERROR: Unable to find \""+ComfireConfig.properties.getProperty("CONFIGPATH")+"/system.cfg\"! Nothing will work at all!",1);
        FileReader fr = new FileReader(f);
        BufferedReader br = new BufferedReader(fr);
        // Declared outside the inner try so that the finally block can close it; it stays null
        // unless webmail.properties exists.
        InputStream in = null;
        try {
        String line = "";
        while( (line = br.readLine()) != null) {
            if(line.startsWith("ADD-HEADER_X-Operating-System")) {
                String tmp = seperateValue(line);
                if(tmp.trim().toUpperCase().equals("FALSE")) {
                    // Only an explicit FALSE clears the value; any other value leaves it
                    // unchanged.
                    InitWorker.osinfo = null;
                }
            } else if(line.startsWith("DEFAULT-ENCODING")) {
                String tmp = seperateValue(line);
                // Any value that contains AUTO, in any case, selects the JVM's file.encoding.
                if(tmp.toUpperCase().indexOf("AUTO") != -1)
                    default_encoding = System.getProperty("file.encoding");
                else {
                    try {
                        // throws if the encoding is not supported
                        new String("test".getBytes(),tmp);
                        default_encoding = tmp;
                        System.getProperties().put("mail.mime.charset",MimeUtility.mimeCharset(getDefaultEncoding()));
                    } catch (UnsupportedEncodingException uee) {
                        ComfireLogger.log("WARN: No valid default encoding: "+tmp+", use system default: "+System.getProperty("file.encoding"),3);
                    }
                }
                ComfireLogger.log("INFO: DefaultEncoding : "+default_encoding,5);
            } else if(line.startsWith("USER-CAN-SELECT-ENCODING")) {
                String tmp = seperateValue(line);
                if(tmp.trim().toUpperCase().equals("TRUE"))
                    can_select_encoding = true;
                else
                    can_select_encoding = false;
                ComfireLogger.log("INFO: UserCanSelectEncoding : "+can_select_encoding,5);
            } else if(line.startsWith("AVAILABLE-ENCODINGS")) {
                // The line is skipped entirely when user selection is off at the moment this line
                // is reached.
                if(can_select_encoding) {
                    String tmp = seperateValue(line);
                    StringTokenizer st = new StringTokenizer(tmp,",");
                    boolean found = false;
                    if(st.countTokens() >= 1) {
                        while(st.hasMoreTokens()) {
                            String ncode = st.nextToken();
                            try {
                                new String("test".getBytes(),ncode);
                                // The default encoding always ends up at index 0. It is moved
                                // there when listed, or inserted after the loop when not. This depends on
                                // DEFAULT-ENCODING and USER-CAN-SELECT-ENCODING appearing earlier
                                // in system.cfg. If they come later, this line is ignored or
                                // ranked against the initial default.
                                if(ncode.equals(default_encoding)) {
                                    available_encodings.insertElementAt(ncode,0);
                                    found = true;
                                } else {
                                    available_encodings.add(ncode);
                                }
                                ComfireLogger.log("INFO: Add encoding="+ncode,5);
                            } catch (UnsupportedEncodingException uee) {
                                ComfireLogger.log("WARN: Ignore not valid default encoding: "+ncode,3);
                            }
                        }
                    }
                    // Example: with default UTF-8 and the value "ISO-8859-1,UTF-8", the list
                    // becomes [UTF-8, ISO-8859-1]. With the value "ISO-8859-1", UTF-8 is inserted
                    // in front, which gives the same list.
                    if(!found)
                        available_encodings.insertElementAt(default_encoding,0);
                }
            } else if(line.startsWith("USE-SERVER-SEARCH")) {
                String tmp = seperateValue(line);
                if(tmp.trim().toUpperCase().equals("TRUE"))
                    server_search = true;
                else
                    server_search = false;
                ComfireLogger.log("INFO: UseServerSearch : "+server_search,5);
            } else if(line.startsWith("USE-SERVER-SORT")) {
                String tmp = seperateValue(line);
                if(tmp.trim().toUpperCase().equals("TRUE"))
                    server_sort = true;
                else
                    server_sort = false;
                ComfireLogger.log("INFO: UseServerSort   : "+server_sort,5);
            } else if(line.startsWith("DATEFORMAT_")) {
                String key = getKey(line);
                String tmp = seperateValue(line);
                // getKey returns null when the line lacks =", which drops the entry. Example:
                // DATEFORMAT_de_CH="dd.MM.yyyy" stores "dd.MM.yyyy" under de_CH.
                if(key != null && (key.indexOf("_") != -1) && tmp != null && tmp.trim().length() > 0) {
                    String lang = key.substring(key.indexOf("_")+1,key.length());
                    dateFormat.put(lang,tmp);
                    ComfireLogger.log("INFO: DateFormat["+lang+"]  : "+tmp,5);
                }
            } else if(line.startsWith("ENABLE_HTML_EDITOR")) {
                String tmp = seperateValue(line);
                if(tmp.trim().toUpperCase().equals("TRUE"))
                    enable_htmleditor = true;
                else
                    enable_htmleditor = false;
                ComfireLogger.log("INFO: Use Html-Editor : "+enable_htmleditor,5);
            } else if(line.startsWith("MAIL_LIST_STYLE")) {
                String tmp = seperateValue(line);
                // A blank value keeps the default style string; otherwise the whole trimmed value
                // replaces it.
                if(tmp.trim().length() != 0)
                    listStyle = tmp.trim();
                ComfireLogger.log("INFO: Mail list style : "+listStyle,5);
            } else if(line.startsWith("ADDRESSBOOK_MAX_ENTRIES")) {
                String tmp = seperateValue(line);
                if(tmp.trim().length() != 0) {
                    try {
                        this.entries_max = Integer.parseInt(tmp.trim());
                        ComfireLogger.log("INFO: Max. entries    : "+this.entries_max,5);
                    } catch(NumberFormatException nfe) {
                        ComfireLogger.log("WARN: Max. entries : THIS IS NOT A VALID NUMBER -> "+tmp,3);
                    }
                }
            } else if(line.startsWith("ENTRIES_ON_PAGE_SELECTION")) {
                String tmp = seperateValue(line);
                if(tmp.trim().length() != 0) {
                    try {
                        StringTokenizer st = new StringTokenizer(tmp.trim(),",");
                        // The array is sized from the token count before any token is taken.
                        // StringTokenizer skips empty tokens, so "10,,20" gives two entries.
                        int tmp_entries_on_page[] = new int[st.countTokens()];
                        while(st.hasMoreTokens()) {
                            String va = st.nextToken().trim();
                            // countTokens gives the number of tokens still left after nextToken,
                            // so the slot is the running position. For "10,20,50" the length is 3,
                            // and the values go to slots 3-1-2=0, 3-1-1=1 and 3-1-0=2.
                            tmp_entries_on_page[tmp_entries_on_page.length-1-st.countTokens()] = Integer.parseInt(va);
                        }
                        // The field is assigned only after every token has parsed, so one bad
                        // entry such as "10,x" keeps the whole previous array.
                        this.entries_on_page = tmp_entries_on_page;
                        ComfireLogger.log("INFO: Entries on page : "+tmp,5);
                    } catch(Exception e) {
                        ComfireLogger.log("WARN: Entries on page : PARAMETER IS NOT VALID -> "+tmp,3);
                    }
                }
            } else if(line.startsWith("QUOTED_LINE_COLORS")) {
                String tmp = seperateValue(line);
                if(tmp.trim().length() != 0) {
                    try {
                        StringTokenizer st = new StringTokenizer(tmp.trim(),",");
                        String tmp_quotedColors[] = new String[st.countTokens()];
                        while(st.hasMoreTokens()) {
                            String va = st.nextToken().trim();
                            // This uses the same slot arithmetic as the page-size list; the
                            // entries are stored trimmed and are not checked as colors.
                            tmp_quotedColors[tmp_quotedColors.length-1-st.countTokens()] = va;
                        }
                        this.quotedColors = tmp_quotedColors;
                        ComfireLogger.log("INFO: Quoted Colors   : "+tmp,5);
                    } catch(Exception e) {
                        ComfireLogger.log("WARN: Quoted Colors   : PARAMETER IS NOT VALID -> "+tmp,3);
                    }
                }
            } else if(line.startsWith("ATTACH_DISPLAY_SIZE_LIMIT")) {
                String tmp = seperateValue(line);
                if(tmp.trim().length() != 0){
                    try {
                        this.display_size_limit = Integer.parseInt(tmp.trim());
                        ComfireLogger.log("INFO: Disp. size lim. : "+this.display_size_limit+" bytes",5);
                    } catch(NumberFormatException nfe) {
                        ComfireLogger.log("WARN: Disp. size lim. : THIS IS NOT A VALID NUMBER -> "+tmp,3);
                    }
                }
            } else if(line.startsWith("AUTOCOMPLETE_MAX_ENTRIES")) {
                    String tmp = seperateValue(line);
                    if(tmp.trim().length() != 0){
                        try {
                            // This assigns the static field, so the new maximum applies to every
                            // instance at once.
                            maxEntriesAutoComplete = Integer.parseInt(tmp.trim());
                            ComfireLogger.log("INFO: Autocomplete max. Entries : "+maxEntriesAutoComplete,5);
                        } catch(NumberFormatException nfe) {
                            ComfireLogger.log("WARN: Autocomplete max. Entries : THIS IS NOT A VALID NUMBER -> "+tmp,3);
                        }
                    }
            } else if(line.startsWith("QUOTA_WARN")) {
                String tmp = seperateValue(line);
                if(tmp.trim().length() != 0){
                    try {
                        this.quotaWarn = Integer.parseInt(tmp.trim());
                        ComfireLogger.log("INFO: Quota Warn      : "+this.quotaWarn+"%",5);
                    } catch(NumberFormatException nfe) {
                        ComfireLogger.log("WARN: Quota Warn : THIS IS NOT A VALID NUMBER -> "+tmp,3);
                    }
                }
            } else if(line.startsWith("HIDE_EMPTY_FOLDER_BUTTON")) {
                String tmp = seperateValue(line);
                if(tmp.trim().length() != 0){
                    try {
                        // Boolean.valueOf gives true only for "true" in any case, and false for
                        // anything else; it does not throw.
                        hideEmptyFolderButton = Boolean.valueOf(tmp.trim()).booleanValue();
                        ComfireLogger.log("INFO: Hide Empty Folder Button : "+hideEmptyFolderButton,5);
                    } catch(Exception nfe) {
                        ComfireLogger.log("WARN: Hide Empty Folder Button : THIS IS NOT A VALID PARAMETER -> "+tmp,3);
                    }
                }
            }

        }
        try {
           f = new File(ComfireConfig.properties.getProperty("CONFIGPATH")+"/webmail.properties");
           if(f.exists()) {
               in = new FileInputStream(f);
               // load writes into the JVM-wide system properties, so every key in
               // webmail.properties becomes visible to all code that reads System properties, and
               // these keys replace existing entries with the same name.
               Properties props = System.getProperties();
               props.load(in);
               if(props.containsKey("user.default.folder.sent")) {
                  this.sentFolder = props.get("user.default.folder.sent").toString();
                  ComfireLogger.log("INFO: Readed webmail.properties: default.sent="+this.sentFolder,5);
               }
               if(props.containsKey("user.default.folder.trash")) {
                   this.trashFolder = props.get("user.default.folder.trash").toString();
                   ComfireLogger.log("INFO: Readed webmail.properties: default.trash="+this.trashFolder,5);
               }
               if(props.containsKey("user.default.folder.drafts")) {
                   this.draftFolder = props.get("user.default.folder.drafts").toString();
                   ComfireLogger.log("INFO: Readed webmail.properties: default.drafts="+this.draftFolder,5);
               }
               if(props.containsKey("user.default.folder.spam")) {
                   this.spamFolder = props.get("user.default.folder.spam").toString();
                   ComfireLogger.log("INFO: Readed webmail.properties: default.spam="+this.spamFolder,5);
               }
               if(props.containsKey("user.default.folder.autocreate")) {
                   // Boolean.getBoolean reads the named system property, which the load above has
                   // just set. It is true only when the value equals "true", ignoring case.
                   this.folderAutoCreate = Boolean.getBoolean("user.default.folder.autocreate") ;
                   ComfireLogger.log("INFO: Readed webmail.properties: default.folder.autocreate="+this.folderAutoCreate,5);
               }
           }
       } catch(Exception e) {
           // An I/O or parse failure here is logged and swallowed, and settings already read from
           // system.cfg stay in effect.
           ComfireLogger.log("ERROR: Unable to load property file \""+ComfireConfig.properties.getProperty("CONFIGPATH")+"/webmail.properties\"",1);
       }
        } finally {
       // in is closed first because it is the one resource that may never have been opened.
       if(in != null) in.close();
       br.close();
       fr.close();
        }
   }

    public int getQuotaWarn() {
        return quotaWarn;
    }

    /**
     * Gives "" when the line has no '='.
     */
    private String seperateValue(String line) {
        try {
            if(line.indexOf("=") == -1)
                return "";
            // Returns the text between the first and the last double quote, so KEY="a"b" yields
            // a"b. A line with '=' but fewer than two quotes makes substring throw, and the result
            // is empty, as it is for a line without '='.
            return line.substring(line.indexOf("\"")+1,line.lastIndexOf("\""));
        } catch(Exception e) {
            ComfireLogger.log("ERROR: Configuration/seperateValue: Error parsing line: "+line,1);
            return "";
        }
    }

    /**
     * Gives the text before the first =", for example DATEFORMAT_en for DATEFORMAT_en="MM/dd". It
     * gives null when the line has no '=' or no =", because indexOf then returns -1 and substring
     * throws.
     */
    private String getKey(String line) {
        try {
            if(line.indexOf("=") == -1)
                return null;
            return line.substring(0,line.indexOf("=\""));
        } catch(Exception e) {
            ComfireLogger.log("ERROR: Configuration/getKey: Error parsing line: "+line,1);
            return null;
        }
    }
    public String getDefaultEncoding() {
        return this.default_encoding;
    }
    public boolean userCanSelectEncoding() {
        return this.can_select_encoding;
    }
    /**
     * Returns the field itself rather than a copy, so changes made by a caller affect what later
     * callers see.
     */
    public Vector getAvailableEncodings() {
        return this.available_encodings;
    }

    /**
     * null unless webmail.properties set user.default.folder.sent; the other three folder getters
     * follow the same rule for their own keys.
     */
    public String getSentFolder() {
        return this.sentFolder;
    }

    public String getTrashFolder() {
       return this.trashFolder;
    }

    public String getDraftFolder() {
      return this.draftFolder;
    }

    public String getSpamFolder() {
     return this.spamFolder;
    }

    public boolean useServerSearch() {
        return this.server_search;
    }
    public boolean useServerSort() {
        return this.server_sort;
    }

    /**
     * Overrides the USE-SERVER-SORT setting at runtime for this instance; a later call to
     * getSystemConfiguration can set it again from the file.
     */
    public void useServerSort( final boolean use ) {
        this.server_sort = use;
    }

    /**
     * Read from GlobalConfig's LDAP_BASE parameter on each call rather than from either webmail
     * file; getHost does the same with LDAP_HOST.
     */
    public String getBaseDC() {
        return GlobalConfig.getParameter("LDAP_BASE");
    }

    public String getHost() {
        return GlobalConfig.getParameter("LDAP_HOST");
    }
}
