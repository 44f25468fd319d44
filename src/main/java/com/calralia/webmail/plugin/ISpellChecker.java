package com.calralia.webmail.plugin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Spell checker that runs an external ispell compatible command.
 */
public class ISpellChecker {
	
	private boolean debug;
	private String cmd;
	private String text;
	private String personal_dict;
	private List ispellOut;
	
	/**
	 * Feeds the text to the checker's stdin on its own thread, so spellCheck can drain stdout at
	 * the same time. With a single thread, both pipes could fill and block each other.
	 */
	public class TextOutputter implements Runnable {

		private OutputStreamWriter osw = null;
		private String text = null;
		
		public TextOutputter(final String text, final OutputStreamWriter pows) {
			this.text = text;
			this.osw = pows;
		}

		public void run() {

			try {
				// In ispell pipe mode "!" selects terse output, so correct words produce no lines.
				// Each input line is prefixed with "^" so its content is never read as a command.
				osw.write("!\n");   
    			// Spellcheck line by line because of the line length restriction
                // of the ispell
    			final ByteArrayInputStream bais = new ByteArrayInputStream(text.getBytes("UTF-8"));
    			final InputStreamReader isr = new InputStreamReader(bais, "UTF-8");
    			final BufferedReader br = new BufferedReader(isr);
    			String line = null;
    			while ((line = br.readLine()) != null ) {    				
    				// A line longer than breakPoint stops all further input. Stdin is closed, and
    				// the checker's output covers only the lines before it.
    				if (line.length() <= breakPoint) {
    					osw.write('^' +  line + "\n");
    				} else {
    					br.close();
    					isr.close();
    					bais.close();
    					osw.close();
    					return;
    				}
    			}
    			br.close();
    			isr.close();
    			bais.close();
    			
			} catch(final Exception e) {
				return;
			}
			
			try {
				// Closing stdin ends the checker's output, which lets the read loop in spellCheck
				// finish.
				osw.flush();
				osw.close();
			} catch (final Exception e) {
				return;
			}
		}
	}
	
	/**
	 * Maximum length in characters of a line sent to the checker.
	 */
	private int breakPoint;
	
	/**
     * Instantiates a spell checker using the specified command.
     * @param text    text that should be spell checked
     * @param cmd     the command for your spell checker include path to it
     *                and all required options
     * @param breakPoint Breakpoint
     */
	public ISpellChecker(final String text, final String cmd, int breakPoint) {
		this(text, cmd, null, false, breakPoint);
	}
	
	/**
     * Instantiates a spell checker using the specified command, with one option
     * to print out debug statements.
     * @param text    text that should be spell checked
     * @param cmd     the command for your spell checker include path to it 
     *                and all required options
     * @param personal_dict personal dictionary to pass to ispell
     * @param debug prints out direct commands to ispell and answers from ispell
     * @param breakPoint Breakpoint
     */
	public ISpellChecker(final String text, final String cmd, final String personal_dict, final boolean debug, int breakPoint) {
		this.text = text;
		this.cmd = cmd;
		this.personal_dict = personal_dict;
		this.debug = debug;
		this.breakPoint = breakPoint;
	}
	
	
	/**
	 * Static and shared by all instances; holds the message of the last failure seen by
	 * isInstalled.
	 */
	public static String err_msg = null;
	
	/**
     * Checks whether a spell checker is installed under the specified command.
     * @return true if a spell checker could be found
     */
    public static boolean isInstalled(final String cmd) {
        Process p = null;
        String line;

        try {
            // The command counts as installed only if it starts and writes at least one line to
            // stdout.
            p = Runtime.getRuntime().exec(cmd);
            if (p == null) {
                return false;
            }
            final BufferedReader lineIn = new BufferedReader(
                                            new InputStreamReader(p.getInputStream()));
            if (lineIn == null) {
                err_msg = "Can't read stdin.";
                return false;
            }
            line = lineIn.readLine();
            lineIn.close();
            if (line == null) {
                return false;
            }
            return true;
        } catch (final Exception e) {
            err_msg = e.getMessage();
            return false;
        } finally {
            if (p != null) p.destroy();  
        }
    }
    
	private int startPos,endPos;
	
	/**
     * Checks the spelling of a text using a spell checker.
     * Don't forget to call getNextPart method to get the corrections.
     */
	public void spellCheck() throws IOException {
	    
		Process p = null;
		
        try {
            if (this.personal_dict != null) {
                this.cmd = this.cmd + " -p" + this.personal_dict;
            }
            if (debug)
                System.out.println("SPELLCHECK_DEBUG: execute command -> " + this.cmd);
            // Runtime.exec splits the string on whitespace, so no argument, including the
            // dictionary path, can contain a space.
            p = Runtime.getRuntime().exec(cmd);
            if (debug)
                System.out.println("SPELLCHECK_DEBUG: execute command -> DONE");
    		// Get the output and input stream of the process
    		OutputStream pos = p.getOutputStream();
    		//WriteText in a thread to be able to read the ispell results at the same time!
    		OutputStreamWriter pows = new OutputStreamWriter(pos);
    		final Thread writer = new Thread(new TextOutputter(this.text, pows));
    		writer.start();
    		if (debug)
                System.out.println("SPELLCHECK_DEBUG: Text passed to SpellChecker");
    		ispellOut = new ArrayList();
    		final InputStream pis = p.getInputStream();
    		final InputStreamReader pisr = new InputStreamReader(pis);
    		final BufferedReader pbr = new BufferedReader(pisr);
    		String line = null;
    		if (debug)
                System.out.println("SPELLCHECK_DEBUG: Reading output of SpellChecker");
    		// Blocks until the checker closes its stdout.
    		while ((line = pbr.readLine()) != null) {
    			ispellOut.add(line);
    		}
    		if (debug)
                System.out.println("SPELLCHECK_DEBUG: Reading output of SpellChecker -> DONE");
    		p.destroy();
    		pos.close();
    		pbr.close();		
    		pisr.close();
    		pis.close();
    		if (debug)
    			for (int i = 0; i < ispellOut.size(); i++)
    				System.out.println("SPELLCHECK_DEBUG: " + ispellOut.get(i));
        } finally {
        	if (debug)
                System.out.println("SPELLCHECK_DEBUG: destroy process!");
            if (p != null) 
                p.destroy();  
        }
	}
	
	private int textPos = 0;
	/**
	 * Index in text where the current input line starts; ispell offsets are relative to it.
	 */
	private int lastNewLinePos = 0;
	/**
	 * Starts at 1, skipping the first output line, which ispell pipe mode uses for its version
	 * banner.
	 */
	private int ispellOutPos = 1;
	private boolean misSpelledWord = false;
	private List corrections = null;
	
	/**
     * Get the next part of the original text
     * The text can consist of the misspelled word or
     * an ordingary text part.
     */
	public String getNextPart()throws IOException {
		
		String part = null;
		
		int oldPos = textPos;
		
		if (debug)
			System.out.println("SPELLCHECK_DEBUG: OldTextPos -> " + oldPos);
		
		misSpelledWord = false;
		corrections = null;
		
		// ispellOut is null until spellCheck has run, so that call must come first. Returns null
		// once every output line is consumed.
		if (ispellOutPos == ispellOut.size()) 
			return null;
		
		final String ispellOutLine = (String)ispellOut.get(ispellOutPos);
		
		if (debug)
			System.out.println("SPELLCHECK_DEBUG: SpellCheckerLine -> " + ispellOutLine);
		
		// Check it out this line from ISPELL
		if ("".equals(ispellOutLine.trim())) {
			
			// A blank output line ends the results for one input line, so the part runs up to and
			// including the next newline. If text has no further newline, indexOf gives -1,
			// textPos becomes 0 and null is returned without consuming the line.
			lastNewLinePos = text.indexOf("\n", textPos) + 1;
			textPos = lastNewLinePos;
			
			if (textPos > oldPos) {
				
				if (debug)
					System.out.println("SPELLCHECK_DEBUG: Behind newline: " + textPos);
				
				part = text.substring(oldPos, textPos);
				ispellOutPos++;
			}
		
		} else if (ispellOutLine.startsWith("#")) {
			
			// Misspelled word without any suggestions
			textPos = lastNewLinePos +
						Integer.parseInt(ispellOutLine.substring(ispellOutLine.lastIndexOf(" ") + 1)) -
						1;
			
			// Each misspelling takes two calls. The first returns the text before the word without
			// consuming the output line; the second returns the word itself and advances.
			if (textPos > oldPos) {		
				
				if (debug)
					System.out.println("SPELLCHECK_DEBUG: Skip with # to pos: " + textPos);
				
				// Return the text in front of the misspelled word first
				part = text.substring(oldPos, textPos);
			} else {
				
				// The word is misspelled, so get the word
				final String word = ispellOutLine.substring(2, ispellOutLine.indexOf(" ", 2));
				part = text.substring(textPos, textPos + word.length());

				if (debug)
					System.out.println("SPELLCHECK_DEBUG: Misspelled word: \"" + part + "\".");					
				
				// An empty list, so existsCorrections is true here as well; only plain text parts
				// leave it null.
				corrections = new ArrayList();
				misSpelledWord = true;
				startPos = textPos;
				
				// The word is misspelled, so jump behind this word
				textPos = textPos + word.length();
				endPos = textPos;
				
				ispellOutPos++;
			}			
			
		} else if (ispellOutLine.startsWith("&") || ispellOutLine.startsWith("?")) {
			// Parses "& word count offset: s1, s2"; "?" lines share the format. For "& teh 3 5:
			// the, ten, tea" the word is teh, the count 3, the offset 5 and the corrections the,
			// ten, tea. Offset 1 is the first character of the line, so with the line starting at
			// 40 the word begins at index 44.
			final int afterword    = ispellOutLine.indexOf(" ", 2);
			final int afterMisCount= ispellOutLine.indexOf(" ", afterword + 1);
			final int afterPos	   = ispellOutLine.indexOf(":", afterMisCount + 1);
			textPos = lastNewLinePos +
						Integer.parseInt(ispellOutLine.substring(afterMisCount + 1, afterPos)) -
						1;
			
			if (textPos > oldPos) {
				
				if (debug)
					System.out.println("SPELLCHECK_DEBUG: Skip with &/? to pos: " + textPos);
				
				// Return the text in front of the misspelled word first
				part = text.substring(oldPos, textPos);
			} else {
				
				// The word is misspelled, so get the word
				final String word = ispellOutLine.substring(2, afterword);
				part = text.substring(textPos, textPos + word.length());		
							
				if (debug)
					System.out.println("SPELLCHECK_DEBUG: Misspelled word: \"" + part + "\".");
				
				misSpelledWord = true;
				startPos = textPos;
							
				// The word is misspelled, so jump behind this word
				textPos = textPos + word.length(); 
				endPos = textPos;
				
				final int missesCount = Integer.parseInt(ispellOutLine.substring(afterword + 1, afterMisCount));
				corrections = new ArrayList();
		
				// Separate corrections into an array
				final StringTokenizer st = new StringTokenizer(ispellOutLine.substring(afterPos + 1), ",");
				
				// The suggestions actually listed are used; the reported count is only logged when
				// it differs.
				if (debug && st.countTokens() != missesCount)
					System.out.println("SPELLCHECK_DEBUG: Different number of misses: " + 
										missesCount + " (SpellChecker) " + st.countTokens() + " (tokens)");
				
				while (st.hasMoreTokens())
					corrections.add(st.nextToken().trim());
				
				ispellOutPos++;
			}	
		}
		
		return part;
	}
	
	/**
     * Is the part of the original text a misspelled word?
     */
	public boolean isMisSpelledWord() {
		return this.misSpelledWord;
	}
	
	/**
     * Are there corrections for the current part of the text?
     */
	public boolean existsCorrections() {
		return this.corrections != null;
	}

	/**
     * Get Start Position of misspelled word
     */
	public int getStartPosition() {		
		// Meaningful only after a part for which isMisSpelledWord returned true.
		return 	this.startPos;
	}
	
	/**
     * Get End Position of misspelled word
     */
	public int getEndPosition() {
		return 	this.endPos;
	}
	
	/**
     * Get the corrections of the misspelled word
     */
	public List getCorrections() {		
		return 	this.corrections;		
	}
}
