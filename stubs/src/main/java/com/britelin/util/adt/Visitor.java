// A small working replacement for the maker's data type library, written from this project's calls.
package com.britelin.util.adt;

/** Called for each item of a walk; returning true stops the walk. */
public interface Visitor {
    boolean visit(Object o);
}
