// A small working replacement for the maker's JAXP library, written from this project's calls.
package com.britelin.jaxp;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

/**
 * A JAXP URIResolver whose work is done by resolveURI, which subclasses extend for their own
 * schemes. By default a URI is parsed into a DOM.
 */
public class URIResolver implements javax.xml.transform.URIResolver {

    /** Makes href absolute against base and resolves it. */
    public Source resolve(String href, String base) throws TransformerException {
        String uri = href;
        // a relative reference is taken against the base; a URI with a scheme stays as it is
        if (base != null && !href.matches("[A-Za-z][A-Za-z0-9+.-]*:.*")) {
            try {
                uri = new java.net.URI(base).resolve(href).toString();
            } catch (java.net.URISyntaxException | IllegalArgumentException e) {
                throw new TransformerException("Cannot resolve " + href + " against " + base, e);
            }
        }
        return resolveURI(uri, null);
    }

    /**
     * Parses the document at the URI with the given factory (a namespace-aware one when null)
     * and returns it as a DOMSource.
     */
    public Source resolveURI(String systemId, DocumentBuilderFactory builderFactory)
            throws TransformerException {
        try {
            if (builderFactory == null) {
                builderFactory = DocumentBuilderFactory.newInstance();
                builderFactory.setNamespaceAware(true);
            }
            return new DOMSource(builderFactory.newDocumentBuilder().parse(systemId), systemId);
        } catch (Exception e) {
            throw new TransformerException("Could not read " + systemId, e);
        }
    }
}
