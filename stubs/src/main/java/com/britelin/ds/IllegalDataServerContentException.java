// A small working replacement for the maker's data server library, written from this project's calls.
package com.britelin.ds;

/** The file or its records do not hold what the reader expects. */
public class IllegalDataServerContentException extends DataServerException {
    public IllegalDataServerContentException(String message) {
        super(message);
    }
}
