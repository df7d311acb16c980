// A small working replacement for the maker's XPath library, written from this project's calls.
package com.britelin.xpath;

import com.britelin.jaxp.ExpandedName;

import java.util.HashMap;

/**
 * A context that keeps its own variables.
 */
public class XContext extends DynamicContext {

    final HashMap<ExpandedName, XValue> variables = new HashMap<ExpandedName, XValue>();

    public void setVariable(ExpandedName name, XValue value) {
        variables.put(name, value);
    }

    public XValue getVariable(ExpandedName name) {
        return variables.get(name);
    }
}
