package com.britelin.pdom;

import com.britelin.xpath.XNode;
import com.britelin.xpath.XNodeIterator;
import com.britelin.xpath.XNodeVisitor;
import com.britelin.xpath.XSource;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

import java.util.ArrayList;

/**
 * The base of the persistent nodes. A node's identity is (ownerDoc, index). treeNode may be null,
 * in which case the record is looked up again on each use.
 */
abstract class PNode extends XNode implements Node {
    PDocument ownerDoc;

    int index;

    TreeNode treeNode;

    PNode(PDocument ownerDoc, int index, TreeNode treeNode) {
        this.ownerDoc = ownerDoc;
        this.treeNode = treeNode;
        this.index = index;
    }

    void checkSameType(PNode other) {
        if (getNodeType() != other.getNodeType()) {
            throw new RuntimeException("Should not happen");
        }
    }

    boolean isElement() {
        return false;
    }

    boolean isContainer() {
        return false;
    }

    /**
     * True for the namespaced nodes (AttributeNode, PElementNS), whose records carry prefix and
     * namespace indices.
     */
    boolean isNamespaced() {
        return false;
    }

    // @return key mask of this node's tree
    final long getNodeKey() {
        if (treeNode != null)
            return treeNode.getMask();
        else
            return findRecord().getMask();
    }

    boolean matchesName(String qname) {
        return false;
    }

    boolean matchesExpandedName(String namespaceURI, String localName) {
        return false;
    }

    boolean matchesLocalName(String localName) {
        return false;
    }

    boolean matchesNamespace(String namespaceURI) {
        return false;
    }

    TreeNode findRecord() {
        return ownerDoc.acquireData(this);
    }

    /**
     * The position in document order is the document's base plus index.
     */
    final long getOrder() {
        return ownerDoc.orderBase(this) + index;
    }

    long getSortKey() {
        return 0;
    }

    /**
     * Uses the cached record when one is held; otherwise looks it up.
     */
    int getNumber() {
        TreeNode record = treeNode;
        if (record != null) {
            return record.number;
        }
        return findRecord().number;
    }

    public Document getOwnerDocument() {
        return ownerDoc;
    }

    // index, order, number, child count and mask of the record, for dumpTree
    String describeData() {
        TreeNode record = findRecord();
        return "[" + record.index + "," + record.order + "," + record.number + ","
                + ((record instanceof ChildContainer) ? ((ChildContainer) record).childCount() : 0)
                + "," + Long.toHexString(record.getMask()) + "]";
    }

    // Node

    public Node getParentNode() {
        return findRecord().getParent(ownerDoc);
    }

    public XNode xparent() {
        return ownerDoc.parentOf(this, treeNode);
    }

    public Node getNextSibling() {
        return ownerDoc.siblingNode(this, true);
    }

    public Node getPreviousSibling() {
        return ownerDoc.siblingNode(this, false);
    }

    public Node getFirstChild() {
        return null;
    }

    public Node getLastChild() {
        return null;
    }

    public boolean hasChildNodes() {
        return false;
    }

    public Node appendChild(Node newChild) throws DOMException {
        PDocument.throwHierarchyError();
        return null;
    }

    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        PDocument.throwHierarchyError();
        return null;
    }

    public Node removeChild(Node oldChild) throws DOMException {
        PDocument.throwHierarchyError();
        return null;
    }

    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        PDocument.throwHierarchyError();
        return null;
    }

    public NamedNodeMap getAttributes() {
        return null;
    }

    public NodeList getChildNodes() {
        return EMPTY_NODES;
    }

    static NodeList EMPTY_NODES = new NodeList() {
        public int getLength() {
            return 0;
        }

        public Node item(int index) {
            return null;
        }
    };

    public final Node cloneNode(boolean deep) {
        return ownerDoc.importNodeCopy(this, deep);
    }

    public String getNodeValue() throws DOMException {
        return null;
    }

    public void setNodeValue(String nodeValue) throws DOMException {
        // Empty
    }

    // Object

    public String toString() {
        return getNodeName();
    }

    /**
     * Separate wrappers for the same index in the same document are equal. hashCode uses the same
     * two fields.
     */
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (other == this) {
            return true;
        }

        if (other instanceof PNode) {
            PNode otherNode = (PNode) other;
            return (this.index == otherNode.index)
                    && (this.ownerDoc == otherNode.ownerDoc);
        }

        return false;
    }

    public int hashCode() {
        return index ^ ownerDoc.hashCode();
    }

    public boolean isSupported(String feature, String version) {
        return PDOMImplementation.supportsFeature(feature, version);
    }

    public String getNamespaceURI() {
        return null;
    }

    public String getLocalName() {
        return null;
    }

    public void setPrefix(String prefix) throws DOMException {
        throw new DOMException(DOMException.NAMESPACE_ERR, "");
    }

    public String getPrefix() {
        return null;
    }

    public boolean hasAttributes() {
        return false;
    }

    public void normalize() {
        // Base implementation, nothing to do
    }

    /**
     * The parent record is taken as tree.index - 1. A negative result means there is no parent, so
     * there is nothing to visit.
     */
    public boolean acceptSiblingVisitor(long type, XNodeVisitor visitor,
            boolean skipSelf, boolean forward) {
        TreeNode tree = this.treeNode;
        if (tree == null) {
            tree = findRecord();
        }
        int parentIndex = tree.index - 1;
        if (parentIndex < 0) {
            return false;
        }
        DataPage page = ownerDoc.retainPage(parentIndex);
        PNodeBase parentNode = (PNodeBase) page.getNode(parentIndex);
        return parentNode.visitSiblings(type, page, visitor,
                tree.order, skipSelf, forward);
    }

    /**
     * Example with count 5 and order 2. forward with skipSelf yields positions 0,1. forward
     * without skipSelf yields 1,0. backward with skipSelf yields 4,3. backward without skipSelf
     * yields 3,4.
     */
    public XNodeIterator xsiblings(long type, boolean skipSelf, boolean forward) {
        TreeNode tree = this.treeNode;
        if (tree == null) {
            tree = findRecord();
        }
        int parentIndex = tree.index - 1;
        if (parentIndex < 0) {
            return XNodeIterator.EMPTY;
        }

        final PDocument document = this.ownerDoc;
        DataPage parentPage = document.retainPage(parentIndex);
        try {
            final ChildContainer container = (ChildContainer) parentPage
                    .getNodeData(parentIndex);
            final int count = container.count;
            if (count <= 0) {
                return XNodeIterator.EMPTY;
            }
            // With index support, a type that has bits missing from container.mask returns no
            // siblings.
            if ((type != 0)
                    && (document.indexSupport && ((type & container.mask) != type))) {
                return XNodeIterator.EMPTY;
            }

            final int indexLocal = tree.order;
            final int start;
            final int end;
            final int incr;
            if (forward) {
                // Both forward cases are empty when this node is at position 0.
                if (indexLocal == 0) {
                    return XNodeIterator.EMPTY;
                }
                if (skipSelf) {
                    start = 0;
                    end = indexLocal;
                    incr = 1;
                } else {
                    start = indexLocal - 1;
                    end = -1;
                    incr = -1;
                }
            } else {
                // Both backward cases are empty when this node is at the last position.
                if (indexLocal == count - 1) {
                    return XNodeIterator.EMPTY;
                }
                if (skipSelf) {
                    start = count - 1;
                    end = indexLocal;
                    incr = -1;
                } else {
                    start = indexLocal + 1;
                    end = count;
                    incr = 1;
                }
            }

            // The retained page now belongs to the iterator. Nulling parentPage stops finally from
            // releasing it a second time.
            final DataPage finalParentPage = parentPage;
            parentPage = null;
            return new XNodeIterator() {
                private final int[] childIds = container.indices;

                private int cursor = start;

                private DataPage currentPage = finalParentPage;

                public XNode next() {
                    if (cursor != end) {
                        int index = childIds[cursor];
                        cursor += incr;
                        // the bits above the lowest seven select the page
                        if ((index >> DataPage.PAGE_SHIFT) != currentPage.pageIndex) {
                            // The held page is replaced whenever the next index lies on a
                            // different page.
                            currentPage = document.swapPage(currentPage, index);
                        }
                        return currentPage.getNode(index);
                    }
                    return null;
                }

                // May be called more than once, for example explicitly and then from finalize.
                // Only the first call releases the page.
                public synchronized void release() {
                    if (currentPage != null) {
                        document.releasePage(currentPage);
                        currentPage = null;
                    }
                }

                protected void finalize() {
                    release();
                }
            };
        } finally {
            if (parentPage != null) {
                document.releasePage(parentPage);
            }
        }
    }

    public final XSource xsource() {
        return ownerDoc.source;
    }

    public XNode xdocument() {
        return ownerDoc;
    }

    public XNodeIterator xchildren() {
        return XNodeIterator.EMPTY;
    }

    // DOM Level 3

    /**
     * Document order over the stored parent links; the attributes of an element come before its
     * children. Nodes of another document or without a common root are disconnected.
     */
    public short compareDocumentPosition(Node other) throws DOMException {
        if (this.equals(other)) {
            return 0;
        }
        if (other instanceof PNode && ((PNode) other).ownerDoc == ownerDoc) {
            ArrayList<PNode> a = ancestors(this);
            ArrayList<PNode> b = ancestors((PNode) other);
            int i = 0;
            while (i < a.size() && i < b.size() && a.get(i).equals(b.get(i))) {
                i++;
            }
            if (i == a.size()) {
                return (short) (DOCUMENT_POSITION_CONTAINED_BY | DOCUMENT_POSITION_FOLLOWING);
            }
            if (i == b.size()) {
                return (short) (DOCUMENT_POSITION_CONTAINS | DOCUMENT_POSITION_PRECEDING);
            }
            if (i > 0) {
                PNode x = a.get(i);
                PNode y = b.get(i);
                boolean xAttr = x.getNodeType() == ATTRIBUTE_NODE;
                boolean before = (xAttr != (y.getNodeType() == ATTRIBUTE_NODE)) ? xAttr
                        : xAttr ? x.index < y.index : x.findRecord().order < y.findRecord().order;
                return before ? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING;
            }
        }
        return (short) (DOCUMENT_POSITION_DISCONNECTED | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC
                | (System.identityHashCode(this) < System.identityHashCode(other)
                        ? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING));
    }

    // the node and its ancestors over the stored parent links, the root first
    private static ArrayList<PNode> ancestors(PNode node) {
        ArrayList<PNode> list = new ArrayList<PNode>();
        for (; node != null; node = node.findRecord().getParent(node.ownerDoc)) {
            list.add(0, node);
        }
        return list;
    }

    public String getBaseURI() {
        return null;
    }

    public Object getFeature(String feature, String version) {
        return null;
    }

    /**
     * The text of the descendants without comments and processing instructions; for the other
     * nodes the node value (null for document, doctype and notation).
     */
    public String getTextContent() throws DOMException {
        switch (getNodeType()) {
            case ELEMENT_NODE:
            case ENTITY_NODE:
            case ENTITY_REFERENCE_NODE:
            case DOCUMENT_FRAGMENT_NODE:
                StringBuilder text = new StringBuilder();
                for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
                    short type = child.getNodeType();
                    if (type != COMMENT_NODE && type != PROCESSING_INSTRUCTION_NODE) {
                        text.append(child.getTextContent());
                    }
                }
                return text.toString();
            default:
                return getNodeValue();
        }
    }

    public void setTextContent(String textContent) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setTextContent");
    }

    public boolean isSameNode(Node other) {
        return equals(other);
    }

    public boolean isEqualNode(Node arg) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "isEqualNode");
    }

    public String lookupPrefix(String namespaceURI) {
        return null;
    }

    public boolean isDefaultNamespace(String namespaceURI) {
        return false;
    }

    public String lookupNamespaceURI(String prefix) {
        return null;
    }

    public Object setUserData(String key, Object data, UserDataHandler handler) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setUserData");
    }

    public Object getUserData(String key) {
        return null;
    }
}
