// A small working replacement for the maker's io library, written from this project's calls.
package com.britelin.util.io;

import java.io.Reader;

public class CountingReader extends ProgressReader {
    public CountingReader(Reader in) {
        super(in);
    }
}
