// A small working replacement for the maker's lock library, written from this project's calls.
package com.britelin.util.lock;

/**
 * Is told of each lock granted; the answer says whether the observer took notice of it.
 */
public interface LockObserver {

    boolean accept(LockInfo lock);
}
