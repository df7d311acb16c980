/*
 * Resolves pdom-collection URIs to DOM sources over a stored document, or over one of its nodes,
 * opening the collection through its factory. Any other URI goes to the inherited resolver.
 */
package com.britelin.pdom.collection;

import com.britelin.pdom.PDOM;
import com.britelin.pdom.PDOMURIResolver;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Node;

public class PDOMCollectionURIResolver extends PDOMURIResolver{

    PDOMCollectionFactory c_factory = new PDOMCollectionFactory();

    public Source resolveURI( String uri, DocumentBuilderFactory dbf ) throws TransformerException {
	// pdom-collection:<filesystem-path>#<doc-name>[#<node-id>]
	if( uri.startsWith( "pdom-collection:" ) ) {
	    int idx = uri.indexOf( '#' );
	    if( idx < 0 )
		return null;
	    String collectionPath = uri.substring( "pdom-collection:".length(), idx );
	    String doc = uri.substring( idx + 1 );
	    String node = null;
	    // For pdom-collection:/data/c#doc1#0x1F the path is /data/c, doc is doc1 and node is 0x1F,
	    // which Integer.decode reads as 31. The test is > 0, so a '#' directly after the first one
	    // stays part of the document name.
	    if( (idx = doc.indexOf( '#' )) > 0 ) {
		node = doc.substring( idx + 1 );
		doc = doc.substring( 0, idx );
	    }

	    Node n = null;
	    // Any exception while opening or decoding, such as a malformed node number, makes the
	    // method return null.
	    try {
		PDOMCollection c = c_factory.open( new File( collectionPath ) );
		if( c == null )
		    return null;
		PDOM pdom = c.getPDOM( doc );
		if( pdom == null )
		    return null;
		if( node != null ) {
		    n = pdom.getNode( Integer.decode( node ).intValue() );
		}
		// An unknown node id leaves n null, so the source falls back to the whole document.
		if( n == null ) {
		    return new CollectionDOMSource( c, pdom );
		}
		else
		    return new CollectionDOMSource( c, pdom, n );
	    }
	    catch( Exception ex ) { return null; }
	}

	return super.resolveURI( uri, dbf );
    }

    public PDOMCollectionFactory getPDOMCollectionFactory() {
	return c_factory;
    }

    public void setPDOMCollectionFactory( PDOMCollectionFactory factory ) {
	c_factory = factory;
    }

    static class CollectionDOMSource extends DOMSource {

	PDOMCollection c;
	PDOM pdom;

	CollectionDOMSource( PDOMCollection c, PDOM pdom ) {
	    super( pdom.getDocument() );
	    this.c = c;
	    this.pdom = pdom;
	}

	CollectionDOMSource( PDOMCollection c, PDOM pdom, Node n ) {
	    super( n );
	    this.c = c;
	    this.pdom = pdom;
	}

	/**
	 * Reports the document's URI rather than the pdom-collection URI that was resolved.
	 */
	public String getSystemId() {
	    return pdom.getURI();
	}
    }
}
