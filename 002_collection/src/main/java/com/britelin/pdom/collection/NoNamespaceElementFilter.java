/*
 * Matches element nodes that have no namespace URI.
 */
package com.britelin.pdom.collection;

import com.britelin.xpath.XNode;

class NoNamespaceElementFilter extends NodeTest
{
	protected final boolean matches (XNode node)
	{
		return node.xIsElement() && node.xHasNamespaceURI (null) ;
	}
}
