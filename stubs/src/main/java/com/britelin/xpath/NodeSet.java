// A small working replacement for the maker's XPath library, written from this project's calls.
package com.britelin.xpath;

import java.util.ArrayList;

/**
 * The nodes of a node-set result, in document order.
 */
public class NodeSet {

    final ArrayList<XNode> nodes = new ArrayList<XNode>();

    public int getLength() {
        return nodes.size();
    }

    public XNode xitem(int index) {
        return nodes.get(index);
    }
}
