package com.britelin.pdom;

/**
 * An element with a namespace URI. The prefix is kept in the ElementName record, not in this
 * object.
 */
class PElementNS extends PElementNode {
    final String namespaceURI;

    PElementNS(PDocument ownerDoc, int index, PElement record,
            String localName, String namespaceURI) {
        super(ownerDoc, index, record, localName);
        this.namespaceURI = namespaceURI;
    }

    public String xNamespaceURI() {
        return namespaceURI;
    }

    /**
     * With no namespace there is never a prefix.
     */
    public String xPrefix() {
        if (namespaceURI == null) {
            return null;
        }
        return ownerDoc.prefixes[((ElementName) findRecord()).prefixIndex];
    }

    boolean isElement() {
        return true;
    }

    boolean isNamespaced() {
        return true;
    }

    final ElementName getElementRecord() {
        return (ElementName) findRecord();
    }

    /**
     * Matches a qualified name. Names are compared with ==, so the argument must be the same
     * String instance the document stores. Example: prefix "a" and tag "b" match "a:b", since the
     * colon sits at index 1 and 1+1+1 == 3.
     */
    boolean matchesName(String qname) {
        ElementName record = getElementRecord();
        int prefixIndex = record.prefixIndex;
        if (prefixIndex == 0) {
            return this.tagName == qname;
        }

        if (!qname.endsWith(this.tagName)) {
            return false;
        }

        String prefix = ownerDoc.prefixes[prefixIndex];
        if (!qname.startsWith(prefix)) {
            return false;
        }

        int index = prefix.length();
        return (((index + 1 + this.tagName.length()) == qname.length())
                && (qname.charAt(index) == ':'));
    }

    /**
     * Both parts are compared by reference, not with equals.
     */
    final boolean matchesExpandedName(String namespaceURI, String localName) {
        return (this.tagName == localName) && (namespaceURI == this.namespaceURI);
    }

    public boolean xIsElementWithExpandedName(String namespaceURI,
            String localName) {
        return (localName == this.tagName) && (namespaceURI == this.namespaceURI);
    }

    boolean matchesLocalName(String localName) {
        return (this.tagName == localName);
    }

    public boolean xHasNamespaceURI(String namespaceURI) {
        return (namespaceURI == getNamespaceURI());
    }

    boolean matchesNamespace(String namespaceURI) {
        return (namespaceURI == getNamespaceURI());
    }

    // Node
    public final String getNodeName() {
        // Prefix "p" with tag "x" gives "p:x". Prefix index 0 gives the tag alone.
        if (namespaceURI == null) {
            return this.tagName;
        }
        ElementName record = getElementRecord();
        int prefixIndex = record.prefixIndex;
        if (prefixIndex == 0) {
            return this.tagName;
        }
        String prefix = ownerDoc.prefixes[prefixIndex];
        return new StringBuffer().append(prefix).append(':').append(tagName)
                .toString();
    }

    // Element
    public String getTagName() {
        return getNodeName();
    }

    public final String getNamespaceURI() {
        return namespaceURI;
    }

    public String getLocalName() {
        return tagName;
    }

    /**
     * The "xml" prefix is allowed only with the XML namespace, and a node with no namespace cannot
     * take a prefix. A null prefix skips both checks.
     */
    public void setPrefix(String prefix) {
        synchronized (ownerDoc) {
            ownerDoc.checkWritable();
            String namespaceURI = this.getNamespaceURI();
            if (prefix != null) {
                if ("xml".equals(prefix)
                        && !"http://www.w3.org/XML/1998/namespace".equals(namespaceURI)) {
                    PDocument.throwNamespaceError();
                }

                if (namespaceURI == null) {
                    // No namespace cannot have a prefix
                    PDocument.throwNamespaceError();
                }
            }
            int prefixIndex = ownerDoc.lookupPrefix(prefix, true);
            // The record is edited between retainPageFor and releaseDirtyPage, so the new prefix
            // index goes back with the dirty page.
            DataPage page = ownerDoc.retainPageFor(this);
            ElementName record = getElementRecord();
            record.prefixIndex = prefixIndex;
            ownerDoc.releaseDirtyPage(page);
        }
    }

    public String getPrefix() {
        if (namespaceURI == null) {
            return null;
        }
        ElementName record = getElementRecord();
        return this.ownerDoc.prefixes[record.prefixIndex];
    }
}
