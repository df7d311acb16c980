// A small working replacement for the maker's XPath library, written from this project's calls.
package com.britelin.xpath;

import com.britelin.jaxp.PrefixResolver;

import org.jaxen.JaxenException;
import org.jaxen.NamespaceContext;
import org.jaxen.dom.DOMXPath;

/**
 * Compiles XPath 1.0 expressions and XSLT patterns. The work is handed on to Jaxen, which
 * walks the nodes through org.w3c.dom; prefixes are resolved through the caller's resolver.
 */
public class XPathFactory {

    public XPathExpression createExpression(String expression, PrefixResolver resolver)
            throws XPathException {
        try {
            DOMXPath xpath = new DOMXPath(expression);
            xpath.setNamespaceContext(namespaces(resolver));
            return new XPathExpression(xpath);
        } catch (JaxenException e) {
            throw new XPathException("Invalid XPath expression: " + expression, e);
        }
    }

    public XPathPattern createPattern(String pattern, PrefixResolver resolver)
            throws XPathException {
        try {
            return new XPathPattern(new DOMXPath(pattern).getRootExpr(), namespaces(resolver));
        } catch (JaxenException e) {
            throw new XPathException("Invalid XPath pattern: " + pattern, e);
        }
    }

    static NamespaceContext namespaces(final PrefixResolver resolver) {
        return new NamespaceContext() {
            public String translateNamespacePrefixToUri(String prefix) {
                return resolver == null ? null : resolver.getNamespaceForPrefix(prefix);
            }
        };
    }
}
