// A small working replacement for the maker's data type library, written from this project's calls.
package com.britelin.util.adt;

/** Called for each (key, value) pair of a walk; returning true stops the walk. */
public interface KeyValueVisitor {
    boolean visit(Object key, Object value);
}
