package com.britelin.pdom.collection;

import com.britelin.ds.DataServerException;
import com.britelin.ds.fds.FileDataServerFactory;
import com.britelin.pdom.PDOM;
import com.britelin.pdom.PDOMFactory;
import com.britelin.pdom.PDOMParserFactory;
import com.britelin.pdom.PDocument;
import com.britelin.pdom.PDomUtil;
import com.britelin.xpath.XPathFactory;

import java.io.File;
import java.util.Vector;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Top level access class for individual PDOM collections.
 *
 * @see PDOMCollectionFactory
 * @see PDOMCollectionEvent
 */
public class PDOMCollection {

    /**
     The filename for the configuration of a PDOM collection.
     * */
    public static final String COLLECTION_DATA_FILE = "__pdom_collection__";

    /**
     * Null once close() or release() has run; every public operation goes through getOpenImpl()
     * and then fails with PDOMCollectionException.
     */
    PDOMCollectionImpl impl;

    /**
     * Package-private so that facades are only built by PDOMCollectionFactory and the other
     * package classes; several facades may share one impl.
     */
    PDOMCollection( PDOMCollectionImpl impl ) {
	this.impl = impl;
    }

    /**
     * Drops the reference to the implementation and thus invalidates this instance of the facade.
     * */
    public void release() {
	// Unlike close(), this leaves the implementation and its cache entry open for other facades
	// that share it.
	impl = null;
    }

    /**
     * Release and close the collection implementation.
     * */
    public synchronized void close() {
	if( impl != null ) {
	    // The factory removes the cache entry and closes the impl; it returns early if the impl is
	    // already closed, so closing twice through different facades is harmless.
	    PDOMCollectionFactory.close( impl );
	    impl = null;
	}
    }

    /**
     * Synchronized like close(), so a caller never gets an impl reference while another thread is
     * clearing the field.
     */
    private synchronized PDOMCollectionImpl getOpenImpl() {
	if( impl == null )
	    throw new PDOMCollectionException( "Invalid PDOMCollection State (closed or released earlier)" );
	return impl;
    }

    /**
      Deletes the index with the given name.
     <b>Warning</b>: The name is the one configured in the configuration file.
     It must not be used as index URI.
     * */
    public void removeIndex( String name ) {
	getOpenImpl().removeIndexByName( name );
    }

    /**
     Traverse the indexed nodes associated with keys from a range of key values,
     selected by the operator (one of the Index.OP_* values).
     * @param startKey the lower bound of the key range
     * @param stopKey the upper bound of the key range
     */
    public void acceptNodesFromIndex( String indexName, int operator, Object startKey, Object stopKey, Index.NodeVisitor visitor ) {
	PDOMCollectionImpl i = getOpenImpl();
	i.selectNodes( indexName, operator, startKey, stopKey, visitor );
    }

    /**
     Traverse the keys of the index from a range of key values.
     * @param start the lower bound of the key range
     * @param stop the upper bound of the key range
     */
    public void acceptKeysFromIndex( String indexName, Object start, Object stop, Index.KeyVisitor visitor ) {
	PDOMCollectionImpl i = getOpenImpl();
	i.selectKeys( indexName, start, stop, visitor );
    }

    /**
     Traverse the keys of the index that match the given pattern, where * stands for any characters.
     */
    public void acceptKeysFromIndexLike( String indexName, String pattern, Index.KeyVisitor visitor ) {
	PDOMCollectionImpl i = getOpenImpl();
	i.selectKeysLike( indexName, pattern, visitor );
    }

    /**
     Traverse the keys of the index that are similar to the given string.
     */
    public void acceptKeysFromIndexSimilar( String indexName, String term, int limit, Index.KeyVisitor visitor ) {
	PDOMCollectionImpl i = getOpenImpl();
	i.selectKeysSimilar( indexName, term, limit, visitor );
    }

    /**
     * @return the added document name
     * */
    public String addDocument( File file ) {
	return getOpenImpl().addDocumentFile( file );
    }

    /**
     * @param file the file that contains the XMLfile to be parsed and stored under the document name
     */
    public void addDocument( String name, File file ) {
	getOpenImpl().addDocument( name, file );
    }

    /**
     * Any InputSource type of source will be stored under the document name
     */
    public void addDocument( String name, InputSource source ) {
	getOpenImpl().addDocument( name, source );
    }

    /**
     * Any Source type of source will be stored under the document name
     */
    public void addDocument( String name, Source source ) {
	getOpenImpl().addDocument( name, source );
    }

    /**
     Removes the document with the given name.
     * */
    public void removeDocument( String name ) {
	getOpenImpl().removeDocument( name );
    }

    /**
     Will change the name of the document to newName.
     * @return whether the rename succeeded
     * */
    public boolean renameDocument( String name, String newName ) {
	return getOpenImpl().renameDocument( name, newName );
    }

    /**
     Returns all known document names.
     * */
    public Vector getDocumentNames() {
	return getOpenImpl().listDocumentNames();
    }

    /**
     Returns the number of documents that have been added so far.
     * */
    public int getDocumentCount() {
	return getOpenImpl().documentCount();
    }

    public PDOM getPDOM( String name ) {
	return getOpenImpl().getDocument( name );
    }

    public void copy( String name, Result result ) {
	getOpenImpl().exportDocument( name, result );
    }

    public void acceptDocuments( DocumentVisitor visitor ) {
	getOpenImpl().visitDocuments( visitor );
    }

    public void acceptDocuments( String from, DocumentVisitor visitor ) {
	getOpenImpl().visitDocuments( from, visitor );
    }

    public void acceptDocuments( String from, String to, DocumentVisitor visitor ) {
	getOpenImpl().visitDocuments( from, to, visitor );
    }

    /**
     * @param listener the listener to be added to the collection
     * */
    public void addPDOMCollectionListener( PDOMCollectionListener listener ) {
	getOpenImpl().addListener( listener );
    }

    /**
     * @param listener a listener that has been added before
     * */
    public void removePDOMCollectionListener( PDOMCollectionListener listener ) {
	getOpenImpl().removeListener( listener );
    }

    /**
     * Sets how often listeners get notified of the collection progress.
     */
    public void setListenerProgressNotificationTime( int progressNotificationTime ) {
	PDOMCollectionImpl i = getOpenImpl();
	i.setProgressNotificationTime( progressNotificationTime );
    }

    /**
     * @return the current progress notification setting for the listeners.
     */
    public int getListenerProgressNotificationTime() {
	PDOMCollectionImpl i = getOpenImpl();
	return i.getProgressNotificationTime();
    }

    /**
     * @return the directory in which the collection is stored.
     */
    public File getCollectionDir() {
	PDOMCollectionImpl i = getOpenImpl();
	return i.getDirectory();
    }

    /**
     * @return the index by name.
     */
    public Index getIndex( String name ) {
	return getOpenImpl().getIndex( name );
    }

    /**
     * @return the indices currently owned by the collection.
     */
    public Index[] getIndices() {
	return getOpenImpl().getIndexes();
    }

    /**
     * Renames the index from name to newname.
     * @return success or failure of the rename operation.
     */
    public boolean renameIndex( String name, String newname ) {
	return getOpenImpl().renameIndex( name, newname );
    }

    /**
     * Gets the FileDataServerFactory used for the PDOM store files.
     * @return the factory
     */
    public FileDataServerFactory getFileDataServerFactory() {
	return getOpenImpl().dataServerFactory;
    }

    /**
     * Gets the PDOMFactory to be used to open instances of PDOM.
     */
    public PDOMFactory getPDOMFactory() {
	return getOpenImpl().pdomFactory;
    }

    /**
     * Gets the PDOMParserFactory used to create XML parsers for XML source documents.
     */
    public PDOMParserFactory getPDOMParserFactory() {
	return getOpenImpl().parserFactory;
    }

    /**
     * @return whether collection locking is used
     * @see PDOMCollectionFactory#isCollectionLockingEnabled
     */
    public boolean isCollectionLocked() {
	return getOpenImpl().locking;
    }

    /**
     * Gets the names of all configured indices
     * @return a Vector of Strings containing the index names
     */
    public Vector getIndexNames() {
	Index[] index = getIndices();
	Vector r = new Vector();
	for( int i = 0; i < index.length; i++ )
	    r.addElement( index[ i ].name );
	return r;
    }

    /**
     * Add an index configuration to this collection.
     */
    public void addIndex( Source config ) throws DataServerException {
	getOpenImpl().addIndex( config );
    }

    /**
     * Create and add a data index based on a multi-positional expression.
     */
    public void addMVDataIndex( String name, String keyType, short keysPerPage, short nodesPerPage, String domain, String domainUri, String key, String keyUri ) throws DataServerException {
	// Multi-valued variant: the flag is true and the caller's nodesPerPage is passed on.
	getOpenImpl().addDataIndex( name, keyType, keysPerPage, true, nodesPerPage, domain, domainUri, key, keyUri );
    }

    /**
     * Create and add a data index based on a single-positional expression.
     */
    public void addSVDataIndex( String name, String keyType, short keysPerPage, String domain, String domainUri, String key, String keyUri ) throws DataServerException {
	// Single-valued variant: the flag is false and keysPerPage is passed again in the nodesPerPage
	// position.
	getOpenImpl().addDataIndex( name, keyType, keysPerPage, false, keysPerPage, domain, domainUri, key, keyUri );
    }

    /**
     * Create and add a fulltext index.
     */
    public void addFulltextIndex( String name, short wordsPerPage, short nodesPerPage, String language, String country, String wordIterator, String domain, String domainUri ) throws DataServerException {
	getOpenImpl().addFulltextIndex( name, wordsPerPage, nodesPerPage, language, country, wordIterator, domain, domainUri );
    }

    /**
     * @return the PDocument the give node belongs to or null if the node does not belong to a PDocument
     */
    private static PDocument toPDocument( Node node ) {
	// A Document node has no owner document, so the node itself is used in that case.
	Document doc = node.getOwnerDocument();
	if( doc == null ) {
	    if( node.getNodeType() == Node.DOCUMENT_NODE )
		doc = (Document)node;
	}
	// Nodes from plain DOM documents yield null rather than a ClassCastException.
	if( doc instanceof PDocument )
	    return(PDocument)doc;
	return null;
    }

    /**
     * @return The PDOMCollection this node belongs to.
     * @param node A node from the PDOMCollection to look up
     */
    public static PDOMCollection getPDOMCollection( Node node ) {
	PDocument doc = toPDocument( node );
	if( doc == null )
	    return null;
	// Builds a new facade around the document's implementation, so the result equals other facades
	// of that collection but is not the same object.
	return PDOMCollectionFactory.getPDOMCollection( (PDOMCollectionImpl)PDomUtil.getDocumentContext( doc ) );
    }

    /**
     * @return The name of the document this node belongs to, or null if the node does not belong to a PDocument
     * @param node A node from the PDOMCollection to look up
     */
    public final String getDocumentName( Node node ) {
	PDocument doc = toPDocument( node );
	if( doc == null )
	    return null;
	return PDomUtil.getDocumentUri( doc );
    }

    /**
     * @return The id of the document the given node belongs to, or -1 if the node does not belong to a PDocument
     * @param node A node from a PDocument to look up
     */
    public static int getDocumentId( Node node ) {
	PDocument doc = toPDocument( node );
	if( doc == null )
	    return -1;
	return PDomUtil.getDocumentStamp( doc );
    }

    /**
     * @return The node id of a PDOMCollection node
     * @param node A node from the PDOMCollection to look up
     */
    public static long getNodeId( Node node ) {
	return PDomUtil.getNodeStamp( node );
    }

    public static void installXPathPDOMCollectionFunctions( XPathFactory factory ) {
    }

    /**
     * Hash and equality follow the shared implementation, so two facades on one collection are
     * equal; both throw once this facade is closed or released.
     */
    public int hashCode() {
	return getOpenImpl().hashCode();
    }

    public boolean equals( Object obj ) {
	if( obj == this )
	    return true;
	if( obj instanceof PDOMCollection )
	    return getOpenImpl() == ((PDOMCollection)obj).getOpenImpl();
	return false;
    }

    public String toString() {
	// Reads the field once into a local, so toString() still works after close() without throwing.
	PDOMCollectionImpl impl = this.impl;
	String str = ((impl == null) ? "" : impl.directory.toString());
	return "PDOMCollection("+str+")" + '@' + System.identityHashCode( this );
    }

    /**
     * @return whether the collection is read only.
     */
    public boolean isReadOnly() {
	return getOpenImpl().readOnly;
    }

    /**
     * Starts defragmentation of the store.
     */
    public void defragment() {
	getOpenImpl().defragment( true );
    }

    /**
     * Starts defragmentation of the store.
     */
    public void defragment( boolean async ) {
	getOpenImpl().defragment( async );
    }

    /**
     * Waits until defragmentation is finished.
     */
    public void waitUntilDefragmentationFinished() {
	getOpenImpl().waitForDefragmentation();
    }

    /**
     * No open check here; this throws a NullPointerException if the facade is closed or released.
     */
    PDOMCollection ref() {
	return impl.getFacade();
    }

    /**
     * No-op adapter, so a listener only needs to override the callbacks it cares about.
     */
    public static class DefaultListener implements PDOMCollectionListener {

	public void notifyStart( PDOMCollectionEvent evt ) {}

	public void notifyProgress( PDOMCollectionEvent evt ) {}

	public void notifyError( PDOMCollectionEvent evt ) {}

	public void notifyDone( PDOMCollectionEvent evt ) {}
    }

    public static interface DocumentVisitor {

	public void visit( PDOMCollectionSource source, String name );
    }
}
