// A small working replacement for the maker's utility library, written from this project's calls.
package com.britelin.util;

/**
 * Reflection helpers.
 */
public final class ClassUtil {

    private ClassUtil() {
    }

    /** A new instance of the named class, made by its no-argument constructor. */
    public static Object newInstance(String className) throws Exception {
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                throw e;
            }
            type = Class.forName(className, true, loader);
        }
        return type.getDeclaredConstructor().newInstance();
    }
}
