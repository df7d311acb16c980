// A small working replacement for the maker's B-tree library, written from this project's calls.
package com.britelin.ds.index.btree;

import com.britelin.util.SimilarityPattern;
import com.britelin.util.adt.Visitor;

/** Passes on to its visitor the keys of a tree walk that the pattern accepts. */
public class SimilaritySearchTraversal implements Visitor {
    private final SimilarityPattern pattern;
    private final Visitor visitor;

    public SimilaritySearchTraversal(SimilarityPattern pattern, Visitor visitor) {
        this.pattern = pattern;
        this.visitor = visitor;
    }

    public boolean visit(Object key) {
        return pattern.matches(key) ? visitor.visit(key) : false;
    }
}
