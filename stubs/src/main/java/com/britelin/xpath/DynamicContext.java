// A small working replacement for the maker's XPath library, written from this project's calls.
package com.britelin.xpath;

import com.britelin.jaxp.ExpandedName;

/**
 * The changing part of an evaluation: the context node, set by the caller before each
 * evaluation, and the variables.
 */
public class DynamicContext {

    public XNode contextNode;

    /** Starts a series of evaluations. */
    public void activate() {
        contextNode = null;
    }

    /** Ends the series; the last context node is let go. */
    public void deactivate() {
        contextNode = null;
    }

    /** The value bound to the name, or null. */
    public XValue getVariable(ExpandedName name) {
        return null;
    }
}
