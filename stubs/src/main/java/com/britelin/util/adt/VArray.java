// A small working replacement for the maker's data type library, written from this project's calls.
package com.britelin.util.adt;

/** A growable array of values. */
public interface VArray {
    int size();

    Object get(int index);

    void append(Object o);

    /** Grows or shrinks the array to n elements. */
    void setSize(int n);
}
