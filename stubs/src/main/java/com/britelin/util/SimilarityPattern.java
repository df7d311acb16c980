// A small working replacement for the maker's utility library, written from this project's calls.
package com.britelin.util;

import java.text.CollationKey;
import java.text.RuleBasedCollator;

/**
 * Matches keys within a number of edits (insertions, deletions, replacements of one character)
 * of a pattern. With a collator, two characters are the same when the collator finds them equal.
 */
public class SimilarityPattern {

    final RuleBasedCollator collator;

    final String pattern;

    final int acceptedHops;

    public SimilarityPattern(String pattern, int acceptedHops) {
        this(null, pattern, acceptedHops);
    }

    public SimilarityPattern(RuleBasedCollator collator, String pattern, int acceptedHops) {
        this.collator = collator;
        this.pattern = pattern;
        this.acceptedHops = acceptedHops;
    }

    /** Whether the key (a String, a CollationKey or any object by its toString) lies within reach. */
    public boolean matches(Object key) {
        String s = key instanceof CollationKey ? ((CollationKey) key).getSourceString() : String.valueOf(key);
        if (Math.abs(s.length() - pattern.length()) > acceptedHops) {
            return false;
        }
        // edit distance, one row at a time
        int[] row = new int[pattern.length() + 1];
        for (int j = 0; j < row.length; j++) {
            row[j] = j;
        }
        for (int i = 1; i <= s.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            int least = i;
            for (int j = 1; j < row.length; j++) {
                int above = row[j];
                int cost = same(s.charAt(i - 1), pattern.charAt(j - 1)) ? 0 : 1;
                row[j] = Math.min(Math.min(above + 1, row[j - 1] + 1), diagonal + cost);
                diagonal = above;
                least = Math.min(least, row[j]);
            }
            if (least > acceptedHops) {
                return false;
            }
        }
        return row[pattern.length()] <= acceptedHops;
    }

    boolean same(char a, char b) {
        return a == b || (collator != null && collator.compare(String.valueOf(a), String.valueOf(b)) == 0);
    }
}
