/*
 * Exposes a PDOM collection as an XPath source. A node id packs a document stamp into the high 32
 * bits and a per-document node id into the low 32 bits. Documents are opened lazily and cached in
 * an array indexed by stamp. Construction registers a lock observer on the collection's document
 * lock, and release() (also run from finalize) removes it before dropping the facade and the
 * implementation.
 */
package com.britelin.pdom.collection;

import com.britelin.pdom.NodeUtil;
import com.britelin.pdom.PDOM;
import com.britelin.pdom.PDocument;
import com.britelin.pdom.PDomUtil;
import com.britelin.util.lock.LockInfo;
import com.britelin.util.lock.LockObserver;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This xpath source allows to access the collection content.
 */
public class PDOMCollectionSource extends XSource {

    PDOMCollectionImpl impl;
    PDOMCollection collection;
    XSource pdom_source;
    LockObserver observer;
    int cnt = 0;

    static final PDOM[] empty = new PDOM[ 0 ];
    PDOM[] pdoms = empty;
    
    /**
     * Takes its facade from the implementation through getFacade rather than keeping the caller's,
     * and release() below releases that facade.
     */
    public PDOMCollectionSource( PDOMCollection collection ) {
	super( /*no impl*/ null );
	impl = collection.impl;
	this.collection = impl.getFacade();
	observer = new ObserverFilter();
	impl.documentLock.addObserver( observer );
    }

    PDOMCollectionSource( PDOMCollectionImpl impl ) {
	super( /*no impl*/ null );
	this.impl = impl;
	collection = impl.getFacade();
	observer = new ObserverFilter();
	impl.documentLock.addObserver( observer );
    }

    protected void finalize() {
	release();
    }

    /**
     * Only the first call does work. It nulls observer, so later calls return at once, and
     * afterwards getCollection returns null.
     */
    public synchronized void release() {
	if( observer != null ) {
	    try {
		impl.documentLock.removeObserver( observer );
	    }
	    catch( Throwable t ) {
		t.printStackTrace();
	    }
	    collection.release();
	    collection = null;
	    observer = null;
	    impl = null;
	}
    }

    public final PDOMCollection getCollection() {
	return collection;
    }

    public final int compareDocOrder( XNode n1, XNode n2 ) {
	try {
	    return NodeUtil.compareDocOrder( n1, n2 );
	}
	catch( ClassCastException cce ) {
	    return defaultCompareDocOrder( n1, n2 );
	}
    }

    private static PDocument toPDocument( Node node ) {
	if( node.getNodeType() == Node.DOCUMENT_NODE )
	    return(PDocument)node;
	return(PDocument)node.getOwnerDocument();
    }

    public String getSystemId() {
	return collection.getCollectionDir().getAbsolutePath();
    }

    /**
     * Compares by identity, so callers must pass an interned URI; an equal but distinct string
     * yields false.
     */
    public final boolean hasNamespaceURI( Node node, String namespaceURI ) {
	return namespaceURI == node.getNamespaceURI(); // interned!
    }

    public final boolean hasExpandedName( Node node, String namespaceURI, String lname ) {
	try {
	    return NodeUtil.hasExpandedName( node, namespaceURI, lname );
	}
	catch( ClassCastException cce ) {
	    return super.hasExpandedName( node, namespaceURI, lname );
	}
    }

    /**
     * Splits the id: for 0x0000000300000007 the high half selects document 3 through getPDOM and
     * the low half selects node 7.
     */
    public final Node getNode( long id ) {
	return getPDOM( (int)( id >>> 32 ) ).getNode( (int)(id & 0xFFFFFFFF) );
    }

    /**
     * Keeps only the high 32 bits of did, which must already hold the document stamp shifted up,
     * and ORs the node id into the low half.
     */
    public final long getNodeId( Node node, long did ) {
	return did & 0xFFFFFFFF00000000L | PDOM.getNodeId( node );
    }

    public final Node getDocument( String documentName ) {
	PDOM pdom = collection.getPDOM( documentName );
	if( pdom == null )
	    return null;
	// Caches the PDOM under its stamp, so a later getNode for that document reuses it instead of
	// opening it again.
	register( pdom );
	return pdom.getDocument();
    }

    final int getDID( Document document ) {
	if( document instanceof PDocument )
	    return PDomUtil.getDocumentStamp( document );
	return -1;
    }

    /**
     * Grows the cache to did + 1 slots and copies the existing entries. For example, with length 2
     * and did 5 the new array has 6 slots, and slots 2 to 4 stay null. A null slot is then filled
     * by opening the document by its stamp.
     */
    final PDOM getPDOM( int did ) {
	if( pdoms.length <= did ) {
	    // array too short
	    PDOM[] npdoms = new PDOM[ did + 1 ]; // to be filled with null
	    System.arraycopy( pdoms, 0, npdoms, 0, pdoms.length );
	    pdoms = npdoms;
	}
	// the pdom is already existing, using it
	if( pdoms[ did ] != null ) return pdoms[ did ];
	// the pdom is not known yet, open it
	return pdoms[ did ] = collection.impl.openDocument( null, did );
    }

    final void register( PDOM pdom ) {
	int did = PDomUtil.getDocumentStamp( pdom.getDocument() );
	if( pdoms.length <= did ) {
	    // array too short
	    PDOM[] npdoms = new PDOM[ did + 1 ]; // to be filled with null
	    System.arraycopy( pdoms, 0, npdoms, 0, pdoms.length );
	    pdoms = npdoms;
	}
	pdoms[ did ] = pdom;
    }

    public int hashCode() {
	return collection.hashCode();
    }

    public boolean equals( Object obj ) {
	if( obj == this )
	    return true;
	if( obj instanceof PDOMCollectionSource )
	    return collection.equals( ((PDOMCollectionSource)obj).collection );
	return false;
    }

    static class ObserverFilter implements LockObserver {

	/**
	 * Lock events for NameIdLock are filtered out; every other lock info reaches the observer.
	 */
	public boolean accept( LockInfo lock_info ) {
	    if( lock_info instanceof PDOMCollectionImpl.NameIdLock )
		return false;
	    return true;
	}
    }
}
