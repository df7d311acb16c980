// A small working replacement for the maker's data server library, written from this project's calls.
package com.britelin.ds;

/** A use that is not allowed: a change to a read-only data server, or any use after close. */
public class IllegalDataServerAccessException extends RuntimeException {
    public IllegalDataServerAccessException(String message) {
        super(message);
    }
}
