// A small working replacement for the maker's JAXP library, written from this project's calls.
package com.britelin.jaxp;

/**
 * Maps the namespace prefixes of an XPath expression to namespace URIs.
 */
public interface PrefixResolver {

    /** The namespace URI bound to the prefix, or null. */
    String getNamespaceForPrefix(String prefix);
}
