package com.britelin.pdom;

import com.britelin.jaxp.URIResolver;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Node;

/**
 * Can be used to provide PDOM support or to extend the current
 * scheme handling.
 *
 * If you have defined your own URI resolver you should just
 * add any PDOM handling by:
 *
 * <ol>
 * <li>Extending {@link com.britelin.pdom.PDOMURIResolver}</li>
 * <li>Overwriting the <tt>resolveURI</tt> to handle your
 *   schemes and delegate any PDOM schemes by returning the
 *   result of calling <tt>super.resolveURI(...)</tt></li>
 *   </ol>
 */
public class PDOMURIResolver extends URIResolver {
    /** Creates a DOMSource wrapper needed for the return from a JAXP API */
    public static DOMSource getDOMSource(PDOM pdom) {
        return new PDOMSource(pdom);
    }

	PDOMFactory pdomFactory = new PDOMFactory(null);

    /**
      * Resolves "pdom:" URIs to a {@link DOMSource}; an optional
      * "#" fragment selects a node by its number.  Other URIs
      * are passed to the superclass.
      */
    public Source resolveURI(String systemId, DocumentBuilderFactory builderFactory)
        throws javax.xml.transform.TransformerException {

		// Only the "pdom:" scheme is handled here. Every other URI goes to the superclass.
		if (systemId.startsWith("pdom:")) {
            try {
                // The last '#' splits off the fragment, so everything after it is the node number.
                int fragindex = systemId.lastIndexOf('#');

                if (fragindex < 0) {
                    return new PDOMSource(pdomFactory.openFromURI(systemId));
                }
                else {
                    String systemIdNoFragment = systemId.substring(0, fragindex);
                    // The number is read with Integer.decode, so hex is accepted as well. For
                    // example, "pdom:x#0x1F" selects node 31 and "pdom:x#31" selects the same
                    // node.
                    String fragment = systemId.substring(fragindex+1);

                    PDOM pdom = pdomFactory.openFromURI(systemIdNoFragment);

                    if (pdom == null) {

                        // If the PDOM cannot be opened while a fragment is given, the result is
                        // null rather than an exception.
                        return null;
                    }
                    else {
                        try {
							Node node = pdom.getNode(Integer.decode(fragment).intValue());
							if (node == null) throw new IllegalArgumentException("unknown node "+ fragment);
							return new PDOMSource(pdom, node);
						}
                        catch (Exception e) {
                            // A bad fragment or an unknown node number is logged and yields null.
                            // It does not raise a TransformerException.
                            PDOM.log.warning("PDOMURIResolver",
                                "resolveURI: "+ systemId +" failed", e);
                            return null;
                        }
                    }
                }
            }
            catch(Exception e) {
                // Any other failure while opening is wrapped in a TransformerException that keeps
                // the cause.
                throw new javax.xml.transform.TransformerException(
                    "Could not open PDOM: "+ systemId, e);
            }
        }
        else {
			return super.resolveURI(systemId, builderFactory);
		}
	}

	public PDOMFactory getPDOMFactory() {
		return pdomFactory;
	}

	public void setPDOMFactory(PDOMFactory f) {
		pdomFactory = f;
	}

    /** DOMSource wrapper for PDOM */
    static class PDOMSource extends DOMSource {
        PDOM pdom;

        PDOMSource(PDOM pdom) {
			super(pdom.getDocument());
			this.pdom = pdom;
		}

        PDOMSource(PDOM pdom, Node node) {
			super(node);
			this.pdom = pdom;
		}

		/**
		 * The system id always comes from the PDOM's URI. A value stored with setSystemId is not
		 * reported.
		 */
		public String getSystemId() { return pdom.getURI(); }
	}
}
