/*
 * Base class for the collection's indexes: it holds the data server, name, dirty flag and
 * read/write monitor. Subclasses feed nodes in through process and finishProcessing, answer
 * queries through selectNodes and selectKeys, and write their pending index state in
 * saveDirtyIndex. The commit, prepareToCommit and delete paths call saveDirtyIndex before passing
 * the request on to the data server. Node ids are 64-bit values whose upper 32 bits carry the
 * document id.
 */
package com.britelin.pdom.collection;

import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerException;
import com.britelin.util.ReadWriteMonitor;
import com.britelin.util.adt.Visitor;
import com.britelin.xpath.DynamicContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Index {

	public static final int SV_DATA_INDEX = 0;
	public static final int MV_DATA_INDEX = 1;
	public static final int FULLTEXT_INDEX = 2;

	public static final int OP_LT = 0;
	public static final int OP_LTEQ = 1;
	public static final int OP_EQ = 2;
	public static final int OP_GTEQ = 3;
	public static final int OP_GT = 4;
	public static final int OP_BETWEEN = 5;
	public static final int OP_STARTS_WITH = 6;
	public static final int OP_ENDS_WITH = 7;
	public static final int OP_WILDCARDMATCH = 8;
	public static final int OP_EDITDISTANCE = 9;

	/**
	 * Guards the index structure: subclasses wrap queries in beginRead/endRead and updates in
	 * beginWrite/endWrite, always inside try/finally.
	 */
	final ReadWriteMonitor monitor = new ReadWriteMonitor();
	final ReadWriteMonitor updateMonitor = new ReadWriteMonitor();

	Index next;

	int id;
	String name;

	DataServer ds;
	/**
	 * Starts true; the constructors that read an existing definition reset it to false, and
	 * renaming or indexing a node sets it again.
	 */
	boolean dirty = true;

	Index( DataServer ds ) {
		this.ds = ds;
	}

	public abstract int getType();

	public void defragment() {
		ds.defragment(true);
	}

	public void defragment( boolean wait ) {
		ds.defragment(wait);
	}

	public void waitUntilDefragmentationFinished() {
		ds.waitUntilDefragmentationFinished();
	}

	public final String getName() {
		return name;
	}

	abstract void setName( String name );
	abstract void process( DynamicContext ctx, long nid, boolean add );
	abstract void finishProcessing( Document doc, long ldid, boolean add );
	abstract void selectNodes( int docId, int operator, Object key, Object key2, PDOMCollectionSource src, NodeVisitor nv );
	abstract void selectKeys( int docId, Object key, Object key2, KeyVisitor kv );
	abstract void saveDirtyIndex() throws DataServerException;

	/**
	 * Saving runs first so that index changes held in memory are written before the data server
	 * prepares or commits.
	 */
	void prepareToCommit() throws DataServerException {
		saveDirtyIndex();
		ds.prepareToCommit();
	}

	void commit() throws DataServerException {
		saveDirtyIndex();
		ds.commit();
	}

	/**
	 * Unlike commit, nothing is saved here; the data server just discards its pending changes.
	 */
	void rollback() throws DataServerException {
		ds.rollback();
	}

	void close() throws DataServerException {
		ds.close();
	}

	void delete() throws DataServerException {
		saveDirtyIndex();
		ds.delete();
	}

	/**
	 * Moves the document id into the upper 32 bits, e.g. docId 3 gives 0x0000000300000000.
	 */
	static Visitor createNodeVisitor( int docId, PDOMCollectionSource src, NodeVisitor nv ) {
		return createNodeVisitor( ((long) docId) << 32, src, nv );
	}

	static Visitor createNodeVisitor( final long ldid, final PDOMCollectionSource src, final NodeVisitor nv ) {
		return new Visitor() {
			public boolean visit( Object o ) {
				long nid = ((Long) o).longValue();
				// The mask keeps only the document half of the node id; the node is passed on only
				// when that half differs from ldid.
				if ((nid & 0xFFFFFFFF00000000L) != ldid)
					nv.visit( src, nid );
				return false;
			}
		};
	}

	static Visitor createKeyVisitor( final KeyVisitor kv ) {
		return new Visitor() {
			public boolean visit( Object o ) {
				kv.visit( o );
				return false;
			}
		};
	}

	// === public interface for visitor pattern ===

	public interface KeyVisitor {
		void visit( Object o );
	}

	public interface NodeVisitor {
		void visit( PDOMCollectionSource source, long nid );
	}

	// === public query interface ===

	public String getDataServerURI() {
		return ds.getURI();
	}

	public abstract int getKeyCount();
	public abstract long getNodeCount();
	public abstract int getNodeCount( Object key );

	public Element getIndexDefinition() {
		return null;
	}

}
