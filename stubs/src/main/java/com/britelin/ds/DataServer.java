// A small working replacement for the maker's data server library, written from this project's calls.
package com.britelin.ds;

/** Named record arrays kept in one file; changes last from commit, and rollback drops them. */
public interface DataServer {
    /** The named array, or null if there is none. */
    SegmentArray get(String name) throws DataServerException;

    /** Creates a new, empty named array. */
    SegmentArray allocate(String name) throws DataServerException;

    String getURI();

    boolean isReadonly();

    /** 0 = nothing changed since the last commit, 1 = changed, 2 = prepared but not committed. */
    int getState();

    void commit() throws DataServerException;

    /** Phase one of a two-phase commit: after a crash, a reopen reports the prepared state. */
    void prepareToCommit() throws DataServerException;

    void rollback() throws DataServerException;

    /** Closes without committing. */
    void close() throws DataServerException;

    /** Closes and removes the file. */
    void delete() throws DataServerException;

    void defragment(boolean wait);

    void waitUntilDefragmentationFinished();
}
