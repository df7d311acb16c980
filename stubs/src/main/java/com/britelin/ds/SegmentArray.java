// A small working replacement for the maker's data server library, written from this project's calls.
package com.britelin.ds;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

/** A named array of byte records, numbered densely from 0. */
public interface SegmentArray {
    /** Appends an empty record and returns its number. */
    int allocate() throws DataServerException;

    /** Reads a snapshot of the record; a record never written reads as empty. */
    Input read(int index) throws DataServerException;

    /** Replaces the record with a copy of the output's bytes. */
    void write(int index, Output out) throws DataServerException;

    int getSegmentCount();

    DataServer getDataServer();
}
