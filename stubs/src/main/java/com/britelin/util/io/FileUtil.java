// A small working replacement for the maker's io library, written from this project's calls.
package com.britelin.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class FileUtil {
    /** Lock files held by this process, with the channel that holds the lock. */
    private static final Map<File, FileChannel> locks = new HashMap<>();

    /** The canonical file, or the absolute one when that cannot be had. */
    public static File normalize(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    public static void copy(InputStream in, OutputStream out, int bufSize, boolean close) throws IOException {
        try {
            byte[] buf = new byte[bufSize];
            for (int n; (n = in.read(buf)) >= 0; )
                out.write(buf, 0, n);
            out.flush();
        } finally {
            if (close) {
                try {
                    in.close();
                } finally {
                    out.close();
                }
            }
        }
    }

    /**
     * Takes the lock file at path and returns it, or null if it is held. The lock is an OS file lock
     * held by this process, so it ends with the process even when the file is never deleted.
     */
    public static synchronized File createLockFile(String path) {
        File file = new File(path).getAbsoluteFile();
        FileChannel held = locks.remove(file);
        if (held != null) {
            if (file.exists()) {
                locks.put(file, held);
                return null;
            }
            try {
                held.close();
            } catch (IOException e) {
            }
        }
        try {
            FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock lock = null;
            try {
                lock = channel.tryLock();
            } catch (OverlappingFileLockException e) {
            }
            if (lock == null) {
                channel.close();
                return null;
            }
            locks.put(file, channel);
            file.deleteOnExit();
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
