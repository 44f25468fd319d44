package com.calralia.webmail.imap;

import com.calralia.webmail.data.TreeNode;

import com.sun.mail.iap.ParsingException;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.IMAPResponse;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Folder;
import javax.mail.MessagingException;

/**
 * Sends the IMAP commands THREAD and SORT (RFC 5256), which javax.mail has no call for, on an
 * open folder. Both throw a MessagingException when the server refuses the command (NO or BAD,
 * for example without the extension), so that the caller can fall back to a plain list.
 */
public class IMAPCommand {

	public IMAPCommand(){
	}

	/**
	 * Sends "THREAD REFERENCES UTF-8 &lt;data&gt;" and returns the root TreeNodes of the threads
	 * in the server's order. data is the search criterion: "ALL" or message sequence numbers
	 * such as "3,7,12". Each node's nodeData is the message sequence number as text.
	 */
	public List getThreadList(Folder f, final StringBuffer data) throws MessagingException {
		return (List)imapFolder(f).doCommand(new IMAPFolder.ProtocolCommand(){
			public Object doCommand(IMAPProtocol p) throws ProtocolException {
				List roots = new ArrayList();
				Response[] r = p.command("THREAD REFERENCES UTF-8 " + data, null);
				Response result = r[r.length - 1];
				if(result.isOK()){
					for(int i = 0; i < r.length - 1; i++){
						if(r[i] instanceof IMAPResponse && ((IMAPResponse)r[i]).keyEquals("THREAD")){
							roots.addAll(parseThreadResponse(r[i].toString()));
							r[i] = null;
						}
					}
				}
				p.notifyResponseHandlers(r);
				p.handleResult(result);
				return roots;
			}
		});
	}

	/**
	 * Sends "SORT (&lt;sortCrit&gt;) UTF-8 &lt;data&gt;" and returns the message sequence numbers
	 * as Strings in the server's order. sortCrit is for example "DATE" or "REVERSE FROM"; data is
	 * "ALL" or numbers such as "3,7,12".
	 */
	public List getServerSortList(Folder f, final String sortCrit, final StringBuffer data) throws MessagingException {
		return (List)imapFolder(f).doCommand(new IMAPFolder.ProtocolCommand(){
			public Object doCommand(IMAPProtocol p) throws ProtocolException {
				List numbers = new ArrayList();
				Response[] r = p.command("SORT (" + sortCrit + ") UTF-8 " + data, null);
				Response result = r[r.length - 1];
				if(result.isOK()){
					for(int i = 0; i < r.length - 1; i++){
						if(r[i] instanceof IMAPResponse && ((IMAPResponse)r[i]).keyEquals("SORT")){
							int n;
							while((n = r[i].readNumber()) != -1)
								numbers.add(String.valueOf(n));
							r[i] = null;
						}
					}
				}
				p.notifyResponseHandlers(r);
				p.handleResult(result);
				return numbers;
			}
		});
	}

	private static IMAPFolder imapFolder(Folder f) throws MessagingException {
		if(!(f instanceof IMAPFolder))
			throw new MessagingException("THREAD and SORT need an IMAP folder");
		return (IMAPFolder)f;
	}

	/**
	 * Parses an untagged THREAD answer such as "* THREAD (2)(3 6 (4 23)(44 7 96))" into its root
	 * nodes (RFC 5256): in a thread the numbers form a chain, each the child of the one before,
	 * and the parenthesised threads after the last number are its children. A thread whose
	 * parent is missing ("((3)(5))") gets the root of its first sub-thread as its root, and the
	 * other sub-threads become that node's children after its own. An answer without threads
	 * gives an empty list.
	 */
	static List parseThreadResponse(String line) throws ProtocolException {
		int start = line.toUpperCase().indexOf("THREAD");
		if(start == -1)
			throw new ParsingException("No THREAD answer: " + line);
		int[] pos = new int[]{start + "THREAD".length()};
		List roots = new ArrayList();
		while(true){
			skipSpaces(line, pos);
			if(pos[0] >= line.length())
				break;
			if(line.charAt(pos[0]) != '(')
				throw new ParsingException("Bad THREAD answer at " + pos[0] + ": " + line);
			TreeNode root = parseThread(line, pos);
			if(root != null)
				roots.add(root);
		}
		return roots;
	}

	/**
	 * Parses one parenthesised thread starting at pos[0] and returns its top node, or null for
	 * "()". pos[0] ends after the closing parenthesis.
	 */
	private static TreeNode parseThread(String line, int[] pos) throws ProtocolException {
		pos[0]++;
		TreeNode top = null;
		TreeNode last = null;
		boolean nested = false;
		while(true){
			skipSpaces(line, pos);
			if(pos[0] >= line.length())
				throw new ParsingException("Unclosed thread in THREAD answer: " + line);
			char c = line.charAt(pos[0]);
			if(c == ')'){
				pos[0]++;
				return top;
			}else if(c == '('){
				nested = true;
				TreeNode child = parseThread(line, pos);
				if(child == null)
					continue;
				if(last == null){
					top = child;
					last = child;
				}else{
					last.getChilds().add(child);
				}
			}else if(Character.isDigit(c) && !nested){
				int begin = pos[0];
				while(pos[0] < line.length() && Character.isDigit(line.charAt(pos[0])))
					pos[0]++;
				TreeNode node = new TreeNode(line.substring(begin, pos[0]));
				if(top == null)
					top = node;
				else
					last.getChilds().add(node);
				last = node;
			}else{
				throw new ParsingException("Bad THREAD answer at " + pos[0] + ": " + line);
			}
		}
	}

	private static void skipSpaces(String line, int[] pos){
		while(pos[0] < line.length() && Character.isWhitespace(line.charAt(pos[0])))
			pos[0]++;
	}
}
