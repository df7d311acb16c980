// A small working replacement for the maker's XPath library, written from this project's calls.
package com.britelin.xpath;

import java.util.Objects;

/**
 * A node as the XPath side sees it. The tree members every node implements are abstract; the
 * name and type tests default to answers derived from getNodeType(), for the nodes that have no
 * name or children of their own.
 */
public abstract class XNode {

    public abstract short getNodeType();

    public abstract String getNodeValue();

    public abstract XNode xparent();

    public abstract XNodeIterator xchildren();

    /** Collects the string value of the text nodes it visits; toString() gives the text. */
    public static XNodeVisitor getXStringVisitor() {
        return new XStringVisitor();
    }

    public boolean xIsElement() {
        return getNodeType() == 1;
    }

    public boolean xIsAttribute() {
        return getNodeType() == 2;
    }

    public boolean xIsText() {
        return getNodeType() == 3 || getNodeType() == 4;
    }

    /** The XPath string value: the node's own value for a node without children. */
    public String xstring() {
        String value = getNodeValue();
        return value == null ? "" : value;
    }

    /** The name mask of the node's children; 0 for a node that keeps none. */
    public long xsignature() {
        return 0;
    }

    public boolean acceptDescendantVisitor(long nameMask, XNodeVisitor visitor, boolean reverse) {
        return false;
    }

    public XNodeIterator xattributes() {
        return XNodeIterator.EMPTY;
    }

    public String xLocalName() {
        return null;
    }

    public String xNamespaceURI() {
        return null;
    }

    public boolean xHasLocalName(String localName) {
        return Objects.equals(xLocalName(), localName);
    }

    public boolean xHasNamespaceURI(String namespaceURI) {
        return Objects.equals(xNamespaceURI(), namespaceURI);
    }

    public boolean xIsElementWithExpandedName(String namespaceURI, String localName) {
        return xIsElement() && xHasNamespaceURI(namespaceURI) && xHasLocalName(localName);
    }

    public boolean xIsAttributeWithExpandedName(String namespaceURI, String localName) {
        return xIsAttribute() && xHasNamespaceURI(namespaceURI) && xHasLocalName(localName);
    }
}
