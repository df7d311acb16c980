// A small working replacement for the maker's data type library, written from this project's calls.
package com.britelin.util.adt;

import java.util.Arrays;

public class IntArray implements VArray {
    private int[] data;
    private int size;

    public IntArray() {
        this(8);
    }

    public IntArray(int capacity) {
        data = new int[Math.max(capacity, 1)];
    }

    public int size() {
        return size;
    }

    public int getInt(int index) {
        if (index >= size)
            throw new ArrayIndexOutOfBoundsException(index);
        return data[index];
    }

    public Object get(int index) {
        return Integer.valueOf(getInt(index));
    }

    public void append(int v) {
        setSize(size + 1);
        data[size - 1] = v;
    }

    public void append(Object o) {
        append(((Number) o).intValue());
    }

    public void setSize(int n) {
        if (n > data.length)
            data = Arrays.copyOf(data, Math.max(n, data.length * 2));
        if (n > size)
            Arrays.fill(data, size, n, 0);
        size = n;
    }

    /** Removes and returns the last element. */
    public int pop() {
        return data[--size];
    }

    /** Sorted insert of a value not yet there: a negative number if inserted, else the index where it already is. */
    public int binsert(int v) {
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
