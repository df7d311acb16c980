package com.britelin.pdom;

import com.britelin.util.dom.NodeListImpl;

import java.util.Hashtable;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

/**
 * A Text view over either an attribute's value (the PAttr key) or, once detached, a PText node.
 * All views for one key share a single TextData through the cache, so an edit through one view is
 * seen by all of them.
 */
class PLazyTextNode implements Text {
    TextData data;
    
    /**
     * Each instance counts as one reference on the shared TextData, and finalize gives it back.
     */
    PLazyTextNode(PAttr key) {
        data = TextData.acquire(key);
    }

    /**
     * Shared state for one key. While attached, node is null and the text lives in key. After
     * detach, key is null and the text lives in node. refCount counts the live views only while
     * attached.
     */
    static class TextData {
        // (key, data) pairs;
        static final Hashtable cache = new Hashtable();

        /**
         * Drops the cache entry, so a later acquire for the same key builds fresh data. Views that
         * already exist switch over to node. Clearing key also makes release skip the cache from
         * then on.
         */
        static synchronized void detach(PAttr key, PText node) {
            TextData data = (TextData) cache.remove(key);
            if (data != null) {
                data.key = null;
                data.node = node;
            }
        }

        /**
         * Returns the same instance for equal keys and counts one more reference.
         */
        static synchronized TextData acquire(PAttr key) {
            TextData data = (TextData) cache.get(key);
            if (data == null) {
                data = new TextData(key);
                cache.put(key, data);
            }
            data.refCount++;
            return data;
        }

        PAttr key;

        PText node;

        PDocument document;

        int refCount;

        private TextData(PAttr key) {
            this.key = key;
            this.document = key.ownerDoc;
        }

        /**
         * Post-decrement: the entry is removed when refCount was 1 before this call, that is, by
         * the last release. Detached data is no longer in the cache and is left alone.
         */
        static synchronized void release(TextData data) {
            if (data.key != null) {
                if (data.refCount-- == 1) {
                    cache.remove(data.key);
                }
            }
        }

        //
        // Operations
        //

        final String getText() {
            // Whether to read from key or node is decided on each call, under the document lock.
            synchronized (document) {
                return (node == null) ? key.getValue()
                        : node.getData();
            }
        }

        final void setText(String s) {
            synchronized (document) {
                if (node == null) {
                    key.setValue(s);
                } else {
                    node.setData(s);
                }
            }
        }

        /**
         * The read and the write happen under one hold of the document lock, so no other writer
         * can slip in between. The nested lock in setText is reentrant.
         */
        final void append(String s) {
            synchronized (document) {
                setText(getText() + s);
            }
        }

        /**
         * Throws INDEX_SIZE_ERR when offset is negative or past the end. When offset equals the
         * length, arg is appended.
         */
        final void insert(int offset, String arg) {
            if (offset < 0) {
                throw new PDOMException(DOMException.INDEX_SIZE_ERR, "");
            }
            synchronized (document) {
                String s = getText();
                if (offset > s.length()) {
                    throw new PDOMException(DOMException.INDEX_SIZE_ERR, "");
                }
                setText(s.substring(0, offset) + arg + s.substring(offset));
            }
        }

        /**
         * A count that runs past the end is clamped. For "hello", offset 3 and count 10: delta =
         * 5-10-3 < 0 becomes 0, leaving "hel". For offset 1 and count 2: delta = 2, keeping
         * substring(3,5) = "lo", giving "hlo".
         */
        final void delete(int offset, int count) {
            if (count < 0) {
                throw new PDOMException(DOMException.INDEX_SIZE_ERR, "");
            }
            synchronized (document) {
                String s = getText();
                int delta = s.length() - count - offset;
                if (delta < 0) {
                    delta = 0;
                }
                // A bad offset makes substring fail, and that failure is reported as
                // INDEX_SIZE_ERR.
                try {
                    setText(s.substring(0, offset)
                            + ((delta > 0) ? s.substring(offset + count, offset
                                    + count + delta) : ""));
                } catch (StringIndexOutOfBoundsException e) {
                    throw new PDOMException(DOMException.INDEX_SIZE_ERR, "");
                }
            }
        }

        /**
         * Both steps run under one lock, so nothing else can change the text between them. If
         * delete throws, the text is left unchanged.
         */
        final void replace(int offset, int count, String arg) {
            synchronized (document) {
                delete(offset, count);
                insert(offset, arg);
            }
        }

        /**
         * Writability is checked before the split is delegated to the attribute or to the node.
         */
        final Text split(int offset) {
            if (offset < 0) {
                throw new PDOMException(DOMException.INDEX_SIZE_ERR, "");
            }
            synchronized (document) {
                document.checkWritable();
                if (node == null) {
                    return key.splitAt(offset);
                }
                return node.splitText(offset);
            }
        }

        final Node getParent() {
            synchronized (document) {
                return (node == null) ? key : node.getParentNode();
            }
        }

        final Node getPreviousSibling() {
            synchronized (document) {
                return (node == null) ? null : node
                        .getPreviousSibling();
            }
        }

        final Node getNextSibling() {
            synchronized (document) {
                return (node == null) ? null : node.getNextSibling();
            }
        }

        /**
         * Attached text takes its attribute's index and never reports 0: it gives 1 when that
         * index is >= position.
         */
        final int compareToPosition(int position) {
            synchronized (document) {
                if (node == null) {
                    return (key.getNumber() >= position) ? 1 : -1;
                }
                int number = node.getNumber();
                if (number == position) {
                    return 0;
                }
                return (number < position) ? -1 : 1;
            }
        }

        /**
         * Views sharing a TextData are the same text. Attached text is placed at its attribute's
         * index.
         */
        final int compareDocumentOrder(PLazyTextNode otherText) {
            synchronized (document) {
                TextData otherData = otherText.data;
                if (this == otherData) {
                    return 0;
                }
                int pos2 = (otherData.node == null) ? otherData.key
                        .getNumber() : otherData.node.getNumber();
                int pos1 = (node == null) ? key.getNumber()
                        : node.getNumber();
                if (pos1 == pos2) {
                    return 0;
                }
                return (pos1 < pos2) ? -1 : 1;
            }
        }
    }

    /**
     * The reference is given back only when the collector finalizes this view, so a cache entry
     * lives until every view of it is collected.
     */
    protected void finalize() {
        TextData.release(data);
    }

    //
    // CharacterData
    //

    public String getNodeName() {
        return "#text";
    }

    public short getNodeType() {
        return Node.TEXT_NODE;
    }

    public final String getNodeValue() {
        return data.getText();
    }

    public final String getData() {
        return data.getText();
    }

    public final void setData(String data) {
        this.data.setText(data);
    }

    public final int getLength() {
        return getData().length();
    }

    public final String substringData(int offset, int count) {
        return PCharacterData.substringChecked(getData(), offset, count);
    }

    public final void appendData(String arg) {
        this.data.append(arg);
    }

    public final void insertData(int offset, String arg) {
        this.data.insert(offset, arg);
    }

    public final void deleteData(int offset, int count) {
        this.data.delete(offset, count);
    }

    public final void replaceData(int offset, int count, String arg) {
        this.data.replace(offset, count, arg);
    }

    //
    // Text
    //

    public final Text splitText(int offset) {
        return data.split(offset);
    }

    //
    // Node
    //

    public final Node getParentNode() {
        return this.data.getParent();
    }

    public final NodeList getChildNodes() {
        return NodeListImpl.empty;
    }

    public final void setNodeValue(String nodeValue) {
        setData(nodeValue);
    }

    public final Document getOwnerDocument() {
        return this.data.document;
    }

    /**
     * deep is ignored, because text has no children. The copy is a new text node holding the
     * current value.
     */
    public final Node cloneNode(boolean deep) {
        return this.data.document.createTextNode(this.data.getText());
    }

    public final boolean hasChildNodes() {
        return false;
    }

    public final Node getNextSibling() {
        return this.data.getNextSibling();
    }

    public final Node getPreviousSibling() {
        return this.data.getPreviousSibling();
    }

    public final Node getFirstChild() {
        return null;
    }

    public final Node getLastChild() {
        return null;
    }

    public final Node appendChild(Node newChild) {
        PDocument.throwHierarchyError();
        return null;
    }

    public final Node removeChild(Node oldChild) {
        PDocument.throwHierarchyError();
        return null;
    }

    public final Node replaceChild(Node newChild, Node oldChild) {
        PDocument.throwHierarchyError();
        return null;
    }

    public final Node insertBefore(Node newChild, Node refChild) {
        PDocument.throwHierarchyError();
        return null;
    }

    public final NamedNodeMap getAttributes() {
        return null;
    }

    public final void normalize() {
    }

    /**
     * While attached, the question is passed to the attribute; after detach, to the node.
     */
    public final boolean isSupported(String feature, String version) {
        synchronized (this.data.document) {
            Node node = this.data.key;
            if (node == null) {
                node = this.data.node;
            }
            return node.isSupported(feature, version);
        }
    }

    public final boolean hasAttributes() {
        return false;
    }

    public final String getLocalName() {
        return null;
    }

    public final String getPrefix() {
        return null;
    }

    public final void setPrefix(String prefix) {
        throw new DOMException(DOMException.NAMESPACE_ERR, "");
    }

    public final String getNamespaceURI() {
        return null;
    }

    /**
     * Always throws, so instances cannot be used in hash-based collections.
     */
    public final int hashCode() {
        throw new RuntimeException(
                "PAttrText cannot compute a meaningful hashCode");
    }

    /**
     * Two views are equal when they share a TextData. A PText equals this view only if it equals
     * the node this text was detached to.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        synchronized (this.data.document) {
            if (other instanceof PLazyTextNode) {
                PLazyTextNode otherText = (PLazyTextNode) other;
                return (this.data == otherText.data);
            }
            if (other instanceof PText) {
                return other.equals(this.data.node);
            }
            return false;
        }
    }

    // DOM Level 3

    public short compareDocumentPosition(Node other) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "compareDocumentPosition");
    }

    public String getBaseURI() {
        return null;
    }

    public Object getFeature(String feature, String version) {
        return null;
    }

    public String getTextContent() throws DOMException {
        return getData();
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

    public boolean isElementContentWhitespace() {
        return false;
    }

    public String getWholeText() {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "getWholeText");
    }

    public Text replaceWholeText(String content) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "replaceWholeText");
    }
}
