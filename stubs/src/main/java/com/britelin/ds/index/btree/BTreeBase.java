// A small working replacement for the maker's B-tree library, written from this project's calls.
package com.britelin.ds.index.btree;

import com.britelin.ds.DataServerException;
import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.VType;
import com.britelin.util.adt.Visitor;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * The sorted map behind the trees. It lives in memory; saveChanges writes it whole into record 0
 * of its segment array, and writeTo writes the header from which the restoring constructor reads
 * the types back before it loads record 0. Walks step from key to key, so visitors may read and
 * change the tree they walk.
 */
abstract class BTreeBase {
    static final int INDEX = 1, MULTI_INDEX = 2, SET = 3;

    final int kind;
    final SegmentArray sa;
    final VType keyType;
    final VType valueType;
    final short keysPerPage;
    final short valuesPerPage;
    final boolean flag;
    final TreeMap<Object, Object> map;
    boolean dirty = true;

    BTreeBase(int kind, SegmentArray sa, VType keyType, short keysPerPage, VType valueType, short valuesPerPage, boolean flag) {
        this.kind = kind;
        this.sa = sa;
        this.keyType = keyType;
        this.keysPerPage = keysPerPage;
        this.valueType = valueType;
        this.valuesPerPage = valuesPerPage;
        this.flag = flag;
        map = new TreeMap<>(keyType::compare);
    }

    /** Restores a tree from the header that writeTo wrote and the data in record 0. */
    BTreeBase(int kind, SegmentArray sa, Input in) throws IOException, DataServerException {
        this.kind = kind;
        this.sa = sa;
        if (in.read() != kind)
            throw new IOException("Not the header of this kind of tree");
        keyType = VType.readDescriptor(in);
        valueType = kind == SET ? null : VType.readDescriptor(in);
        keysPerPage = in.readShort();
        valuesPerPage = in.readShort();
        flag = in.readBoolean();
        map = new TreeMap<>(keyType::compare);
        if (sa.getSegmentCount() > 0) {
            Input data = sa.read(0);
            for (int n = data.readUInt(); n > 0; n--) {
                Object key = keyType.read(data);
                if (kind == INDEX) {
                    map.put(key, valueType.read(data));
                } else if (kind == MULTI_INDEX) {
                    TreeSet<Object> values = newValueSet();
                    for (int m = data.readUInt(); m > 0; m--)
                        values.add(valueType.read(data));
                    map.put(key, values);
                } else {
                    map.put(key, Boolean.TRUE);
                }
            }
        }
        dirty = false;
    }

    TreeSet<Object> newValueSet() {
        return new TreeSet<>(valueType::compare);
    }

    public synchronized void writeTo(Output out) throws IOException {
        out.write(kind);
        keyType.writeDescriptor(out);
        if (kind != SET)
            valueType.writeDescriptor(out);
        out.writeShort(keysPerPage);
        out.writeShort(valuesPerPage);
        out.writeBoolean(flag);
    }

    public synchronized void saveChanges() throws DataServerException {
        if (!dirty)
            return;
        try {
            Output out = new Output();
            out.writeUInt(map.size());
            for (Map.Entry<Object, Object> e : map.entrySet()) {
                keyType.write(out, e.getKey());
                if (kind == INDEX) {
                    valueType.write(out, e.getValue());
                } else if (kind == MULTI_INDEX) {
                    TreeSet<?> values = (TreeSet<?>) e.getValue();
                    out.writeUInt(values.size());
                    for (Object v : values)
                        valueType.write(out, v);
                }
            }
            if (sa.getSegmentCount() == 0)
                sa.allocate();
            sa.write(0, out);
        } catch (IOException e) {
            throw new DataServerException("Cannot save the tree", e);
        }
        dirty = false;
    }

    public synchronized boolean isDirty() {
        return dirty;
    }

    public VType getKeyType() {
        return keyType;
    }

    public SegmentArray getSegmentArray() {
        return sa;
    }

    /** The number of keys. */
    public synchronized int size() {
        return map.size();
    }

    public synchronized boolean contains(Object key) {
        return map.containsKey(keyType.normalize(key));
    }

    public void acceptKeys(Object lo, Object hi, final Visitor visitor) {
        walk(lo, hi, e -> visitor.visit(e.getKey()));
    }

    public void traverse(SimilaritySearchTraversal traversal) {
        acceptKeys(null, null, traversal);
    }

    /** Calls step for each entry whose key lies in [lo, hi] (a null bound is open), in key order, until it returns true. */
    void walk(Object lo, Object hi, Predicate<Map.Entry<Object, Object>> step) {
        Object last = hi == null ? null : keyType.normalize(hi);
        for (Map.Entry<Object, Object> e = first(lo); e != null; e = next(e.getKey())) {
            if (last != null && keyType.compare(e.getKey(), last) > 0)
                return;
            if (step.test(e))
                return;
        }
    }

    private synchronized Map.Entry<Object, Object> first(Object lo) {
        return lo == null ? map.firstEntry() : map.ceilingEntry(keyType.normalize(lo));
    }

    private synchronized Map.Entry<Object, Object> next(Object key) {
        return map.higherEntry(key);
    }
}
