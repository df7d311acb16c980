package com.britelin.pdom;

import com.britelin.util.io.Input;

import java.io.IOException;

/**
 * An element record that also holds prefix and namespace URI indexes. The prefix index can change
 * in place, while the namespace URI is fixed.
 */
class ElementName extends PElement {
    /**
     * PElementNS.setPrefix changes this. PElementNS reads 0 as "no prefix" and otherwise uses it
     * to index ownerDoc.prefixes.
     */
    int prefixIndex;

    final int uriIndex;

    ElementName(int nameId, int prefixIndex, int uriIndex) {
        super(nameId);
        this.prefixIndex = prefixIndex;
        this.uriIndex = uriIndex;
    }

    ElementName(DataPage page, int nameId, int prefixIndex,
            int uriIndex) {
        super(page, nameId);
        this.prefixIndex = prefixIndex;
        this.uriIndex = uriIndex;
    }

    ElementName(DataPage page, int index, int order, int number, int nameId,
            int prefixIndex, int uriIndex) {
        super(page, index, order, number, nameId);
        this.prefixIndex = prefixIndex;
        this.uriIndex = uriIndex;
    }

    ElementName(DataPage page, int index, int order, int nameId,
            int prefixIndex, int uriIndex) {
        super(page, index, order, nameId);
        this.prefixIndex = prefixIndex;
        this.uriIndex = uriIndex;
    }

    ElementName(DataPage page, Input input, boolean withNumber, int prefixIndex,
            int uriIndex) throws IOException {
        super(page, input, withNumber);
        this.prefixIndex = prefixIndex;
        this.uriIndex = uriIndex;
    }

    int getPrefixIndex() {
        return prefixIndex;
    }

    int getUriIndex() {
        return uriIndex;
    }
}
