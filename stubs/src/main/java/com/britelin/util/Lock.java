// A small working replacement for the maker's utility library, written from this project's calls.
package com.britelin.util;

/**
 * The types through which a lock asks its listeners.
 */
public interface Lock {

    /** Asked before a lock is granted; a lock is granted only while every listener allows it. */
    interface Listener {
        boolean allows(Event event);
    }

    /** The request a listener is asked about. */
    interface Event {
    }
}
