// A small working replacement for the maker's diagnostics library, written from this project's calls.
package com.britelin.diagnostics;

import java.util.HashMap;

/**
 * Counts events by category. When the System property "com.britelin.diagnostics" is true, each
 * event is also written to System.err with its category's count.
 */
public final class Diagnostics {

    static final HashMap<Integer, Long> counts = new HashMap<Integer, Long>();

    static final boolean print = Boolean.getBoolean("com.britelin.diagnostics");

    private Diagnostics() {
    }

    public static synchronized void record(int category, int event) {
        long count = counts.getOrDefault(category, 0L) + 1;
        counts.put(category, count);
        if (print) {
            System.err.println("diagnostics: category " + category + " event " + event + " (" + count + ")");
        }
    }
}
