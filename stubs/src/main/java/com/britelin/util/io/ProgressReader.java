// A small working replacement for the maker's io library, written from this project's calls.
package com.britelin.util.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/** A reader that counts the chars read through it; another thread may poll the count. */
public abstract class ProgressReader extends FilterReader {
    private volatile long processed;

    protected ProgressReader(Reader in) {
        super(in);
    }

    public long getProcessed() {
        return processed;
    }

    public int read() throws IOException {
        int c = super.read();
        if (c >= 0)
            processed++;
        return c;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        int n = super.read(cbuf, off, len);
        if (n > 0)
            processed += n;
        return n;
    }
}
