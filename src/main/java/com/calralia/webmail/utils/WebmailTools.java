package com.calralia.webmail.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;

/**
 * Text helpers for the pages: replacing, HTML escaping, linking, decoding and formatting. All of
 * them are static except the row colour changer, whose state belongs to one page, and
 * getFormatedSize.
 */
public class WebmailTools {

	/**
	 * Pattern used when a caller passes no date pattern.
	 */
	private static final String DEFAULT_DATE_PATTERN = "MMM dd, yyyy hh:mm aaa";

	/**
	 * A web link (scheme or "www.") or a mail address inside text that is already HTML-escaped.
	 * A link runs until white space or an escaped character other than "&amp;".
	 */
	private static final Pattern LINK_PATTERN = Pattern.compile(
			"((?:https?|ftp)://|www\\.)(?:[^\\s&<>\"]|&amp;)+"+
			"|[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+");

	/**
	 * The row class returned by the next getColorChanger call.
	 */
	private boolean secondColor = false;

	public WebmailTools(){
	}

	/**
	 * Replaces every occurrence of search in src by repl, literally (no pattern characters).
	 * A null src is returned as it is, a null or empty search leaves src unchanged, and a null
	 * repl counts as the empty string.
	 */
	public static String replaceString(String src, String search, String repl){
		if(src == null || search == null || search.length() == 0)
			return src;
		if(repl == null)
			repl = "";
		return src.replace(search, repl);
	}

	/**
	 * Escapes &amp;, &lt;, &gt; and the double quote, so that the text can go into element text
	 * and into attribute values. Null gives the empty string.
	 */
	public static String htmlFormat(String text){
		if(text == null)
			return "";
		StringBuffer sb = new StringBuffer(text.length() + 16);
		for(int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Turns web links and mail addresses in a line that is already HTML-escaped into links.
	 * Web links open in a new window, and "www." links get "http://". Trailing punctuation
	 * (.,;:!?) is not taken into a link. Null gives the empty string.
	 */
	public static String txt2html(String line){
		if(line == null)
			return "";
		Matcher m = LINK_PATTERN.matcher(line);
		StringBuffer sb = new StringBuffer(line.length() + 64);
		int last = 0;
		while(m.find()){
			String link = m.group();
			int end = m.end();
			while(link.length() > 0 && ".,;:!?".indexOf(link.charAt(link.length()-1)) != -1){
				link = link.substring(0, link.length()-1);
				end--;
			}
			sb.append(line, last, m.start());
			if(m.group(1) != null){
				String href = link.startsWith("www.") ? "http://"+link : link;
				sb.append("<a href=\""+href+"\" target=\"_blank\">"+link+"</a>");
			}else{
				sb.append("<a href=\"mailto:"+link+"\">"+link+"</a>");
			}
			last = end;
		}
		sb.append(line.substring(last));
		return sb.toString();
	}

	/**
	 * Replaces the blanks at the start of the line with &amp;nbsp; (a tab with four), so that
	 * indentation survives in HTML. Null gives the empty string.
	 */
	public static String replaceStartSpacer(String line){
		if(line == null)
			return "";
		StringBuffer sb = new StringBuffer(line.length() + 32);
		int i = 0;
		for(; i < line.length(); i++){
			char c = line.charAt(i);
			if(c == ' ')
				sb.append("&nbsp;");
			else if(c == '\t')
				sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
			else
				break;
		}
		sb.append(line.substring(i));
		return sb.toString();
	}

	/**
	 * Decodes RFC 2047 encoded-words. The text is returned as it is when it can't be decoded, and
	 * null stays null.
	 */
	public static String decodeText(String text){
		if(text == null)
			return null;
		try{
			return MimeUtility.decodeText(text);
		}catch(Exception e){
			return text;
		}
	}

	/**
	 * Cuts the text to max characters and marks the cut with "...". Shorter text and null are
	 * returned as they are.
	 */
	public static String cutToSize(String text, int max){
		if(text == null || max < 0 || text.length() <= max)
			return text;
		return text.substring(0, max)+"...";
	}

	/**
	 * Formats a date with a SimpleDateFormat pattern in the language lang (for example "EN") and
	 * the time zone id timezone. A null pattern means "MMM dd, yyyy hh:mm aaa", a null language or
	 * time zone the JVM default, and a null date the empty string.
	 */
	public static String formatDate(Date date, String lang, String pattern, String timezone){
		if(date == null)
			return "";
		Locale locale = (lang == null) ? Locale.getDefault() : new Locale(lang.toLowerCase());
		SimpleDateFormat sdf = new SimpleDateFormat(pattern == null ? DEFAULT_DATE_PATTERN : pattern, locale);
		if(timezone != null)
			sdf.setTimeZone(TimeZone.getTimeZone(timezone));
		return sdf.format(date);
	}

	/**
	 * Formats a number for the language lang with at most two decimals.
	 */
	public static String formatNumber(double number, String lang){
		Locale locale = (lang == null) ? Locale.getDefault() : new Locale(lang.toLowerCase());
		NumberFormat nf = NumberFormat.getNumberInstance(locale);
		nf.setMaximumFractionDigits(2);
		return nf.format(number);
	}

	/**
	 * URL-encodes text (UTF-8) for a link parameter. Null gives the empty string.
	 */
	public static String encodeUrl(String text){
		if(text == null)
			return "";
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	/**
	 * Returns the CSS class of the next table row: "tr-style-1" and "tr-style-2" in turn,
	 * starting with "tr-style-1".
	 */
	public String getColorChanger(){
		String style = secondColor ? "tr-style-2" : "tr-style-1";
		secondColor = !secondColor;
		return style;
	}

	/**
	 * Returns a size in bytes as kilobytes, formatted like formatNumber. The caller appends the
	 * unit.
	 */
	public String getFormatedSize(int bytes, String lang){
		return formatNumber(bytes / 1024.0, lang);
	}
}
