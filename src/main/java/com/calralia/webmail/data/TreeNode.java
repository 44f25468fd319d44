package com.calralia.webmail.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a message thread tree. nodeData holds the message, as the text of its sequence
 * number when the tree comes from an IMAP THREAD answer.
 */
public class TreeNode {
	public Object nodeData;
	private List childs = new ArrayList();

	public TreeNode(Object nodeData){
		this.nodeData = nodeData;
	}

	/**
	 * Returns the live list of child nodes, empty for a leaf.
	 */
	public List getChilds(){
		return childs;
	}
}
