// A small working replacement for the maker's B-tree library, written from this project's calls.
package com.britelin.ds.index.btree;

import com.britelin.ds.DataServerException;
import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.VIndex;
import com.britelin.util.adt.VType;
import com.britelin.util.adt.Visitor;
import com.britelin.util.io.Input;

import java.io.IOException;

/** A sorted index with one value per key. */
public class BTreeVIndex extends BTreeBase implements VIndex {
    public BTreeVIndex(SegmentArray sa, VType keyType, short keysPerPage, VType valueType, boolean flag) throws DataServerException {
        super(INDEX, sa, keyType, keysPerPage, valueType, (short) 0, flag);
    }

    public BTreeVIndex(SegmentArray sa, Input in) throws IOException, DataServerException {
        super(INDEX, sa, in);
    }

    /** The value of key, or null; a null key (one that is no key of this type) has none. */
    public synchronized Object get(Object key) {
        return key == null ? null : map.get(keyType.normalize(key));
    }

    /** Sets the value of key, replacing any value it had. */
    public synchronized void put(Object key, Object value) {
        map.put(keyType.normalize(key), valueType.normalize(value));
        dirty = true;
    }

    public synchronized void remove(Object key) {
        if (map.remove(keyType.normalize(key)) != null)
            dirty = true;
    }

    public void acceptValues(Object lo, Object hi, final Visitor visitor) {
        walk(lo, hi, e -> visitor.visit(e.getValue()));
    }
}
