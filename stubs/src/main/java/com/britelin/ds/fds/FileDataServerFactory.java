// A small working replacement for the maker's data server library, written from this project's calls.
package com.britelin.ds.fds;

import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerException;

import java.io.File;
import java.io.IOException;

public class FileDataServerFactory {
    private boolean openFileReadonly;
    private boolean cacheFileData;
    private boolean compressSegments;
    private File tempDir;

    /** Creates a new data server in file, replacing the file if it exists. */
    public DataServer create(File file) throws DataServerException {
        return FileDataServer.create(file, compressSegments, false);
    }

    /** Creates a temporary data server whose file is deleted on close. */
    public DataServer create() throws DataServerException {
        File dir = tempDir != null && tempDir.isDirectory() ? tempDir : new File(System.getProperty("java.io.tmpdir"));
        try {
            return FileDataServer.create(File.createTempFile("dataserver", ".tmp", dir), compressSegments, true);
        } catch (IOException e) {
            throw new DataServerException("Cannot create a temporary data server in " + dir, e);
        }
    }

    /** Opens a data server file; a missing file or one that is not a data server gives a DataServerException. */
    public DataServer open(File file) throws DataServerException {
        return FileDataServer.open(file, openFileReadonly);
    }

    public void setOpenFileReadonly(boolean readonly) {
        openFileReadonly = readonly;
    }

    public boolean getOpenFileReadonly() {
        return openFileReadonly;
    }

    /** All data is held in memory anyway; the flag is kept for the callers that save and restore it. */
    public void setCacheFileData(boolean cache) {
        cacheFileData = cache;
    }

    public boolean getCacheFileData() {
        return cacheFileData;
    }

    /** Servers created afterwards store their file deflated. */
    public void setCompressSegments(boolean compress) {
        compressSegments = compress;
    }

    public boolean getCompressSegments() {
        return compressSegments;
    }

    /** Every commit rewrites the whole file, so a file never holds wasted space to compact. */
    public void setAutoDefragmentationThreshold(int percent) {
    }

    /** The directory of temporary servers; java.io.tmpdir is used if it is not a directory. */
    public void setTempDir(File dir) {
        tempDir = dir;
    }
}
