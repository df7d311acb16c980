// A small working replacement for the maker's configuration library, written from this project's calls.
package com.britelin.config;

/**
 * Settings read from System properties; a setting of a scope is the property "scope.key". The
 * caller's default stands when the property is missing or cannot be read as the type asked for.
 */
public final class Config {

    private Config() {
    }

    public static String getString(String scope, String key, String def) {
        return System.getProperty(scope + "." + key, def);
    }

    /** true/yes/on/1 and false/no/off/0, in any case. */
    public static boolean getBoolean(String scope, String key, boolean def) {
        String value = System.getProperty(scope + "." + key);
        if (value != null) {
            switch (value.trim().toLowerCase()) {
                case "true": case "yes": case "on": case "1":
                    return true;
                case "false": case "no": case "off": case "0":
                    return false;
            }
        }
        return def;
    }

    public static int getInt(String key, int def) {
        String value = System.getProperty(key);
        if (value != null) {
            try {
                return Integer.decode(value.trim());
            } catch (NumberFormatException e) {
                // the default stands
            }
        }
        return def;
    }
}
