// A small working replacement for the maker's utility library, written from this project's calls.
package com.britelin.util;

/**
 * Many readers or one writer. A writer waits until no one reads or writes; a reader waits only
 * while someone writes. Holds belong to no thread: endWrite may come from another thread than
 * its beginWrite. Not re-entrant for writers.
 */
public class ReadWriteMonitor {

    int readers;

    boolean writing;

    public synchronized void beginRead() {
        while (writing) {
            pause();
        }
        readers++;
    }

    public synchronized void endRead() {
        readers--;
        notifyAll();
    }

    public synchronized void beginWrite() {
        while (writing || readers > 0) {
            pause();
        }
        writing = true;
    }

    public synchronized void endWrite() {
        writing = false;
        notifyAll();
    }

    private void pause() {
        try {
            wait();
        } catch (InterruptedException e) {
            throw new IllegalStateException("Interrupted while waiting for the monitor", e);
        }
    }
}
