package com.britelin.pdom;

import com.britelin.util.io.Input;

import java.io.IOException;

/**
 * An element record that also holds prefix and local-name indexes. The prefix index can change in
 * place, while the local name is fixed.
 */
class ElementName extends PElement {
    /**
     * PElementNS.setPrefix changes this. PElementNS reads 0 as "no prefix" and otherwise uses it
     * to index ownerDoc.prefixes.
     */
    int prefixIndex;

    final int localNameIndex;

    ElementName(int number, int prefixIndex, int localNameIndex) {
        super(number);
        this.prefixIndex = prefixIndex;
        this.localNameIndex = localNameIndex;
    }

    ElementName(DataPage page, int number, int prefixIndex,
            int localNameIndex) {
        super(page, number);
        this.prefixIndex = prefixIndex;
        this.localNameIndex = localNameIndex;
    }

    ElementName(DataPage page, int number, int anchor, int flags, int size,
            int prefixIndex, int localNameIndex) {
        super(page, number, anchor, flags, size);
        this.prefixIndex = prefixIndex;
        this.localNameIndex = localNameIndex;
    }

    ElementName(DataPage page, int number, int anchor, int flags,
            int prefixIndex, int localNameIndex) {
        super(page, number, anchor, flags);
        this.prefixIndex = prefixIndex;
        this.localNameIndex = localNameIndex;
    }

    ElementName(DataPage data, Input input, boolean init, int prefixIndex,
            int localNameIndex) throws IOException {
        super(data, input, init);
        this.prefixIndex = prefixIndex;
        this.localNameIndex = localNameIndex;
    }

    int getPrefixIndex() {
        return prefixIndex;
    }

    int getUriIndex() {
        return localNameIndex;
    }
}
