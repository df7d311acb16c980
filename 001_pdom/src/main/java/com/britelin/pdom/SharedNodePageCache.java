package com.britelin.pdom;

/**
 * Static access to the shared node page cache.
 */
public class SharedNodePageCache {
    /**
     * This class only offers static methods and cannot be instantiated.
     */
    private SharedNodePageCache() {
    }

    /**
     * Clear the node page cache.
     */
    public static void clearCache() {
        DataPage.clearCache();
    }

    /**
     * Set the node page cache size.
     */
    public static void setSize(int size) {
        DataPage.setCacheSize(size);
    }

    public static int getSize() {
        // This reads the field directly rather than going through a getter.
        return DataPage.maxCachedPages;
    }
}
