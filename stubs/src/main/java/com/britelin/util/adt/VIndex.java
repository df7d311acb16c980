// A small working replacement for the maker's data type library, written from this project's calls.
package com.britelin.util.adt;

/** A sorted map from keys to values. */
public interface VIndex {
    Object get(Object key);

    void put(Object key, Object value);

    boolean contains(Object key);

    /** The number of keys. */
    int size();

    /** Visits the keys in [lo, hi] in ascending order; a null bound is open. */
    void acceptKeys(Object lo, Object hi, Visitor visitor);

    /** Visits the values of the keys in [lo, hi], in key order. */
    void acceptValues(Object lo, Object hi, Visitor visitor);
}
