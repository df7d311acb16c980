package com.britelin.pdom;

import com.britelin.ds.DataServerException;
import com.britelin.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A handle on one opened PDOM file. Instances are made by {@link PDOMFactory};
 * changes made through the DOM of {@link #getDocument} are written by {@link #commit}.
 */
public final class PDOM {
    /** log channel of the PDOM package */
    static final Logger log = Logger.getLogger("com.britelin.pdom");

    final PDocument document;

    PDOM(PDocument document) {
        this.document = document;
    }

    /** Returns the id of a PDOM node within its document, the inverse of {@link #getNode}. */
    public static int getNodeId(Object node) {
        // Attributes have ids too, taken from the same sequence that getNodeCount reports.
        return ((PNode) node).index;
    }

    public Document getDocument() {
        return document;
    }

    /** Returns the node with the given id, or null if there is no such node. */
    public Node getNode(int id) {
        // A deleted slot makes getXNode throw PDOMException; that is turned into null so callers
        // only need a null test.
        try {
            return (Node) document.getXNode(id);
        }
        catch (PDOMException e) {
            // the id's slot has been deleted
            return null;
        }
    }

    /** The "pdom:" URI of this PDOM, as read by {@link PDOMFactory#openFromURI}. */
    public String getURI() {
        return document.describe();
    }

    /** The number of node ids used so far (attributes included). */
    public long getNodeCount() {
        return document.nextNodeId;
    }

    public void commit() throws DataServerException {
        document.commit();
    }

    /** Gives up this handle and closes the file. */
    public void release() {
        // Unlike delete, a failure here only goes to the log, so release can be called where no
        // DataServerException may escape.
        try {
            PDOMFactory.close(document, false);
        }
        catch (DataServerException e) {
            log.error(this, "release failed", e);
        }
    }

    /** Closes and removes the file. */
    public void delete() throws DataServerException {
        PDOMFactory.close(document, true);
    }

    /**
     * With wait set, the call returns only after defragmentation is done, as the data server
     * handles it.
     */
    public void defragment(boolean wait) {
        document.getDataServer().defragment(wait);
    }

    public void waitUntilDefragmentationFinished() {
        document.getDataServer().waitUntilDefragmentationFinished();
    }
}
