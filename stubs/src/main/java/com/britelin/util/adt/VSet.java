// A small working replacement for the maker's data type library, written from this project's calls.
package com.britelin.util.adt;

/** A sorted set of values. */
public interface VSet {
    int size();

    boolean contains(Object o);

    void insert(Object o);

    /** Visits the values in [lo, hi] in ascending order; a null bound is open. */
    void accept(Object lo, Object hi, Visitor visitor);
}
