// A small working replacement for the maker's XPath library, written from this project's calls.
package com.britelin.xpath;

/**
 * Collects a string value: the text nodes it is shown and the strings it is given, in order.
 * toString() gives the collected text.
 */
public class XStringVisitor extends XNodeVisitor {

    final StringBuilder text = new StringBuilder();

    public boolean visit(XNode node) {
        if (node.xIsText()) {
            text.append(node.xstring());
        }
        return false;
    }

    public boolean visit(String string) {
        text.append(string);
        return false;
    }

    public String toString() {
        return text.toString();
    }
}
