// A small working replacement for the maker's utility library, written from this project's calls.
package com.britelin.util;

import com.britelin.util.lock.LockInfo;
import com.britelin.util.lock.LockObserver;

import java.util.ArrayList;

/**
 * One lock with several kinds of hold. acquire(token) is exclusive and is granted only while no
 * other hold exists, every filtered hold's filter allows the token and every listener allows it.
 * acquireShared() holds against exclusive ones; acquireFiltered(f) likewise, but lets through
 * the exclusive tokens f allows; acquireAll() holds against everything. release() ends an
 * exclusive hold or the acquireAll hold. Holds belong to no thread. Observers are told of each
 * exclusive lock granted.
 */
public class LockManager {

    /** The token of an exclusive hold. */
    public interface Lock extends com.britelin.util.Lock.Event, LockInfo {
    }

    public interface Filter {
        boolean allows(Lock lock);
    }

    Lock exclusive;

    boolean all;

    int shared;

    final ArrayList<Filter> filters = new ArrayList<Filter>();

    final ArrayList<com.britelin.util.Lock.Listener> listeners = new ArrayList<com.britelin.util.Lock.Listener>();

    final ArrayList<LockObserver> observers = new ArrayList<LockObserver>();

    public synchronized void acquire(Lock lock) {
        while (!canAcquire(lock)) {
            pause();
        }
        exclusive = lock;
        for (LockObserver observer : observers) {
            observer.accept(lock);
        }
    }

    /** Whether acquire(lock) would be granted now. */
    public synchronized boolean canAcquire(Lock lock) {
        if (all || exclusive != null || shared > 0) {
            return false;
        }
        for (Filter filter : filters) {
            if (!filter.allows(lock)) {
                return false;
            }
        }
        for (com.britelin.util.Lock.Listener listener : listeners) {
            if (!listener.allows(lock)) {
                return false;
            }
        }
        return true;
    }

    public synchronized void acquireAll() {
        while (all || exclusive != null || shared > 0 || !filters.isEmpty()) {
            pause();
        }
        all = true;
    }

    /** Ends the exclusive or the acquireAll hold. */
    public synchronized void release() {
        exclusive = null;
        all = false;
        notifyAll();
    }

    public synchronized void acquireShared() {
        while (all || exclusive != null) {
            pause();
        }
        shared++;
    }

    public synchronized void releaseShared() {
        shared--;
        notifyAll();
    }

    public synchronized void acquireFiltered(Filter filter) {
        while (all || (exclusive != null && !filter.allows(exclusive))) {
            pause();
        }
        filters.add(filter);
    }

    public synchronized void releaseFiltered(Filter filter) {
        filters.remove(filter);
        notifyAll();
    }

    public synchronized void addListener(com.britelin.util.Lock.Listener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(com.britelin.util.Lock.Listener listener) {
        listeners.remove(listener);
        notifyAll();
    }

    public synchronized void addObserver(LockObserver observer) {
        observers.add(observer);
    }

    public synchronized void removeObserver(LockObserver observer) {
        observers.remove(observer);
    }

    private void pause() {
        try {
            wait();
        } catch (InterruptedException e) {
            throw new IllegalStateException("Interrupted while waiting for a lock", e);
        }
    }
}
