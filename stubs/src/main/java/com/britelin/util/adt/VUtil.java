// A small working replacement for the maker's data type library, written from this project's calls.
package com.britelin.util.adt;

public class VUtil {
    /** Inserts every value of source into target. */
    public static void insertAll(final VSet target, VSet source) {
        source.accept(null, null, new Visitor() {
            public boolean visit(Object o) {
                target.insert(o);
                return false;
            }
        });
    }
}
