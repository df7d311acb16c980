// A small working replacement for the maker's data type library, written from this project's calls.
package com.britelin.util.adt;

import java.util.Arrays;

public class LongArray implements VArray {
    private long[] data;
    private int size;

    public LongArray(int capacity) {
        data = new long[Math.max(capacity, 1)];
    }

    /** Adopts data, of which the first size elements are used. */
    public LongArray(long[] data, int size) {
        this.data = data;
        this.size = size;
    }

    public int size() {
        return size;
    }

    public long getLong(int index) {
        if (index >= size)
            throw new ArrayIndexOutOfBoundsException(index);
        return data[index];
    }

    public Object get(int index) {
        return Long.valueOf(getLong(index));
    }

    public long first() {
        return getLong(0);
    }

    public void set(int index, long v) {
        if (index >= size)
            throw new ArrayIndexOutOfBoundsException(index);
        data[index] = v;
    }

    /** The backing array; its first size() elements are the values. */
    public long[] array() {
        return data;
    }

    public void append(long v) {
        setSize(size + 1);
        data[size - 1] = v;
    }

    public void append(Object o) {
        append(((Number) o).longValue());
    }

    public void setSize(int n) {
        if (n > data.length)
            data = Arrays.copyOf(data, Math.max(n, data.length * 2));
        if (n > size)
            Arrays.fill(data, size, n, 0L);
        size = n;
    }

    /** Inserts n elements of src, from index from on, at index at. */
    public void insertAt(int at, LongArray src, int from, int n) {
        setSize(size + n);
        System.arraycopy(data, at, data, at + n, size - n - at);
        System.arraycopy(src.data, from, data, at, n);
    }

    /** Sorted insert of a value not yet there: a negative number if inserted, else the index where it already is. */
    public int binsert(long v) {
        int i = Arrays.binarySearch(data, 0, size, v);
        if (i >= 0)
            return i;
        int at = -(i + 1);
        setSize(size + 1);
        System.arraycopy(data, at, data, at + 1, size - 1 - at);
        data[at] = v;
        return i;
    }
}
