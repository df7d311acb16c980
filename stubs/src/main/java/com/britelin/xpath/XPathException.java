// A small working replacement for the maker's XPath library, written from this project's calls.
package com.britelin.xpath;

/**
 * An expression or pattern that cannot be compiled.
 */
public class XPathException extends Exception {

    public XPathException(String message, Throwable cause) {
        super(message, cause);
    }
}
