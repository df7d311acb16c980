// A small working replacement for the maker's B-tree library, written from this project's calls.
package com.britelin.ds.index.btree;

import com.britelin.ds.DataServerException;
import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.KeyValueVisitor;
import com.britelin.util.adt.VArray;
import com.britelin.util.adt.VIndex;
import com.britelin.util.adt.VSet;
import com.britelin.util.adt.VType;
import com.britelin.util.adt.Visitor;
import com.britelin.util.io.Input;

import java.io.IOException;
import java.util.TreeSet;

/** A sorted index with a sorted set of values per key; a key without values is dropped. */
public class BTreeMVIndex extends BTreeBase implements VIndex {
    public BTreeMVIndex(SegmentArray sa, VType keyType, short keysPerPage, VType valueType, short valuesPerPage, boolean flag)
            throws DataServerException {
        super(MULTI_INDEX, sa, keyType, keysPerPage, valueType, valuesPerPage, flag);
    }

    public BTreeMVIndex(SegmentArray sa, Input in) throws IOException, DataServerException {
        super(MULTI_INDEX, sa, in);
    }

    /** Adds a value, or every value of a VArray, to the values of key. */
    @SuppressWarnings("unchecked")
    public synchronized void put(Object key, Object value) {
        Object k = keyType.normalize(key);
        TreeSet<Object> values = (TreeSet<Object>) map.get(k);
        if (values == null)
            map.put(k, values = newValueSet());
        if (value instanceof VArray) {
            VArray a = (VArray) value;
            for (int i = 0; i < a.size(); i++)
                values.add(valueType.normalize(a.get(i)));
        } else {
            values.add(valueType.normalize(value));
        }
        dirty = true;
    }

    public synchronized void remove(Object key, Object value) {
        Object k = keyType.normalize(key);
        TreeSet<?> values = (TreeSet<?>) map.get(k);
        if (values != null && values.remove(valueType.normalize(value))) {
            if (values.isEmpty())
                map.remove(k);
            dirty = true;
        }
    }

    /** Adds at once, copying the values, so the caller may reuse a VArray it passed: always true. */
    public boolean putCached(Object key, Object value) {
        put(key, value);
        return true;
    }

    /** Removes the values of key that lie in [lo, hi]. */
    @SuppressWarnings("unchecked")
    public synchronized void removeCached(Object key, Object lo, Object hi) {
        Object k = keyType.normalize(key);
        TreeSet<Object> values = (TreeSet<Object>) map.get(k);
        if (values == null)
            return;
        values.subSet(valueType.normalize(lo), true, valueType.normalize(hi), true).clear();
        if (values.isEmpty())
            map.remove(k);
        dirty = true;
    }

    /** putCached and removeCached act at once, so nothing waits here. */
    public void flushCachedInserts() {
    }

    public void flushCachedRemoves() {
    }

    /** Drops the unsaved state before the tree is thrown away. */
    public synchronized void clearDirtyPages() {
        dirty = false;
    }

    public synchronized int getValueSetSize(Object key) {
        TreeSet<?> values = (TreeSet<?>) map.get(keyType.normalize(key));
        return values == null ? 0 : values.size();
    }

    /** The values of key, or null if key has none. */
    public VSet get(Object key) {
        return getVSet(key);
    }

    /** A read-only view of the values of key, or null if key has none. */
    public synchronized VSet getVSet(Object key) {
        final TreeSet<?> values = (TreeSet<?>) map.get(keyType.normalize(key));
        if (values == null)
            return null;
        return new VSet() {
            public int size() {
                synchronized (BTreeMVIndex.this) {
                    return values.size();
                }
            }

            public boolean contains(Object o) {
                synchronized (BTreeMVIndex.this) {
                    return values.contains(valueType.normalize(o));
                }
            }

            public void insert(Object o) {
                throw new UnsupportedOperationException();
            }

            public void accept(Object lo, Object hi, Visitor visitor) {
                Object[] snapshot;
                synchronized (BTreeMVIndex.this) {
                    snapshot = values.toArray();
                }
                Object first = lo == null ? null : valueType.normalize(lo);
                Object last = hi == null ? null : valueType.normalize(hi);
                for (Object v : snapshot)
                    if ((first == null || valueType.compare(v, first) >= 0) && (last == null || valueType.compare(v, last) <= 0)
                            && visitor.visit(v))
                        return;
            }
        };
    }

    public void acceptValues(Object lo, Object hi, final Visitor visitor) {
        walk(lo, hi, e -> {
            for (Object v : snapshot(e.getValue()))
                if (visitor.visit(v))
                    return true;
            return false;
        });
    }

    /** Visits each (key, value) pair in order, passing the same key object for all values of a key. */
    public void acceptKeyValueVisitor(Object lo, Object hi, final KeyValueVisitor visitor) {
        walk(lo, hi, e -> {
            for (Object v : snapshot(e.getValue()))
                if (visitor.visit(e.getKey(), v))
                    return true;
            return false;
        });
    }

    private synchronized Object[] snapshot(Object values) {
        return ((TreeSet<?>) values).toArray();
    }
}
