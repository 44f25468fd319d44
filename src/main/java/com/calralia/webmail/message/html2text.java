package com.calralia.webmail.message;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Parses an HTML ressource and returns text with quoted citations 
 */
public class html2text extends HTMLEditorKit.ParserCallback {
    
	private StringBuffer text = null;
	/**
	 * Current BLOCKQUOTE nesting depth. Each newline the tag handlers emit is followed by one "> "
	 * per level, for example "> > " at depth 2.
	 */
	private int quote = 0;
	
	public html2text(StringBuffer text) {
		this.text = text;
	}
	
	
	public void handleStartTag (HTML.Tag tag, MutableAttributeSet attributes, int pos)  {
	
		if (tag.equals(HTML.Tag.BLOCKQUOTE)) {
			text.append("\n");
			// Depth is raised before prefixing, so the new line already carries the extra marker.
			quote++;
			quoteText();
		} else if (tag.equals(HTML.Tag.DIV)) {
			// a div block sets a newline
			text.append("\n");
			quoteText();
		}
	}
	
	
	public void handleEndTag (HTML.Tag tag, int pos) {	    
	
		if (tag.equals(HTML.Tag.BLOCKQUOTE)) {
			text.append("\n");
			// No prefix is written after this newline; the next tag that emits one uses the
			// lowered depth.
			quote--;
		} else if (tag.equals(HTML.Tag.P)) {
			// a paragraph sets just a newline
			text.append("\n");
			quoteText();
		} else if (tag.equals(HTML.Tag.H1) || tag.equals(HTML.Tag.H2)
				   || tag.equals(HTML.Tag.H3) || tag.equals(HTML.Tag.H4)
				   || tag.equals(HTML.Tag.H5) || tag.equals(HTML.Tag.H6)
				   || tag.equals(HTML.Tag.ADDRESS) || tag.equals(HTML.Tag.PRE)) {
			
			// a title sets two newlines
			text.append("\n");
			quoteText();
			text.append("\n");
			quoteText();
		}
		
	}
	
	
	public void handleSimpleTag (HTML.Tag tag, MutableAttributeSet attributes, int pos) {
		
		if (tag.equals(HTML.Tag.BR)) { 
			// a break sets only a newline
			text.append("\n");
			quoteText();
		}
	}
	
	
	public void handleText (char[] data, int pos) {
		
		// Text goes in unchanged, so line breaks inside it get no quote prefix.
		text.append(data);
	
	}
	
	
	private void quoteText() {
		
		for (int i=1; i <= quote; i++) {
			text.append("> ");
		}
		
	}
}
