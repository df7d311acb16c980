// A small working replacement for the maker's io library, written from this project's calls.
package com.britelin.util.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends ProgressInputStream {
    public CountingInputStream(File file, int bufSize) throws IOException {
        super(new BufferedInputStream(new FileInputStream(file), bufSize));
    }

    public CountingInputStream(InputStream in) {
        super(in);
    }
}
