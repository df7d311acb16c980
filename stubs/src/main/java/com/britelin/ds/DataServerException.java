// A small working replacement for the maker's data server library, written from this project's calls.
package com.britelin.ds;

public class DataServerException extends Exception {
    public DataServerException(String message) {
        super(message);
    }

    public DataServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
