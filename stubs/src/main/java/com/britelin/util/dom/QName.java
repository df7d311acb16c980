// A small working replacement for the maker's DOM utility library, written from this project's calls.
package com.britelin.util.dom;

/**
 * A qualified name split at its colon. Both parts are interned, so they may be compared with ==.
 */
public final class QName {

    /** null when the name has no prefix */
    public final String prefix;

    public final String localName;

    private QName(String prefix, String localName) {
        this.prefix = prefix;
        this.localName = localName;
    }

    public static QName get(String qualifiedName) {
        int colon = qualifiedName.indexOf(':');
        if (colon < 0) {
            return new QName(null, qualifiedName.intern());
        }
        return new QName(qualifiedName.substring(0, colon).intern(),
                qualifiedName.substring(colon + 1).intern());
    }
}
