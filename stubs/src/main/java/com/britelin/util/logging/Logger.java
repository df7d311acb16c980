// A small working replacement for the maker's logging library, written from this project's calls.
package com.britelin.util.logging;

/**
 * Writes messages of a level at or above the threshold to System.err, one line each plus the
 * stack trace of a Throwable detail. The threshold is the System property
 * "com.britelin.util.logging.level" (DEBUG, INFO, WARNING, ERROR or FATAL); the default WARNING
 * keeps info and debug messages out.
 */
public class Logger {

    static final String[] LEVELS = {"DEBUG", "INFO", "WARNING", "ERROR", "FATAL"};

    final String name;

    final int threshold;

    Logger(String name) {
        this.name = name;
        int level = java.util.Arrays.asList(LEVELS).indexOf(
                System.getProperty("com.britelin.util.logging.level", "WARNING").toUpperCase());
        threshold = level < 0 ? 2 : level;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public boolean logDebug() {
        return threshold <= 0;
    }

    public boolean logInfo() {
        return threshold <= 1;
    }

    public boolean logWarning() {
        return threshold <= 2;
    }

    public boolean logError() {
        return threshold <= 3;
    }

    public boolean logFatal() {
        return threshold <= 4;
    }

    public void debug(Object source, String message, Object detail) {
        log(0, source, message, detail);
    }

    public void info(Object source, String message, Object detail) {
        log(1, source, message, detail);
    }

    public void warning(Object source, String message, Object detail) {
        log(2, source, message, detail);
    }

    public void error(Object source, String message, Object detail) {
        log(3, source, message, detail);
    }

    public void fatal(Object source, String message, Object detail) {
        log(4, source, message, detail);
    }

    void log(int level, Object source, String message, Object detail) {
        if (level < threshold) {
            return;
        }
        String line = LEVELS[level] + " " + name + " [" + source + "] " + message;
        if (detail != null && !(detail instanceof Throwable)) {
            line += ": " + detail;
        }
        synchronized (System.err) {
            System.err.println(line);
            if (detail instanceof Throwable) {
                ((Throwable) detail).printStackTrace();
            }
        }
    }
}
