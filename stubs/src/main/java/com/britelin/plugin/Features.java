// A small working replacement for the maker's plugin library, written from this project's calls.
package com.britelin.plugin;

import java.util.HashMap;

/**
 * Wanted features of a plugin, given as "key=value" pairs separated by ';', ',' or spaces.
 */
public class Features {

    final HashMap<String, String> values = new HashMap<String, String>();

    public Features(String features) {
        for (String pair : features.split("[;,\\s]+")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }

    String get(String key) {
        return values.get(key);
    }
}
