package com.britelin.pdom;

final class PFormat {
    /**
     * The format identifier for persisted documents.
     */
    static final int FORMAT_VERSION = 0x03005009;
}
