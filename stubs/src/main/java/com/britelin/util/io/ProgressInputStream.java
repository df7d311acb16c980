// A small working replacement for the maker's io library, written from this project's calls.
package com.britelin.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** An input stream that counts the bytes read through it; another thread may poll the count. */
public abstract class ProgressInputStream extends FilterInputStream {
    private volatile long processed;

    protected ProgressInputStream(InputStream in) {
        super(in);
    }

    public long getProcessed() {
        return processed;
    }

    public int read() throws IOException {
        int b = super.read();
        if (b >= 0)
            processed++;
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0)
            processed += n;
        return n;
    }
}
