/*
 * Node test that accepts element nodes and rejects every other kind.
 */
package com.britelin.pdom.collection;

import com.britelin.xpath.XNode;

class ElementNodeFilter extends NodeTest {
	
	protected final boolean matches (final XNode node) {
		return node.xIsElement();
	}

}
