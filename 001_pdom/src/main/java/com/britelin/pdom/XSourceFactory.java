package com.britelin.pdom;

import com.britelin.xpath.XSource;

/**
 * Makes the XSource of a PDOM document (see {@link PNode#xsource}).
 */
final class XSourceFactory {

    private XSourceFactory() {
    }

    /**
     * Each call makes a new XSource for the document.
     */
    static XSource create(PDocument doc) {
        return new XSource(doc);
    }
}
