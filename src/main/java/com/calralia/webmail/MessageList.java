/*
 * Writes the HTML for one webmail folder's message list to an output stream, or for a multi-folder
 * search result. The two-argument constructor resolves the folder from its ID and opens an IMAP
 * store. When the request name is MESSAGE_LIST it calls getMessageList, and it closes the folder
 * and store in finally whatever happens. getMessageList reads thread view, page offset, search and
 * sort settings from no.global into a WebmailMessageList. It then follows the colon-separated
 * listStyle configuration, writing each named section through wLine in that order. Fields such as
 * thread, folderSearch, serverSort and USER_FLAGS are set before the writer methods run and steer
 * what they emit, so the writers depend on getMessageList having set them first.
 */
package com.calralia.webmail;

import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.tools.html.HTMLTools;
import com.calralia.webmail.data.WebmailUserSettings;
import com.calralia.webmail.folder.WebmailFolderManagement;
import com.calralia.webmail.folder.WebmailFolderUtilities;
import com.calralia.webmail.imap.DefaultIMAPConnection;
import com.calralia.webmail.message.WebmailMessageList;
import com.calralia.webmail.message.WebmailMessageSort;
import com.calralia.webmail.message.WebmailMessageTools;
import com.calralia.webmail.utils.WebmailTools;
import com.sun.mail.imap.Rights;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.UIDFolder;

/**
 * One instance renders one list request. All output goes out through wLine as soon as each section
 * is built.
 */
public class MessageList {

	private nasObject no = null;

	private WebmailUserSettings wus = null;

	private WebmailTools wmt = new WebmailTools();

	private WebmailFolderManagement wfm = null;

	private String folderFullName = null;

	private String folderName = null;

	private String folderID = null;

	/**
	 * True only when no.global maps "threadview_" plus the folder's full name to "true". It
	 * switches off sorting, and getSortCrit then returns placeholder criteria.
	 */
	private boolean thread = false;

	private boolean serverSearch = false;

	/**
	 * Chooses between handing IMAP SORT keywords to the list builder (true) and sorting the built
	 * list in memory (false).
	 */
	private boolean serverSort = false;

	/**
	 * True when the folder's permanent flags accept user-defined keywords. It gates reading each
	 * message's user flags and enables the user-flag marking options.
	 */
	private boolean USER_FLAGS = false;

	/**
	 * Set whenever no.user holds the key "folderSearch". Search mode hides checkboxes, the delete
	 * bar and move/copy controls, adds a Location column, and prefixes sort keys with "sfi".
	 */
	private boolean folderSearch = false;

	/**
	 * Pairs of entries: the even index is the posted stype value and the following odd index is
	 * the text code for its label. The array length must stay even because the loop reads a + 1.
	 */
	private static final String[] searchPattern = { "FROM", "from", "TO",
			"to", "CC", "cc", "SUBJECT", "subject", "TEXT", "mailtext" };

	/**
	 * Only stores no. wus, wfm and the folder names stay null.
	 */
	public MessageList(nasObject no) {
		this.no = no;
	}

	public MessageList(nasObject no, String folderID) {
		this.no = no;
		// Both switches come from the shared configuration, so they apply alike to every user.
		serverSearch = InitWorker.conf.useServerSearch();
		serverSort = InitWorker.conf.useServerSort();
		if (no.user.containsKey("folderSearch")) {
			folderSearch = true;
		}
		// Declared outside the try so the finally block can close whatever was opened before a
		// failure.
		Folder folder = null;
		Store imapStore = null;
		DefaultIMAPConnection wdic = nasObjectOperations
				.getWDICObject(no);
		try {
			long start = System.currentTimeMillis();
			wus = nasObjectOperations.getWUSObject(no);
			wfm = nasObjectOperations.getWFMObject(no);
			this.folderID = folderID;
			// The full name is the IMAP path used to open the folder. The short name is only shown
			// in the search bar.
			folderFullName = wfm.getFullName(folderID);
			folderName = nasObjectOperations.getWFMObject(no).getName(
					folderID);
			imapStore = wdic.connect();
			folder = imapStore.getFolder(folderFullName);
			// For any other request name the constructor just connects, logs and closes without
			// writing anything.
			if (no.name.equals("MESSAGE_LIST")) {
				getMessageList(folder);
			}
			// Elapsed time is logged in seconds; for example, 1500 ms is logged as 1.5 sec. The
			// message count is read after rendering, while the store is still open.
			ComfireLogger.log("DEBUG: MESSAGE LIST: uid=" + no.getUser()
					+ ", folder=" + folderFullName + ", messages="
					+ folder.getMessageCount() + ", time="
					+ ((double) (System.currentTimeMillis() - start) / (double) 1000)
					+ " sec.", 10);
		} catch (Exception e) {
			// Any failure ends rendering at that point. Sections already flushed stay in the
			// output, so the page can be partial.
			ComfireLogger.log("ERROR: MESSAGE LIST: uid=" + no.getUser()
					+ ": Unable to fetch message list: " + e, 1);
			e.printStackTrace();
		} finally {
			try {
				// close(false) closes without expunging, so messages flagged deleted stay in the
				// folder.
				if (folder != null && folder.isOpen()) {
					folder.close(false);
				}
			} catch (MessagingException mesx) {
			}
			try {
				if (imapStore != null) {
					wdic.close(imapStore);
				}
			} catch (MessagingException mesx) {
			}
		}
	}

	/**
	 * Builds, sorts and renders the list. The order matters: server sort criteria must be on wml
	 * before the list is created, and local sorting needs the created list.
	 */
	public void getMessageList(Folder folder) throws Exception {
		WebmailMessageList wml = new WebmailMessageList();
		wml.serverSearch = serverSearch;
		wml.serverSort = serverSort;

		// The key uses the folder's full name, matching the SPO_threadview_ select written by
		// writeScrollHeader. Any value other than "true" leaves threading off.
		if (no.global.containsKey("threadview_" + folderFullName)) {
			if (no.global.get("threadview_" + folderFullName).toString()
					.equals("true")) {
				thread = true;
				wml.thread = true;
			}
		}

		// mCount is the offset of the first row on the page. A non-numeric value is ignored and
		// leaves wml's own default.
		if (no.global.containsKey("mCount")) {
			try {
				wml.currentPos = Integer.parseInt((String) no.global
						.get("mCount"));
			} catch (NumberFormatException nfe) {
			}
		}
		// Rows per page come from the user's settings.
		wml.maxHop = wus.getMaxRows();

		String searchFor = (String) no.global.get("stype");
		String searchCrit = (String) no.global.get("search");

		// With server sorting, setSort mostly only records an IMAP sort keyword in wml.sortCrit,
		// which the list builder needs before it fetches. Thread view skips sorting entirely.
		if (serverSort) {
			if (!thread) {
				setSort(wml);
			}
		}

		// Search mode builds one list from the folderSearchTypes criteria, optionally including
		// subfolders. Otherwise the list is one folder, filtered by stype and search when they are
		// present.
		if (folderSearch) {
			boolean searchSubFolder = false;
			if (no.global.containsKey("searchSubFolder")) {
				searchSubFolder = true;
			}
			wml.createWebmailMessageListSearch(folder, searchSubFolder,
					(List) no.global.get("folderSearchTypes"));
		} else {
			wml.createWebmailMessageList(folder, (String) no.global
					.get("stype"), (String) no.global.get("search"));
		}

		// Local sorting runs only now, because sortList reorders a list that must already exist.
		if (!serverSort) {
			if (!thread) {
				setSort(wml);
			}
		}

		// Guarded because a folder may report no permanent flags. USER_FLAGS then stays false.
		if (folder.getPermanentFlags() != null) {
			USER_FLAGS = folder.getPermanentFlags().contains(Flags.Flag.USER);
		}

		// Each token picks a section, and token order is output order; for example,
		// "SEARCH:SCROLL:SORT:LIST" writes a search bar, pager, sort header and rows but no action
		// bars. Unknown tokens are ignored. writeListHeader leaves its table open and
		// writeMessageList writes the closing tag, so SORT should come directly before LIST.
		StringTokenizer st = new StringTokenizer(InitWorker.conf.listStyle,
				":");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.equals("SEARCH")) {
				if (!folderSearch) {
					writeSearchHeader();
				}
			} else if (token.equals("SCROLL")) {
				// writeScrollHeader can move wml.currentPos back a page and store it in mCount, so
				// it runs before the rows only if SCROLL precedes LIST.
				writeScrollHeader(wml);
			} else if (token.equals("SORT")) {
				writeListHeader();
			} else if (token.equals("LIST")) {
				writeMessageList(wml, folder);
			} else if (token.equals("DELETE")) {
				if (!folderSearch) {
					writeDeleteItems(folder);
				}
			} else if (token.equals("MOVECOPY")) {
				if (!folderSearch) {
					writeMoveCopyItems(folder);
				}
			}
		}
		// Releases the list builder explicitly once every section has been written.
		wml.finalize();
		wml = null;
	}

	/**
	 * Writes the search bar: folder name, a field selector built from searchPattern, the text box
	 * and the go and clear buttons.
	 */
	private void writeSearchHeader() {
		StringBuffer sh = new StringBuffer(512);
		sh.append("<!-- SEARCH -->\n");
		sh
				.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">\n");
		sh.append("<tr>\n");
		sh.append("<td class=\"td-border-style-1\">\n");
		sh
				.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">\n");
		sh.append("<tr>\n");
		sh
				.append("<td align=\"left\" width=\"50%\" class=\"text-style-1\">&nbsp;");
		sh.append(WebmailTools.htmlFormat(folderName));
		sh.append("&nbsp;</td>\n");
		sh.append("<td>");
		sh.append("<select name=\"SPO_stype\" size=\"0\">");
		// Steps by two through the value/label pairs. The option whose value equals the stored
		// stype is marked selected.
		for (int a = 0; a < searchPattern.length; a += 2) {
			sh.append("<option value=\"");
			sh.append(searchPattern[a]);
			sh.append("\"");
			if (searchPattern[a].equals((String) no.global.get("stype")))
				sh.append(" selected");
			sh.append(">");
			sh.append(no.getCode(searchPattern[a + 1]));
			sh.append("</option>");
		}
		sh.append("</select>");
		sh.append("</td>\n");
		sh.append("<td class=\"text-style-1\" nowrap>&nbsp;");
		sh.append(no.getCode("contains"));
		sh.append("&nbsp;</td>\n");
		sh.append("<td nowrap>");
		sh
				.append("<input type=\"text\" name=\"SPO_search\" value=\"");
		// The stored search text is escaped so that quotes or angle brackets cannot end the value
		// attribute early.
		if (no.global.containsKey("search")) {
			sh.append(escapeAttribute(no.global.get("search").toString()));
		}
		sh
				.append("\" class=\"input-text-style-1\"></td>\n");
		sh.append("<td nowrap>");
		sh.append("<input type=\"submit\" name=\"go\" value=\"");
		sh.append(no.getCode("go"));
		sh.append("\" class=\"button-style-1\"></td>\n");
		sh.append("<td nowrap>");
		sh
				.append("<input type=\"button\" name=\"search\" value=\"");
		sh.append(no.getCode("clear"));
		// The clear button reloads the list with SPO_search set to a single "+", a URL-encoded
		// space.
		sh.append("\" onClick=\"location.href='");
		sh.append(no.getUrl());
		sh.append("&SITE=top&SPO_search=+'\" class=\"button-style-1\"");
		// Disabled when no search is active, since there is nothing to clear.
		if (!no.global.containsKey("search")) {
			sh.append(" disabled");
		}
		sh.append("></td>\n");
		sh.append("</tr>\n");
		sh.append("</table>\n");
		sh.append("</td>\n");
		sh.append("</tr>\n");
		sh.append("</table>\n");
		wLine(sh.toString());
		sh = null;
	}

	/**
	 * Writes the pager row: page number, message count, page links and the thread view selector.
	 * Nothing is written when maxHop is negative.
	 */
	private void writeScrollHeader(WebmailMessageList wml) {
		if (wml.maxHop >= 0) {
			StringBuffer sh = new StringBuffer(512);
			// When the offset has run past the end, for example after deleting the last page's
			// messages, it steps back one page and saves the new offset. With currentPos 40,
			// msgCount 40 and maxHop 20, it becomes 20.
			if (wml.currentPos > 0 && (wml.currentPos >= wml.msgCount)) {
				wml.currentPos -= wml.maxHop;
				no.global.put("mCount", "" + wml.currentPos);
			}
			sh.append("<!-- PAGE SCROLL -->\n");
			sh
					.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">\n");
			sh.append("<tr>\n");
			sh.append("<td class=\"td-border-style-2\">\n");
			sh
					.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">\n");
			sh.append("<tr>\n");
			sh
					.append("<td valign=\"middle\" align=\"left\" class=\"text-style-2\" nowrap>");
			// Any failure in the page arithmetic leaves a blank cell instead of aborting the whole
			// section.
			try {
				sh.append("&nbsp;");
				sh.append(no.getCode("page"));
				sh.append(" ");
				sh.append(HTMLTools.getActSite(wml.currentPos, wml.maxHop));
				sh.append(" / ");
				sh.append(HTMLTools.getTotalSites(wml.msgCount, wml.maxHop));
				sh.append("&nbsp;(");
				sh.append(wml.msgCount);
				sh.append(")");
			} catch (Exception e) {
				sh.append("&nbsp;");
			}
			sh.append("</td>\n");
			sh
					.append("<td align=\"center\" valign=\"absmiddle\" width=\"70%\" class=\"text-style-2\">");
			// BUILD FOLDER SEARCH STRING
			String folderSearchS = "";
			// Carries search mode into the page links so paging stays inside the search result.
			if (folderSearch) {
				folderSearchS = "&folderSearch=" + folderSearch;
			}
			try {
				sh
						.append(HTMLTools.getHTMLUrlIndexString(no.getUrl()
								+ "&SITE=top" + folderSearchS + "&fid="
								+ folderID, null, "SPO_mCount",
								nasObject.imgDir + "preview.png", nasObject.imgDir + "next.png", "|",
								wml.currentPos, wml.maxHop, wml.msgCount));
			} catch (Exception e) {
				sh.append("&nbsp;");
			}
			sh.append("</td>\n");
			sh
					.append("<td align=\"right\" valign=\"middle\" class=\"text-style-2\" nowrap>");
			// The thread selector is shown only for a single folder. Its name carries the folder's
			// full name, so the choice is stored per folder, and onChange submits the form
			// immediately.
			if (folderSearch) {
				sh.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
			} else {
				sh.append("<select name=\"SPO_threadview_");
				sh.append(WebmailTools.htmlFormat(folderFullName));
				sh
						.append("\" class=\"input-select\" onChange=\"this.form.submit();\">");
				if (thread) {
					sh.append("<option value=\"false\">");
					sh.append(no.getCode("unthread_view"));
					sh.append("</option>");
					sh.append("<option value=\"true\" selected>");
					sh.append(no.getCode("thread_view"));
					sh.append("</option>");
				} else {
					sh.append("<option value=\"false\" selected>");
					sh.append(no.getCode("unthread_view"));
					sh.append("</option>");
					sh.append("<option value=\"true\">");
					sh.append(no.getCode("thread_view"));
					sh.append("</option>");
				}
				sh.append("</select>");
			}
			sh.append("</td>\n");
			sh.append("</tr>\n");
			sh.append("</table>\n");
			sh.append("</td>\n");
			sh.append("</tr>\n");
			sh.append("</table>\n");
			wLine(sh.toString());
			sh = null;
		}
	}

	/**
	 * Maps a (field, direction) pair to either an IMAP SORT keyword or a WebmailMessageSort
	 * constant. Any direction other than "UP" counts as descending, which adds "REVERSE " for the
	 * server. DATE_SENT maps to DATE and DATE_RECEIVED to ARRIVAL. An unknown field, including the
	 * "N" placeholder from thread view, leaves the order unchanged.
	 */
	private void setSort(WebmailMessageList wml) throws Exception {
		String[] sortCrit = getSortCrit();
		// STATUS always calls sortList, even when serverSort is set.
		if (sortCrit[0].equals("STATUS")) {
			if (sortCrit[1].equals("UP")) {
				wml
						.sortList(WebmailMessageSort.STATUS_UP);
			} else {
				wml
						.sortList(WebmailMessageSort.STATUS_DOWN);
			}
		} else if (sortCrit[0].equals("FROM")) {
			if (sortCrit[1].equals("UP")) {
				if (serverSort) {
					wml.sortCrit = "FROM";
				} else {
					wml
							.sortList(WebmailMessageSort.FROM_UP);
				}
			} else {
				if (serverSort) {
					wml.sortCrit = "REVERSE FROM";
				} else {
					wml
							.sortList(WebmailMessageSort.FROM_DOWN);
				}
			}
		} else if (sortCrit[0].equals("TO")) {
			if (sortCrit[1].equals("UP")) {
				if (serverSort) {
					wml.sortCrit = "TO";
				} else {
					wml.sortList(WebmailMessageSort.TO_UP);
				}
			} else {
				if (serverSort) {
					wml.sortCrit = "REVERSE TO";
				} else {
					wml.sortList(WebmailMessageSort.TO_DOWN);
				}
			}
		} else if (sortCrit[0].equals("SUBJECT")) {
			if (sortCrit[1].equals("UP")) {
				if (serverSort) {
					wml.sortCrit = "SUBJECT";
				} else {
					wml
							.sortList(WebmailMessageSort.SUBJECT_UP);
				}
			} else {
				if (serverSort) {
					wml.sortCrit = "REVERSE SUBJECT";
				} else {
					wml
							.sortList(WebmailMessageSort.SUBJECT_DOWN);
				}
			}
		} else if (sortCrit[0].equals("DATE_SENT")) {
			if (sortCrit[1].equals("UP")) {
				if (serverSort) {
					wml.sortCrit = "DATE";
				} else {
					wml
							.sortList(WebmailMessageSort.DATE_SENT_UP);
				}
			} else {
				if (serverSort) {
					wml.sortCrit = "REVERSE DATE";
				} else {
					wml
							.sortList(WebmailMessageSort.DATE_SENT_DOWN);
				}
			}
		} else if (sortCrit[0].equals("DATE_RECEIVED")) {
			if (sortCrit[1].equals("UP")) {
				if (serverSort) {
					wml.sortCrit = "ARRIVAL";
				} else {
					wml
							.sortList(WebmailMessageSort.DATE_RECEIVED_UP);
				}
			} else {
				if (serverSort) {
					wml.sortCrit = "REVERSE ARRIVAL";
				} else {
					wml
							.sortList(WebmailMessageSort.DATE_RECEIVED_DOWN);
				}
			}
		} else if (sortCrit[0].equals("SIZE")) {
			if (sortCrit[1].equals("UP")) {
				if (serverSort) {
					wml.sortCrit = "SIZE";
				} else {
					wml.sortList(WebmailMessageSort.SIZE_UP);
				}
			} else {
				if (serverSort) {
					wml.sortCrit = "REVERSE SIZE";
				} else {
					wml.sortList(WebmailMessageSort.SIZE_DOWN);
				}
			}
		} else if (sortCrit[0].equals("FOLDER")) {
			if (sortCrit[1].equals("UP")) {
				if (serverSort) {
					wml.sortCrit = "FOLDER";
				} else {
					wml
							.sortList(WebmailMessageSort.FOLDER_UP);
				}
			} else {
				if (serverSort) {
					wml.sortCrit = "REVERSE FOLDER";
				} else {
					wml
							.sortList(WebmailMessageSort.FOLDER_DOWN);
				}
			}
		}
	}

	/**
	 * Returns a new array on each call. In thread view it returns {"N","N"}, which matches no
	 * field, so no arrow shows as active and setSort changes nothing.
	 */
	private String[] getSortCrit() throws Exception {
		if (thread) {
			return new String[] { "N", "N" };
		} else {
			String sfi = "";
			if (folderSearch) {
				sfi = "sfi";
			}
			// Defaults are newest sent date first for one folder, and folder name ascending for a
			// search.
			String[] sortCrit = new String[] { "DATE_SENT", "DOWN" };
			if (folderSearch) {
				sortCrit = new String[] { "FOLDER", "UP" };
			}
			// Keys are SORTA_/SORTB_ plus "sfi" in search mode plus the folder ID; for example,
			// folder ID 7 in a search gives SORTA_sfi7. Both keys must be present, otherwise the
			// defaults stay.
			if (no.global.containsKey("SORTA_" + sfi + folderID)
					&& no.global.containsKey("SORTB_" + sfi + folderID)) {
				sortCrit[0] = no.global.get("SORTA_" + sfi + folderID)
						.toString();
				sortCrit[1] = no.global.get("SORTB_" + sfi + folderID)
						.toString();
			}
			return sortCrit;
		}
	}

	/**
	 * Writes the column header row with sort arrows. The cell count (seven in both modes) matches
	 * the rows writeMessage emits and the colspan of the empty-list row.
	 */
	private void writeListHeader() throws Exception {
		StringBuffer sh = new StringBuffer(512);
		String[] sortCrit = getSortCrit();
		sh.append("<!-- SORT HEADER -->\n");
		sh
				.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">\n");
		sh.append("<tr align=\"left\" valign=\"middle\">\n");
		// The select-all checkbox belongs to single-folder mode, because search rows carry no
		// checkboxes.
		if (!folderSearch) {
			sh
					.append("<td align=\"center\" valign=\"middle\" width=\"1%\" class=\"td-border-style-2\">");
			sh
					.append("<input type=\"checkbox\" name=\"ALLMSGCHECK\" value=\"ALLMSGCHECK\" onClick=\"selectAllMessages(document.mlist_mails, this.checked);\">");
			sh.append("</td>\n");
		}
		sh
				.append("<td align=\"center\" valign=\"middle\" width=\"3%\" class=\"td-border-style-2\">");
		sh.append("&nbsp;");
		sh.append("</td>\n");
		// With server sorting the status column gets no arrows, matching setSort's local-only
		// STATUS handling.
		if (serverSort) {
			sh.append("<td width=\"1%\" class=\"td-border-style-2\">");
			sh.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
			sh.append("</td>\n");
		} else {
			writeSortImages(sh, sortCrit, "", "STATUS", " width=\"1%\"");
		}
		// Shows a sender column unless the folder's name starts with the sent folder name. When no
		// sent folder is set, the recipient column is shown. writeMessage applies the same test
		// per message.
		if ((wus.getSentFolder() != null)
				&& !folderFullName.startsWith(wus.getSentFolder())) {
			writeSortImages(sh, sortCrit, "&nbsp;"
					+ no.getCode("a0015")
					+ "&nbsp;", "FROM", " width=\"35%\"");
		} else {
			writeSortImages(sh, sortCrit, "&nbsp;"
					+ no.getCode("a0020")
					+ "&nbsp;", "TO", " width=\"35%\"");
		}
		writeSortImages(sh, sortCrit, "&nbsp;"
				+ no.getCode("a0016")
				+ "&nbsp;", "SUBJECT", " width=\"50%\"");
		writeSortImages(sh, sortCrit, "&nbsp;"
				+ no.getCode("a0017")
				+ "&nbsp;", "DATE_SENT", " width=\"5%\"");
		writeSortImages(sh, sortCrit, "&nbsp;"
				+ no.getCode("a0018")
				+ "&nbsp;", "SIZE", " width=\"5%\"");
		// The Location column appears only in search mode.
		if (folderSearch) {
			writeSortImages(sh, sortCrit, "&nbsp;Location&nbsp;", "FOLDER",
					" width=\"10%\"");
		}
		sh.append("</tr>\n");
		wLine(sh.toString());
		sh = null;
	}

	/**
	 * Writes one header cell with a label and an up and a down link. Each link sets the field and
	 * direction keys and turns thread view off for this folder, so choosing a sort leaves thread
	 * view. For SUBJECT with folder ID 5, the up link carries SPO_SORTA_5=SUBJECT and
	 * SPO_SORTB_5=UP.
	 */
	private void writeSortImages(StringBuffer sh, String[] sortCrit,
			String name, String sortType, String width) throws Exception {
		sh.append("<td ");
		sh.append(width);
		sh.append(" class=\"td-border-style-2\" nowrap>\n");
		sh
				.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">\n");
		sh.append("<tr>\n");
		sh.append("<td align=\"left\" class=\"text-style-2\">");
		sh.append(name);
		sh.append("</td>\n");
		sh.append("<td align=\"right\">");
		// BUILD FOLDER SEARCH STRING
		String folderSearchS = "";
		String sfi = "";
		if (folderSearch) {
			folderSearchS = "&folderSearch=" + folderSearch;
			sfi = "sfi";
		}
		sh.append("<a href=\"" + no.getUrl() + "&SITE=top&SPO_SORTA_" + sfi
				+ folderID + "=" + sortType);
		sh.append("&SPO_SORTB_" + sfi + folderID
				+ "=UP&SPO_threadview_" + WebmailTools.encodeUrl(folderFullName) + "=false"
				+ folderSearchS + "\">");
		sh.append("<img src=\"");
		sh.append(nasObject.imgDir);
		// The highlighted arrow is the one whose field and direction match the current criteria.
		if (sortCrit[0].equals(sortType) && sortCrit[1].equals("UP")) {
			sh.append("/up_active.png");
		} else {
			sh.append("/up.png");
		}
		sh.append("\" border=\"0\" align=\"absmiddle\">");
		sh.append("</a>");
		// ANOTHER LINK
		sh.append("<a href=\"" + no.getUrl() + "&SITE=top&SPO_SORTA_" + sfi
				+ folderID + "=" + sortType);
		sh.append("&SPO_SORTB_" + sfi + folderID
				+ "=DOWN&SPO_threadview_" + WebmailTools.encodeUrl(folderFullName) + "=false");
		sh.append(folderSearchS + "\">");
		sh.append("<img src=\""
				+ nasObject.imgDir);
		if (sortCrit[0].equals(sortType) && sortCrit[1].equals("DOWN")) {
			sh.append("/down_active.png");
		} else {
			sh.append("/down.png");
		}
		sh
				.append("\" border=\"0\" align=\"absmiddle\"></a>");
		sh.append("</td>\n");
		sh.append("</tr>\n");
		sh.append("</table>\n");
		sh.append("</td>\n");
	}

	/**
	 * Writes one row per list entry, then closes the table opened by writeListHeader. Entries are
	 * either Message objects (search results), {message number, thread level} string pairs (thread
	 * view), or message-number strings.
	 */
	private void writeMessageList(WebmailMessageList wml, Folder folder) {
		wLine("<!-- MESSAGE LIST -->\n");
		try {
			Vector nextMsgs = new Vector();
			List wmiList = wml.getList();
			if (wmiList.size() == 0) {
				wLine("<tr class=\"tr-style-1\">\n");
				wLine("<td colspan=\"7\" class=\"td-list-new\">&nbsp;"
						+ no.getCode("no_messages") + "</td>\n");
				wLine("</tr>\n");
			} else {
				for (int a = 0; a < wmiList.size(); a++) {
					if (wmiList.get(a) instanceof Message) {
						if (folderSearch) {
							// A search hit lives in its own folder, which is opened read-only if
							// needed and closed after its row is written.
							Folder f = ((Message) wmiList.get(a)).getFolder();
							if (!f.isOpen()) {
								f.open(Folder.READ_ONLY);
							}
							writeMessage(((Message) wmiList.get(a)), f, a,
									nextMsgs, 0);
							f.close(false);
						} else {
							writeMessage(((Message) wmiList.get(a)), folder, a,
									nextMsgs, 0);
						}
					} else if (wmiList.get(a) instanceof String[]) {
						String[] data = (String[]) wmiList.get(a);
						int msg = Integer.parseInt(data[0]);
						int level = Integer.parseInt(data[1]);
						// The numbers are message sequence numbers in this folder, not UIDs.
						writeMessage(folder.getMessage(msg), folder, a,
								nextMsgs, level);
					} else {
						writeMessage(folder.getMessage(Integer
								.parseInt((String) wmiList.get(a))), folder, a,
								nextMsgs, 0);
					}
				}
			}
			// Saves the UIDs of unseen messages that were written as nextMsgs, or removes the
			// entry so that no list from an earlier request remains.
			if (nextMsgs.size() > 0) {
				no.global.put("nextMsgs", nextMsgs);
			} else {
				no.global.remove("nextMsgs");
			}
		} catch (Exception e) {
			// An error stops the remaining rows, but the closing table tag below is still written.
			InitWorker.log("Exception", "MessageList/writeMessageList",
					"Unable to write message list.", no.getUser(), e);
		}
		wLine("</table>\n");
	}

	/**
	 * Builds one table row in a buffer and writes it only at the end, so a failure part-way leaves
	 * no half row in the output. position numbers the checkbox, hidden state field and anchor, and
	 * threadLevel sets the subject indent.
	 */
	private void writeMessage(Message msg, Folder folder, int position,
			Vector nextMsgs, int threadLevel) {
		try {
			StringBuffer sh = new StringBuffer(1000);
			// Defaults to true when the rights lookup throws, so read/unread toggling stays
			// available.
			boolean KEEP_SEEN = true;
			try {
				KEEP_SEEN = WebmailFolderUtilities.hasRight(folder,
						Rights.Right.KEEP_SEEN);
			} catch (Exception e) {
			}
			// The UID identifies the message in row IDs, checkbox values and links. The cast
			// requires a folder that implements UIDFolder.
			String uid = String.valueOf(((UIDFolder) folder).getUID(msg));
			// This uses the message's own folder, which in a search can differ from the list's
			// folder.
			String mfid = wfm.getID(folder.getFullName());
			String trClass = wmt.getColorChanger();
			String tdClass = "td-list";
			String hrefClass = "";
			// MAIL_STATUS: USER FLAGS, ANSWERED, DELETED, SEEN
			String mail_status = "";
			// Each user flag is appended as "name|". The first flag that has a colour sets the
			// row, cell and link classes and ends the loop, so later flags are left out of
			// mail_status.
			if (USER_FLAGS) {
				Flags flags = msg.getFlags();
				String sf[] = flags.getUserFlags();
				for (int i = 0; i < sf.length; i++) {
					mail_status += sf[i] + "|";
					String tmpClass = MessageAction.getFlagColor(sf[i]);
					if (tmpClass != null) {
						trClass = tmpClass;
						tdClass = tmpClass;
						hrefClass = " class=\"" + tmpClass + "\"";
						break;
					}
				}
			}
			// An unseen message gets the "-new" cell class, for example "td-list-new". Its UID
			// goes into nextMsgs only when the folder allows keeping the seen state.
			if (msg.isSet(Flags.Flag.SEEN) == false) {
				tdClass += "-new";
				if (KEEP_SEEN) {
					nextMsgs.addElement(uid);
				}
			}
			sh.append("<tr class=\"" + trClass + "\" id=\"" + mfid + "_" + uid
					+ "\">\n");
			if (!folderSearch) {
				// CHECKBOXES
				sh.append("<td class=\"" + tdClass + "\" nowrap>&nbsp;");
				sh.append("<input type=\"checkbox\" name=\"mark" + position
						+ "\" value=\"" + uid + "\">&nbsp;");
				sh.append("</td>\n");
			}
			sh
					.append("<td align=\"left\" valign=\"middle\" class=\""
							+ tdClass + "\" nowrap>");
			sh.append("<img src=\""
					+ nasObject.imgDir);
			if (msg.getContentType().toUpperCase().startsWith("MULTIPART/MIXED")) {
				sh.append("/attachment.png");
			} else {
				sh.append("/attachblank.png");
			}
			sh.append("\" border=\"0\" align=\"absmiddle\">&nbsp;");
			// IMG FOR ANSWERED MESSAGES
			if (msg.isSet(Flags.Flag.ANSWERED)) {
				sh
						.append("<img src=\""
								+ nasObject.imgDir
								+ "/answered.png\" border=\"0\" align=\"absmiddle\">&nbsp;");
				mail_status += "AD|";
			} else {
				mail_status += "UD|";
			}
			// PRIORITY
			int priority = WebmailMessageTools.getPriority(msg);
			// Values below 3 get a red mark, values above 3 get a blue one, and exactly 3 gets
			// none.
			if (priority < 3) {
				sh.append("<span style=\"color: #ff0000;\">!</span>");
			} else if (priority > 3) {
				sh.append("<span style=\"color: #0033ff;\">!</span>");
			} else {
				sh.append("&nbsp;");
			}
			sh.append("<a name=\"mp" + position + "\"/>");
			sh.append("</td>\n");
			// IMG FOR DIFFERENT STATUS
			String status = "";
			// Deleted takes precedence: a deleted message gets "DD" only, with no seen or new
			// code.
			if (msg.isSet(Flags.Flag.DELETED)) {
				status = "deleted";
				mail_status += "DD";
			} else if (msg.isSet(Flags.Flag.SEEN)) {
				status = "seen";
				mail_status += "SN";
			} else if (msg.isSet(Flags.Flag.RECENT)
					&& !msg.isSet(Flags.Flag.SEEN)) {
				status = "new";
				mail_status += "NW|NN";
			} else {
				status = "nseen";
				mail_status += "NN";
			}
			// HIDDEN FIELD TO KNOW STATUS
			sh.append("<input type=\"hidden\" name=\"state" + position
					+ "\" value=\"" + mail_status + "\">");
			mail_status = null;
			sh.append(" <td align=\"center\" class=\"" + tdClass + "\">");
			sh.append("<a href=\"");
			// In search mode links are in-page anchors rather than message URLs. The position is
			// shifted by three in both forms; for example, position 10 gives 7.
			if (folderSearch) {
				sh.append("#" + (position - 3));
			} else {
				sh.append(no.getUrl()
						+ "&SITE=smail&cmd=RETR&clearObject=true&fid=" + mfid);
				sh.append("&mid=" + uid + "&SPO_curPos=" + (position - 3));
			}
			sh.append("\" onDblClick=\"loadSMail('");
			sh.append(mfid + "','" + uid + "','');\" ");
			sh
					.append("onMouseOver=\"window.status=''; return true;\" onMouseOut=\"window.status=''; return true;\" ");
			if (!folderSearch) {
				sh.append("target=\"main\"");
			}
			sh.append(hrefClass);
			sh.append(">");
			sh
					.append("<img src=\""
							+ nasObject.imgDir
							+ "/" + status + ".png\" border=\"0\" align=\"absmiddle\"");
			// Only with the keep-seen right does the status icon toggle read state: on double
			// click in a search, on single click otherwise. The icon's ID img_<folder>_<uid>
			// matches the row ID.
			if (KEEP_SEEN) {
				sh.append(" "
						+ ((folderSearch) ? "onDblClick" : "onClick")
						+ "=\"changeStat('");
				sh.append(mfid + "_" + uid + "');\" id=\"img_" + mfid + "_"
						+ uid + "\"");
			}
			sh.append("></a></td>\n");
			// SENDER OR RECIPIENT
			sh.append(" <td class=\"");
			sh.append(tdClass);
			sh.append("\">");
			if ((wus.getSentFolder() != null)
					&& !folder.getFullName().startsWith(wus.getSentFolder())) {
				String from = WebmailMessageTools.getPersonalAddresses(msg
						.getFrom());
				// A message without a usable address leaves the cell empty apart from the trailing
				// space.
				if (from != null) {
					sh.append("<a href=\"");
					if (folderSearch) {
						sh.append("#" + (position - 3));
					} else {
						sh.append(no.getUrl());
						sh
								.append("&SITE=smail&cmd=RETR&clearObject=true&fid=");
						sh.append(mfid);
						sh.append("&mid=");
						sh.append(uid);
						sh.append("&SPO_curPos=");
						sh.append((position - 3));
					}
					sh
							.append("\""
									+ ((!folderSearch) ? " target=\"main\""
											: ""));
					sh.append(" onDblClick=\"loadSMail('");
					sh.append(mfid);
					sh.append("','");
					sh.append(uid);
					sh.append("','');");
					if (KEEP_SEEN) {
						if (folderSearch) {
							sh.append("changeStat('");
							sh.append(mfid);
							sh.append("_");
							sh.append(uid);
							sh.append("');");
						}
					}
					sh.append("\"");
					if (KEEP_SEEN) {
						if (!folderSearch) {
							sh.append(" onClick=\"changeStat('");
							sh.append(mfid);
							sh.append("_");
							sh.append(uid);
							sh.append("');\"");
						}
					}
					sh
							.append(" onMouseOver=\"window.status=''; return true;\" onMouseOut=\"window.status=''; return true;\"");
					sh.append(hrefClass);
					sh.append(">");
					sh.append(WebmailTools.htmlFormat(from));
					sh.append("</a>");
				}
			} else {
				String to = WebmailMessageTools
						.getPersonalAddresses(msg
								.getRecipients(Message.RecipientType.TO));
				if (to != null) {
					sh.append("<a href=\"");
					if (folderSearch) {
						sh.append("#" + (position - 3));
					} else {
						sh.append(no.getUrl()
								+ "&SITE=smail&cmd=RETR&clearObject=true&fid=");
						sh.append(mfid + "&mid=" + uid + "&SPO_curPos="
								+ (position - 3));
					}
					sh
							.append("\""
									+ ((!folderSearch) ? " target=\"main\""
											: ""));
					sh.append(" onDblClick=\"loadSMail('");
					sh.append(mfid + "','" + uid + "','');");
					if (KEEP_SEEN) {
						if (folderSearch) {
							sh.append("changeStat('" + mfid + "_" + uid + "');");
						}
					}
					sh.append("\"");
					if (KEEP_SEEN) {
						if (!folderSearch) {
							sh.append(" onClick=\"changeStat('" + mfid + "_"
									+ uid + "');\"");
						}
					}
					sh
							.append(" onMouseOver=\"window.status=''; return true;\" onMouseOut=\"window.status=''; return true;\"");
					sh.append(hrefClass);
					sh.append(">" + WebmailTools.htmlFormat(to) + "</a>");
				}
			}
			sh.append("&nbsp;</td>\n");
			String subject = msg.getSubject();
			sh.append(" <td class=\"");
			sh.append(tdClass);
			sh.append("\">");
			// SPACE IF THREAD_VIEW
			for (int b = 0; b < threadLevel; b++) {
				sh.append("&nbsp;&nbsp;&nbsp;");
			}
			if (subject != null) {
				sh.append("<a href=\"");
				if (folderSearch) {
					sh.append("#" + (position - 3));
				} else {
					sh.append(no.getUrl());
					sh
							.append("&SITE=smail&cmd=RETR&clearObject=true&fid="
									+ mfid);
					sh.append("&mid=" + uid + "&SPO_curPos=" + (position - 3));
				}
				sh
						.append("\""
								+ ((!folderSearch) ? " target=\"main\"" : ""));
				sh.append(" onDblClick=\"loadSMail('");
				sh.append(mfid + "','" + uid + "','');");
				if (KEEP_SEEN) {
					if (folderSearch) {
						sh.append("changeStat('" + mfid + "_" + uid + "');");
					}
				}
				sh.append("\"");
				if (KEEP_SEEN) {
					if (!folderSearch) {
						sh.append(" onClick=\"changeStat('" + mfid + "_" + uid
								+ "');\"");
					}
				}
				sh
						.append(" onMouseOver=\"window.status=''; return true;\" onMouseOut=\"window.status=''; return true;\"");
				// Shorten the subject by the thread indent, but never below 10 characters
				int cutOff = 40;
				if (((threadLevel * 2) + 10) <= 40) {
					cutOff -= (threadLevel * 2);
				} else {
					cutOff = 10;
				}
				sh.append(hrefClass);
				sh.append(">");
				sh.append(WebmailTools.htmlFormat(WebmailTools.cutToSize(WebmailTools.decodeText(subject), cutOff)));
				sh.append("</a>");
			}
			sh.append("&nbsp;</td>\n");
			// Falls back to the received date. If neither date exists the cell stays empty.
			Date sent = null;
			if (msg.getSentDate() != null)
				sent = msg.getSentDate();
			else
				sent = msg.getReceivedDate();
			sh.append(" <td class=\"");
			sh.append(tdClass);
			sh.append("\" nowrap>");
			if (sent != null) {
				sh.append(WebmailTools.formatDate(sent, no.getLanguage(), wus
						.getDateformat(no.getLanguage()), wus.getTimezone())
						+ "&nbsp;");
			}
			sh.append("&nbsp;</td>\n");
			int size = msg.getSize();
			sh.append("<td class=\"" + tdClass + "\" align=\"right\" nowrap>");
			// Shown in kilobytes with the user's number format; for example, 2560 bytes gives 2.5.
			sh.append(WebmailTools
					.formatNumber(((double) size / 1024.0), no.getLanguage()));
			sh.append("&nbsp;&nbsp;");
			sh.append("</td>\n");
			// The Location link calls reloadFrames with three URLs: reload the folder tree at the
			// message's folder, list that folder from its first page with the search cleared, and
			// open the message. The name shown has INBOX replaced by the localized root mailbox
			// label.
			if (folderSearch) {
				sh.append("<td class=\"" + tdClass
						+ "\" align=\"left\" nowrap>");
				sh
						.append("<a href=\"javascript:reloadFrames('");
				sh.append(no.getUrl()
						+ "&SITE=left_top&cmd=RELOAD&SPO_fid=" + mfid);
				sh.append("','");
				sh
						.append(no.getUrl() + "&SITE=top&SPO_search=+&SPO_curPos=-1&SPO_mCount=0&SPO_fid=" + mfid);
				sh.append("','");
				sh
						.append(no.getUrl() + "&SITE=smail&cmd=RETR&clearObject=true&fid=" + mfid + "&mid=" + uid + "');\">");
				sh.append(WebmailTools.htmlFormat(WebmailTools.replaceString(folder
						.getFullName(), "INBOX", no.getCode("rootmailboxname")))
						+ "</a>");
				sh.append("&nbsp;&nbsp;");
				sh.append("</td>");
			}
			sh.append("</tr>\n");
			wLine(sh.toString());
			sh = null;
		} catch (Exception e) {
			ComfireLogger.log("ERROR: MESSAGE LIST: WRITE MESSAGE: uid="
					+ no.getUser() + ": Unable to write message: " + e, 1);
			e.printStackTrace();
		}
	}

	/**
	 * Writes the delete bar. Both buttons are disabled without the folder's delete right.
	 */
	private void writeDeleteItems(Folder folder) throws Exception {
		StringBuffer sh = new StringBuffer(256);
		boolean delete = WebmailFolderUtilities
				.hasRight(folder, Rights.Right.DELETE);
		sh.append("<!-- DELETE ITEMS -->\n");
		sh
				.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">\n");
		sh.append("<tr>\n");
		sh.append("<td class=\"td-border-style-9\">\n");
		sh
				.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">\n");
		sh.append("<tr>\n");
		sh.append("<td align=\"right\">");
		// The empty button appears for the trash and spam folders and their subfolders (prefix
		// match), and in every folder when hideEmptyFolderButton is off.
		if (folderFullName.startsWith(wus.getTrashFolder())
				|| folderFullName.startsWith(wus.getSpamFolder())
				|| !Configuration.hideEmptyFolderButton) {
			sh
					.append("<input class=\"button-style-1\" type=\"submit\" name=\"DELETE_ALL\" value=\"");
			sh.append(no.getCode("empty_trash"));
			sh
					.append("\" onClick=\"return confirmDeletion();\"");
			if (!delete) {
				sh.append(" disabled");
			}
			sh.append(">");
		}
		sh.append("&nbsp;&nbsp;");
		sh
				.append("<input class=\"button-style-1\" type=\"submit\" name=\"DELETE\" value=\"");
		sh.append(no.getCode("a0023"));
		sh.append("\" onClick=\"return checkSelection(this.form,"
				+ " false, 'loadall');\"");
		if (!delete)
			sh.append(" disabled");
		sh.append(">");
		sh.append("&nbsp;</td>\n");
		sh.append("</tr>\n");
		sh.append("</table>\n");
		sh.append("</td>\n");
		sh.append("</tr>\n");
		sh.append("</table>\n");
		wLine(sh.toString());
		sh = null;
	}

	/**
	 * Writes the action bar: row selection by status, flag marking, the move and copy buttons and
	 * the target folder list.
	 */
	private void writeMoveCopyItems(Folder folder) throws Exception {
		StringBuffer sh = new StringBuffer(1024);
		String delimeter = ".";
		try {
			// The separator is looked up once and cached in no.global. If the lookup throws, "."
			// is used.
			if (no.global.containsKey("folder_delimeter")) {
				delimeter = (String) no.global.get("folder_delimeter");
			} else {
				delimeter = String.valueOf(folder.getSeparator());
				no.global.put("folder_delimeter", delimeter);
			}
		} catch (Exception e) {
		}

		Vector folderList = nasObjectOperations.getWFMObject(no)
				.getFolderList();
		boolean KEEP_SEEN = WebmailFolderUtilities.hasRight(folder,
				Rights.Right.KEEP_SEEN);
		boolean DELETE = WebmailFolderUtilities.hasRight(folder,
				Rights.Right.DELETE);
		boolean WRITE = WebmailFolderUtilities.hasRight(folder,
				Rights.Right.WRITE);
		StringBuffer flags_selection = new StringBuffer();
		StringBuffer flags = new StringBuffer();
		// flagsParameter holds "count" and entries "flag1" to "flagN". Entries without an id, or
		// with neither a style nor a code, are skipped.
		if (InitWorker.flagsParameter != null
				&& !InitWorker.flagsParameter.isEmpty()) {
			int count = Integer
					.parseInt(InitWorker.flagsParameter.get("count").toString());
			// With at least one flag configured, a separator is added to both lists, and a "none"
			// marking option that is enabled only when user flags are supported.
			if (count >= 1) {
				getOptionField(flags_selection, "", "----", false);
				getOptionField(flags, "", "----", false);
				getOptionField(flags, "none", no.getCode("none"),
						USER_FLAGS);
			}
			for (int a = 1; a <= count; a++) {
				HashMap flag = (HashMap) InitWorker.flagsParameter.get("flag"
						+ a);
				if (flag.containsKey("id")
						&& (flag.containsKey("style") || flag
								.containsKey("code"))) {
					String title = "no given title";
					// The title uses the user's language, then EN, then a fixed placeholder text.
					if (flag.containsKey(no.getLanguage())) {
						title = flag.get(no.getLanguage()).toString().trim();
					} else if (flag.containsKey("EN")) {
						title = flag.get("EN").toString().trim();
					}
					// Flag options for selecting rows are always enabled. Flag options for marking
					// need USER_FLAGS.
					getOptionField(flags_selection, flag.get("id").toString(),
							title, true);
					getOptionField(flags, flag.get("id").toString(), title,
							USER_FLAGS);
				}
			}
		}
		sh.append("<!-- MOVE/COPY ITEMS -->\n");
		sh
				.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
		sh.append("<tr>\n");
		sh
				.append("<td align=\"left\" class=\"td-border-style-9\" nowrap>&nbsp;");
		sh
				.append("<select name=\"SELECT_MSG\" size=\"1\" onChange=\"doStateSelection(this.form, this.value);\">\n");
		// These option values are the status codes writeMessage stores in each row's hidden state
		// field.
		getOptionField(sh, "", no.getCode("select") + ":", true);
		getOptionField(sh, "", "----", false);
		getOptionField(sh, "AL", no.getCode("all"), true);
		getOptionField(sh, "NW", no.getCode("new"), true);
		getOptionField(sh, "SN", no.getCode("read"), true);
		getOptionField(sh, "NN", no.getCode("unread"), true);
		getOptionField(sh, "AD", no.getCode("answered"), true);
		getOptionField(sh, "UD", no.getCode("unanswered"), true);
		getOptionField(sh, "DD", no.getCode("deleted"), true);
		sh.append(flags_selection);
		sh.append("</select>\n");
		sh.append("&nbsp;");
		sh
				.append("<select name=\"FLAG_MSG\" size=\"1\" onChange=\"this.form.status.value=this.value;flagMessages(this.form, false);\">\n");
		getOptionField(sh, "", no.getCode("mark_as") + ":", true);
		getOptionField(sh, "", "----", false);
		// Read and unread marking needs the keep-seen right, and answered marking needs the write
		// right.
		getOptionField(sh, "seen", no.getCode("read"), KEEP_SEEN);
		getOptionField(sh, "!seen", no.getCode("unread"), KEEP_SEEN);
		getOptionField(sh, "answered", no.getCode("answered"), WRITE);
		getOptionField(sh, "!answered", no.getCode("unanswered"), WRITE);
		sh.append(flags);
		sh.append("</select>\n");
		sh.append("&nbsp;</td>\n");
		flags_selection = null;
		flags = null;
		sh
				.append("<td align=\"left\" width=\"40%\" class=\"td-border-style-9\">&nbsp;</td>\n");
		sh
				.append("<td align=\"right\" class=\"td-border-style-9\" nowrap>\n");
		sh
				.append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">\n");
		sh.append("<tr>\n");
		sh.append("<td>&nbsp;</td>\n");
		sh.append("<td>");
		sh
				.append("<input type=\"submit\" class=\"button-style-1\" name=\"MOVE\" value=\"");
		sh.append(no.getCode("a0022"));
		sh.append("\" onClick=\"return checkSelection(this.form,"
				+ " true, 'loadall');\"");
		// MOVE is disabled without the delete right. COPY has no rights check.
		if (!DELETE) {
			sh.append(" disabled");
		}
		sh.append(">");
		sh.append("</td>\n");
		sh.append("<td nowrap>&nbsp;&nbsp;</td>\n");
		sh.append("<td>");
		sh
				.append("<input type=\"submit\" class=\"button-style-1\" name=\"COPY\" value=\"");
		sh.append(no.getCode("a0022c"));
		sh.append("\" onClick=\"return checkSelection(this.form, true, 'loadall');\">");
		sh.append("</td>\n");
		sh.append("<td nowrap>&nbsp;&nbsp;</td>\n");
		sh.append("<td>");
		sh.append("<select size=\"1\" name=\"mvfolder\">\n");
		getOptionField(sh, "", no.getCode("a0022b") + ":", true);
		getOptionField(sh, "", "----", false);
		// Indents each folder by depth. "INBOX.Work.Old" with "." gives three tokens and so two
		// indents. Entries whose insert value is not "true" are listed disabled with an empty
		// value.
		for (int fl = 0; fl < folderList.size(); fl++) {
			HashMap tmp = (HashMap) folderList.elementAt(fl);
			String full_name = (String) tmp.get("full_name");
			int spacer = new StringTokenizer(full_name, delimeter)
					.countTokens();
			StringBuffer name = new StringBuffer();
			for (int a = 1; a < spacer; a++) {
				name.append("&nbsp;&nbsp;&nbsp;");
			}
			name.append((String) tmp.get("name"));
			if (tmp.get("insert").equals("true")) {
				getOptionField(sh, full_name, name.toString(), true);
			} else {
				getOptionField(sh, "", name.toString(), false);
			}
		}
		sh.append("</select>\n");
		sh.append("</td>\n");
		sh.append("<td>&nbsp;</td>\n");
		sh.append("</tr>\n");
		sh.append("</table>");
		sh.append("</td>\n");
		sh.append("</table>\n");
		wLine(sh.toString());
	}

	/**
	 * Enabled options carry the given value. Disabled ones get an empty value, grey text and the
	 * disabled attribute. The value and title are written as given, so titles may carry markup
	 * such as the indent spaces.
	 */
	private void getOptionField(StringBuffer sh, String value, String title,
			boolean enabled) {
		sh.append("<option value=");
		if (enabled) {
			sh.append("\"");
			sh.append(value);
			sh.append("\"");
		} else {
			sh.append("\"\" style=\"color:#b3b3b3\" disabled");
		}
		sh.append(">");
		sh.append(title);
		sh.append("</option>\n");
	}

	/**
	 * Escapes the five characters that can end or alter a quoted attribute; for example, a"b<c
	 * becomes a&quot;b&lt;c. The 16 extra characters of capacity leave room for a few expansions.
	 */
	private static String escapeAttribute(String value) {
		StringBuffer sb = new StringBuffer(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Encodes as UTF-8 and flushes after every chunk, so sections reach the stream as they are
	 * built. Write errors are dropped and rendering goes on.
	 */
	private void wLine(String msg) {
		try {
			no.out.write(msg.getBytes("UTF-8"));
			no.out.flush();
		} catch (IOException ioe) {
		}
	}
}
