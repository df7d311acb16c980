// A small working replacement for the maker's utility library, written from this project's calls.
package com.britelin.util;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Objects kept by key through soft references, so an object no one else uses may be collected.
 * A key whose object was collected but not yet removed (its owner's cleanup still to run) is
 * busy. Callers may synchronize on the cache and wait on it.
 */
public class ObjectCache {

    final HashMap<Object, SoftReference<Object>> entries = new HashMap<Object, SoftReference<Object>>();

    public synchronized Object get(Object key) {
        SoftReference<Object> entry = entries.get(key);
        return entry == null ? null : entry.get();
    }

    public synchronized void put(Object key, Object value) {
        entries.put(key, new SoftReference<Object>(value));
    }

    public synchronized Object remove(Object key) {
        SoftReference<Object> entry = entries.remove(key);
        return entry == null ? null : entry.get();
    }

    public synchronized boolean isBusy(Object key) {
        SoftReference<Object> entry = entries.get(key);
        return entry != null && entry.get() == null;
    }
}
