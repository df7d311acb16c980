// A small working replacement for the maker's DOM utility library, written from this project's calls.
package com.britelin.util.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A fixed NodeList over an array of nodes.
 */
public class NodeListImpl implements NodeList {

    public static final NodeList empty = new NodeListImpl(new Node[0]);

    final Node[] nodes;

    private NodeListImpl(Node[] nodes) {
        this.nodes = nodes;
    }

    public Node item(int index) {
        return index >= 0 && index < nodes.length ? nodes[index] : null;
    }

    public int getLength() {
        return nodes.length;
    }
}
