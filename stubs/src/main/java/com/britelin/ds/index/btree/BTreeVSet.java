// A small working replacement for the maker's B-tree library, written from this project's calls.
package com.britelin.ds.index.btree;

import com.britelin.ds.DataServerException;
import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.VSet;
import com.britelin.util.adt.VType;
import com.britelin.util.adt.Visitor;
import com.britelin.util.io.Input;

import java.io.IOException;

/** A sorted set. */
public class BTreeVSet extends BTreeBase implements VSet {
    public BTreeVSet(SegmentArray sa, VType keyType, short keysPerPage, boolean flag) throws DataServerException {
        super(SET, sa, keyType, keysPerPage, null, (short) 0, flag);
    }

    public BTreeVSet(SegmentArray sa, Input in) throws IOException, DataServerException {
        super(SET, sa, in);
    }

    public synchronized void insert(Object o) {
        if (map.put(keyType.normalize(o), Boolean.TRUE) == null)
            dirty = true;
    }

    public synchronized void remove(Object o) {
        if (map.remove(keyType.normalize(o)) != null)
            dirty = true;
    }

    public synchronized void removeAll() {
        map.clear();
        dirty = true;
    }

    public void accept(Object lo, Object hi, Visitor visitor) {
        acceptKeys(lo, hi, visitor);
    }

    public synchronized void markDirty() {
        dirty = true;
    }

    /** Subclasses close the data server of a temporary set here. */
    protected void finalize() {
    }
}
