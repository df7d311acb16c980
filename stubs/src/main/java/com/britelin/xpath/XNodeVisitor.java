// A small working replacement for the maker's XPath library, written from this project's calls.
package com.britelin.xpath;

/**
 * Receives nodes from a walk; returning true stops the walk.
 */
public abstract class XNodeVisitor {

    public abstract boolean visit(XNode node);
}
