// A small working replacement for the maker's DOM utility library, written from this project's calls.
package com.britelin.util.dom;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Copies a node of any DOM into a target document.
 */
public final class NodeImporter {

    private NodeImporter() {
    }

    /** The copy made by the target document, owned by it and not yet in its tree. */
    public static Node importNode(Document target, Node node, boolean deep) {
        return target.importNode(node, deep);
    }
}
