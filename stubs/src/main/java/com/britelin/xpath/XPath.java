// A small working replacement for the maker's XPath library, written from this project's calls.
package com.britelin.xpath;

import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Shared collators: equal collators (same rules, strength and decomposition) are handed out as
 * one instance.
 */
public final class XPath {

    static final HashMap<String, RuleBasedCollator> collators = new HashMap<String, RuleBasedCollator>();

    private XPath() {
    }

    /**
     * The collator named by a language tag ("de", "de-DE", "de_DE"); any other text is taken as
     * the rules of a RuleBasedCollator.
     */
    public static RuleBasedCollator getCollator(String collation) {
        if (collation.matches("[A-Za-z]{2,3}([_-][A-Za-z0-9]{1,8})*")) {
            return getCollator((RuleBasedCollator) Collator.getInstance(
                    Locale.forLanguageTag(collation.replace('_', '-'))));
        }
        try {
            return getCollator(new RuleBasedCollator(collation));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid collation: " + collation, e);
        }
    }

    /** The shared collator equal to the given one. */
    public static synchronized RuleBasedCollator getCollator(RuleBasedCollator collator) {
        String key = collator.getStrength() + "/" + collator.getDecomposition() + "/" + collator.getRules();
        RuleBasedCollator shared = collators.get(key);
        if (shared == null) {
            collators.put(key, shared = collator);
        }
        return shared;
    }
}
