package com.calralia.tools.html;

/**
 * Stand-in for the groupware server's HTML helpers (the host is not part of this project):
 * the page number, the page count and the page navigator of a list shown in pages of
 * <code>hop</code> rows. A hop of 0 or less means the whole list on one page.
 */
public class HTMLTools {

	/**
	 * The 1-based page that shows the row at offset <code>pos</code>.
	 */
	public static int getActSite(int pos, int hop) {
		if (hop <= 0) {
			return 1;
		}
		return pos / hop + 1;
	}

	/**
	 * The number of pages for <code>count</code> rows, at least 1.
	 */
	public static int getTotalSites(int count, int hop) {
		if (hop <= 0 || count <= hop) {
			return 1;
		}
		return (count + hop - 1) / hop;
	}

	/**
	 * The page navigator: a "previous" image link when there is a page before, the page numbers
	 * joined by <code>sep</code> (the current one not linked), a "next" image link when there is
	 * a page after. Every link is <code>url&amp;param=offset</code>, the offset being the first
	 * row of that page, e.g. <code>...&amp;SPO_mCount=20</code>.
	 *
	 * @param target the links' target frame, or null for none
	 */
	public static String getHTMLUrlIndexString(String url, String target, String param, String prevImg, String nextImg, String sep, int pos, int hop, int count) {
		int act = getActSite(pos, hop);
		int total = getTotalSites(count, hop);
		StringBuffer sb = new StringBuffer(256);
		if (hop > 0 && pos > 0) {
			appendLink(sb, url, target, param, Math.max(0, pos - hop));
			sb.append("<img src=\"").append(prevImg).append("\" border=\"0\" align=\"absmiddle\"></a>&nbsp;");
		}
		for (int p = 1; p <= total; p++) {
			if (p > 1) {
				sb.append("&nbsp;").append(sep).append("&nbsp;");
			}
			if (p == act) {
				sb.append("<b>").append(p).append("</b>");
			} else {
				appendLink(sb, url, target, param, (p - 1) * hop);
				sb.append(p).append("</a>");
			}
		}
		if (hop > 0 && pos + hop < count) {
			sb.append("&nbsp;");
			appendLink(sb, url, target, param, pos + hop);
			sb.append("<img src=\"").append(nextImg).append("\" border=\"0\" align=\"absmiddle\"></a>");
		}
		return sb.toString();
	}

	private static void appendLink(StringBuffer sb, String url, String target, String param, int offset) {
		sb.append("<a href=\"").append(url).append("&").append(param).append("=").append(offset).append("\"");
		if (target != null) {
			sb.append(" target=\"").append(target).append("\"");
		}
		sb.append(">");
	}
}
