// A small working replacement for the maker's JAXP library, written from this project's calls.
package com.britelin.jaxp;

/**
 * A namespace URI (null for none) and a local name; equal pairs are equal names.
 */
public final class ExpandedName {

    final String namespaceURI;

    final String localName;

    private ExpandedName(String namespaceURI, String localName) {
        this.namespaceURI = namespaceURI;
        this.localName = localName;
    }

    /** An empty namespace URI is taken as none. */
    public static ExpandedName get(String namespaceURI, String localName) {
        return new ExpandedName(namespaceURI == null || namespaceURI.length() == 0 ? null : namespaceURI, localName);
    }

    public boolean equals(Object other) {
        if (!(other instanceof ExpandedName)) {
            return false;
        }
        ExpandedName name = (ExpandedName) other;
        return localName.equals(name.localName)
                && (namespaceURI == null ? name.namespaceURI == null : namespaceURI.equals(name.namespaceURI));
    }

    public int hashCode() {
        return localName.hashCode() ^ (namespaceURI == null ? 0 : namespaceURI.hashCode());
    }
}
