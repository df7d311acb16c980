// A small working replacement for the maker's B-tree library, written from this project's calls.
package com.britelin.ds.index.btree;

/** The page cache shared by all trees. The trees here are kept whole in memory, so there is nothing to size or empty. */
public class BTreeCache {
    public static void setSize(int pages) {
    }

    public static void clear() {
    }
}
