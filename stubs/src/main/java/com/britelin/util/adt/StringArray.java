// A small working replacement for the maker's data type library, written from this project's calls.
package com.britelin.util.adt;

import java.util.Arrays;

/** An array of strings; it also keeps other keys unchanged, for types that have no array of their own. */
public class StringArray implements VArray {
    private Object[] data;
    private int size;

    public StringArray(int capacity) {
        data = new Object[Math.max(capacity, 1)];
    }

    public int size() {
        return size;
    }

    public Object get(int index) {
        if (index >= size)
            throw new ArrayIndexOutOfBoundsException(index);
        return data[index];
    }

    public String getString(int index) {
        return (String) get(index);
    }

    public void append(Object o) {
        setSize(size + 1);
        data[size - 1] = o;
    }

    public void setSize(int n) {
        if (n > data.length)
            data = Arrays.copyOf(data, Math.max(n, data.length * 2));
        if (n < size)
            Arrays.fill(data, n, size, null);
        size = n;
    }

    /** Sorted insert of a value not yet there: a negative number if inserted, else the index where it already is. */
    public int binsert(Object o) {
        int i = Arrays.binarySearch(data, 0, size, o);
        if (i >= 0)
            return i;
        int at = -(i + 1);
        setSize(size + 1);
        System.arraycopy(data, at, data, at + 1, size - 1 - at);
        data[at] = o;
        return i;
    }
}
