// A small working replacement for the maker's DOM utility library, written from this project's calls.
package com.britelin.util.dom;

/**
 * Name signatures: one bit per name, element names on bits 0-47, attribute names on bits 48-63.
 * Masks of these bits are stored in files, so a name gives the same bit in every run: the bit is
 * taken from String.hashCode, which the Java language specification fixes. Only the local part
 * of a qualified name counts, so "p:item" and "item" share a bit whichever form a caller has.
 */
public final class Signature {

    private Signature() {
    }

    public static long forElementName(String name) {
        return 1L << (hash(name) % 48);
    }

    public static long forAttributeName(String name) {
        return 1L << (48 + hash(name) % 16);
    }

    static int hash(String name) {
        return name.substring(name.indexOf(':') + 1).hashCode() & 0x7fffffff;
    }
}
