package com.britelin.pdom;

import com.britelin.xpath.XNode;

import org.w3c.dom.Node;

/**
 * Static helpers on PDOM nodes for code outside this package. Every method casts
 * its arguments to PDOM nodes, so a foreign node gives a ClassCastException.
 */
public final class NodeUtil {

    private NodeUtil() {
    }

    /**
     * Document order: negative if a comes before b, 0 for the same node, positive after.
     * Nodes of different documents are ordered by their collection id.
     */
    public static int compareDocOrder(XNode a, XNode b) {
        PNode n1 = (PNode) a;
        PNode n2 = (PNode) b;
        // Nodes of different documents never compare equal; the document with the lower collection
        // id sorts first.
        if (n1.ownerDoc != n2.ownerDoc) {
            return n1.ownerDoc.collectionId < n2.ownerDoc.collectionId ? -1 : 1;
        }
        // Within one document, an equal index means the same node.
        if (n1.index == n2.index) {
            return 0;
        }
        // The order index numbers decide only when index support is on and updates are not
        // deferred; otherwise the DOM position comparison decides.
        if (n1.ownerDoc.indexSupport && !n1.ownerDoc.deferredUpdate) {
            // the document order number kept by the order index
            return n1.getNumber() < n2.getNumber() ? -1 : 1;
        }
        // FOLLOWING set means b comes after a, so a sorts first.
        return (n1.compareDocumentPosition(n2) & Node.DOCUMENT_POSITION_FOLLOWING) != 0 ? -1 : 1;
    }

    public static boolean hasExpandedName(Node n, String namespaceURI, String localName) {
        return ((PNode) n).matchesExpandedName(namespaceURI, localName);
    }
}
