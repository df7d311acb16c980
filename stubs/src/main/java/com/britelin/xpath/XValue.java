// A small working replacement for the maker's XPath library, written from this project's calls.
package com.britelin.xpath;

import java.util.List;

import org.jaxen.dom.DocumentNavigator;
import org.jaxen.function.NumberFunction;
import org.jaxen.function.StringFunction;

/**
 * A result or variable value. Types: 1 boolean, 2 number, 3 string, 4 other object, 5 node-set.
 * The conversions are those of XPath 1.0, done by Jaxen.
 */
public class XValue {

    // Boolean, Number, String, List (a node-set in document order) or any other object
    final Object value;

    XValue(Object value) {
        this.value = value;
    }

    public static XValue get(String value) {
        return new XValue(value);
    }

    /** The XPath string value of the node. */
    public static String asString(XNode node) {
        return node.xstring();
    }

    public int getValueType() {
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof String) {
            return 3;
        }
        if (value instanceof List) {
            return 5;
        }
        return 4;
    }

    /**
     * The XNodes of a node-set; nodes that are not XNodes (namespace nodes, for one) are left out.
     * XPath converts no other type to a node-set.
     */
    public NodeSet asNodeSet() {
        if (!(value instanceof List)) {
            throw new IllegalStateException("Not a node-set: " + value);
        }
        NodeSet set = new NodeSet();
        for (Object node : (List<?>) value) {
            if (node instanceof XNode) {
                set.nodes.add((XNode) node);
            }
        }
        return set;
    }

    public double asNumber() {
        return NumberFunction.evaluate(value, DocumentNavigator.getInstance()).doubleValue();
    }

    public String asString() {
        return StringFunction.evaluate(value, DocumentNavigator.getInstance());
    }

    /** The value itself: a Boolean, a Double, a String, a NodeSet or the object. */
    public Object asObject() {
        return value instanceof List ? asNodeSet() : value;
    }
}
