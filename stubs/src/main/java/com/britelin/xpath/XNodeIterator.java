// A small working replacement for the maker's XPath library, written from this project's calls.
package com.britelin.xpath;

/**
 * Hands out nodes one by one; next() gives null at the end. release() frees what the iterator
 * holds and may be called more than once.
 */
public abstract class XNodeIterator {

    public static final XNodeIterator EMPTY = new XNodeIterator() {
        public XNode next() {
            return null;
        }
    };

    /** An iterator that gives the one node once. */
    public static XNodeIterator forNode(final XNode node) {
        return new XNodeIterator() {
            XNode pending = node;

            public XNode next() {
                XNode result = pending;
                pending = null;
                return result;
            }
        };
    }

    public abstract XNode next();

    public void release() {
        // Nothing held
    }
}
