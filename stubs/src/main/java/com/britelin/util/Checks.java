// A small working replacement for the maker's utility library, written from this project's calls.
package com.britelin.util;

/**
 * Consistency checks: fail() reports a broken condition by throwing.
 */
public final class Checks {

    private Checks() {
    }

    /** Nothing to set up: fail() needs no state. */
    public static void init() {
    }

    public static void fail() {
        throw new IllegalStateException("Consistency check failed");
    }
}
