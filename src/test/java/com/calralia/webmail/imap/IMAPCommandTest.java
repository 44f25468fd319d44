/*
 * Checks how an IMAP THREAD response is parsed into trees of message numbers, which the tree
 * helper prints as parent[children].
 */
package com.calralia.webmail.imap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calralia.webmail.data.TreeNode;

import java.util.List;

import org.junit.jupiter.api.Test;

class IMAPCommandTest {

	/** A node as "n[child child ...]", or "n" for a leaf. */
	private static String tree(TreeNode node) {
		StringBuilder sb = new StringBuilder(node.nodeData.toString());
		List childs = node.getChilds();
		if (!childs.isEmpty()) {
			sb.append('[');
			for (int i = 0; i < childs.size(); i++)
				sb.append(i == 0 ? "" : " ").append(tree((TreeNode) childs.get(i)));
			sb.append(']');
		}
		return sb.toString();
	}

	@Test
	void parsesNestedThreads() throws Exception {
		List roots = IMAPCommand.parseThreadResponse("* THREAD (2)(3 6 (4 23)(44 7 96))");
		assertEquals(2, roots.size());
		assertEquals("2", tree((TreeNode) roots.get(0)));
		// Numbers in a row form a chain of parent and child, and each parenthesised group after 6
		// becomes a further child of 6.
		assertEquals("3[6[4[23] 44[7[96]]]]", tree((TreeNode) roots.get(1)));
	}

	@Test
	void firstSubThreadStandsInForMissingParent() throws Exception {
		List roots = IMAPCommand.parseThreadResponse("* THREAD ((3 5)(7))");
		assertEquals(1, roots.size());
		// The thread opens with groups instead of a number, so 3, the head of the first group,
		// becomes the root, and 7 joins 5 as its child.
		assertEquals("3[5 7]", tree((TreeNode) roots.get(0)));
	}
}
