// A small working replacement for the maker's XPath library, written from this project's calls.
package com.britelin.xpath;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Where the nodes of an evaluation come from. The base works on any XNode tree; subclasses that
 * know their nodes better override the comparisons.
 */
public class XSource {

    public XSource(Object impl) {
    }

    /**
     * Document order by the parent chains: an ancestor comes first, attributes come before
     * children, siblings in the order their parent gives them. Nodes of different trees are
     * ordered by their roots' identity hash, the same way each time within one run.
     */
    public final int defaultCompareDocOrder(XNode a, XNode b) {
        if (a.equals(b)) {
            return 0;
        }
        ArrayList<XNode> pathA = path(a);
        ArrayList<XNode> pathB = path(b);
        if (!pathA.get(0).equals(pathB.get(0))) {
            return System.identityHashCode(pathA.get(0)) < System.identityHashCode(pathB.get(0)) ? -1 : 1;
        }
        int i = 1;
        while (i < pathA.size() && i < pathB.size() && pathA.get(i).equals(pathB.get(i))) {
            i++;
        }
        if (i == pathA.size()) {
            return -1;
        }
        if (i == pathB.size()) {
            return 1;
        }
        XNode x = pathA.get(i);
        XNode y = pathB.get(i);
        if (x.xIsAttribute() != y.xIsAttribute()) {
            return x.xIsAttribute() ? -1 : 1;
        }
        XNode parent = pathA.get(i - 1);
        XNodeIterator nodes = x.xIsAttribute() ? parent.xattributes() : parent.xchildren();
        try {
            for (XNode n = nodes.next(); n != null; n = nodes.next()) {
                if (n.equals(x)) {
                    return -1;
                }
                if (n.equals(y)) {
                    return 1;
                }
            }
        } finally {
            nodes.release();
        }
        return 0;
    }

    // the node and its ancestors, root first
    static ArrayList<XNode> path(XNode node) {
        ArrayList<XNode> path = new ArrayList<XNode>();
        for (XNode n = node; n != null; n = n.xparent()) {
            path.add(0, n);
        }
        return path;
    }

    public boolean hasNamespaceURI(Node node, String namespaceURI) {
        String ns = node.getNamespaceURI();
        return ns == null ? namespaceURI == null : ns.equals(namespaceURI);
    }

    public boolean hasExpandedName(Node node, String namespaceURI, String localName) {
        String name = node.getLocalName();
        if (name == null) {
            name = node.getNodeName();
        }
        return hasNamespaceURI(node, namespaceURI) && name.equals(localName);
    }
}
