package com.calralia.webmail.message;

import java.io.ByteArrayOutputStream;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the uuencoded files in a text body and decodes them. A file is a line
 * "begin &lt;octal mode&gt; &lt;name&gt;", encoded lines, and a line "end". A block counts only
 * when it is closed by "end" and every line between holds only the characters of the encoding
 * (space to back quote); otherwise its lines stay in the text. The clean text is the text
 * without the lines of the blocks found.
 */
public class UUEncodeMultiPart {
	private static final Pattern BEGIN_PATTERN = Pattern.compile("^begin\\s+[0-7]{3,4}\\s+(.+)$");

	private Vector parts = new Vector();
	private StringBuffer cleanText = new StringBuffer();

	public UUEncodeMultiPart(){
	}

	/**
	 * Scans the text for uuencoded files. Lines may end with "\n" or "\r\n".
	 */
	public void setContent(StringBuffer text){
		parts = new Vector();
		cleanText = new StringBuffer(text.length());
		String content = text.toString();
		// start offsets of the lines, with the end of the text as the last entry
		Vector starts = new Vector();
		int pos = 0;
		while(pos < content.length()){
			starts.add(Integer.valueOf(pos));
			int nl = content.indexOf('\n', pos);
			pos = (nl == -1) ? content.length() : nl + 1;
		}
		starts.add(Integer.valueOf(content.length()));
		int lineCount = starts.size() - 1;

		int i = 0;
		while(i < lineCount){
			int lineStart = ((Integer)starts.get(i)).intValue();
			int lineEnd = ((Integer)starts.get(i + 1)).intValue();
			Matcher m = BEGIN_PATTERN.matcher(stripEol(content.substring(lineStart, lineEnd)));
			if(m.matches()){
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int end = -1;
				for(int j = i + 1; j < lineCount; j++){
					String line = stripEol(content.substring(((Integer)starts.get(j)).intValue(),
							((Integer)starts.get(j + 1)).intValue()));
					if(line.equals("end")){
						end = j;
						break;
					}
					if(!decodeLine(line, bytes))
						break;
				}
				if(end != -1){
					parts.add(new UUEncodePart(m.group(1).trim(), bytes.toByteArray()));
					i = end + 1;
					continue;
				}
			}
			cleanText.append(content, lineStart, lineEnd);
			i++;
		}
	}

	/**
	 * Returns the number of uuencoded files found.
	 */
	public int getCount(){
		return parts.size();
	}

	/**
	 * Returns a copy of the text without the uuencoded files.
	 */
	public StringBuffer getCleanText(){
		return new StringBuffer(cleanText);
	}

	/**
	 * Returns the file at index (0-based).
	 */
	public UUEncodePart getBodyPart(int index){
		return (UUEncodePart)parts.get(index);
	}

	private static String stripEol(String line){
		int len = line.length();
		while(len > 0 && (line.charAt(len - 1) == '\n' || line.charAt(len - 1) == '\r'))
			len--;
		return line.substring(0, len);
	}

	/**
	 * Decodes one encoded line into out. The first character gives the byte count, each
	 * following group of four characters three bytes; missing characters at the end of the line
	 * (trailing blanks cut off in transit) count as zero. Returns false for a line with a
	 * character outside space to back quote.
	 */
	private static boolean decodeLine(String line, ByteArrayOutputStream out){
		for(int k = 0; k < line.length(); k++){
			char c = line.charAt(k);
			if(c < ' ' || c > '`')
				return false;
		}
		if(line.length() == 0)
			return true;
		int count = (line.charAt(0) - ' ') & 0x3f;
		int k = 1;
		while(count > 0){
			int c1 = sixBits(line, k);
			int c2 = sixBits(line, k + 1);
			int c3 = sixBits(line, k + 2);
			int c4 = sixBits(line, k + 3);
			out.write((c1 << 2) | (c2 >> 4));
			if(count > 1)
				out.write(((c2 << 4) | (c3 >> 2)) & 0xff);
			if(count > 2)
				out.write(((c3 << 6) | c4) & 0xff);
			count -= 3;
			k += 4;
		}
		return true;
	}

	private static int sixBits(String line, int index){
		if(index >= line.length())
			return 0;
		return (line.charAt(index) - ' ') & 0x3f;
	}
}
