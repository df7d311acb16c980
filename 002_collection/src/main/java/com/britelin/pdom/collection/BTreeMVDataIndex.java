/*
 * Wraps a multi-valued B-tree that maps each key to a set of unsigned long node positions, kept in
 * two DataServer segments: "ix" holds the tree, and page 1 of "def" holds its settings. One
 * constructor builds and commits a new index, and the other reloads one from "def". Lookups coerce
 * keys through the converter and run under the monitor's read lock.
 */
package com.britelin.pdom.collection;

import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerException;
import com.britelin.ds.SegmentArray;
import com.britelin.ds.index.btree.BTreeMVIndex;
import com.britelin.util.adt.VType;
import com.britelin.util.adt.Visitor;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

/**
  * A data index based on a btree that stores (key,posn) pairs
  */
class BTreeMVDataIndex extends DataIndex {
 

 BTreeMVIndex index;
 short maxNodesPerNodeSet ; 

 /**
  * Reads page 1 of "def" in the order saveDirtyIndex writes it: first the node-set capacity short,
  * then the tree's own state for BTreeMVIndex to restore.
  */
 BTreeMVDataIndex( DataServer ds ) throws DataServerException {
  super( ds );
  dirty = false;
  Input in = ds.get( "def" ).read( 1 );
  SegmentArray ix = ds.get( "ix" );
  try {
   maxNodesPerNodeSet = in.readShort();
   index = new BTreeMVIndex( ix , in );
  }
  catch( IOException e ) { e.printStackTrace(); }
 }

 public BTreeMVDataIndex( DataServer ds ,
   String name , String keyType , short keysPerPage , short nodesPerPage ,
   String domain , String domainUri , String key , String keyUri 
 ) throws DataServerException {
  super ( ds , name , keyType , keysPerPage , domain ,  domainUri , key , keyUri );
  this.maxNodesPerNodeSet = nodesPerPage;
  ds.get( "def" ).allocate();
  // The tree is built on a freshly allocated "ix" segment, and commit() runs only after both
  // segments exist.
  this.index = new BTreeMVIndex( 
   ds.allocate( "ix" ) , getKeyVType() , keysPerPage , VType.UNSIGNED_LONG , nodesPerPage , false
  );
  commit();
 }


 public final short getNodeSetPageCapacity() { return maxNodesPerNodeSet;  }

 void saveDirtyIndex() throws DataServerException {
  try {
   // Nothing is written unless the tree reports changes. The short must come before the tree
   // state, because the loading constructor reads them in that order.
   if ( index.isDirty() ) {
    Output out = new Output();
    out.writeShort( maxNodesPerNodeSet );
    index.saveChanges();
    index.writeTo( out );
    ds.get("def").write( 1 , out );
   }
  }
  catch( IOException e ) { throw new DataServerException( "Exception saving index: " + e , e ); }
 }


 public int getType() { return MV_DATA_INDEX; }

 void put( Object key , Long value ) { index.put( key ,  value ); }


 void remove( Object key , Long value ) {
  index.remove( key , value );
 }

 void selectNodes( int docId , int op , Object key , Object key2 , PDOMCollectionSource source , Index.NodeVisitor nv ) {
  if ( key != null ) key = converter.coerce( key );
  if ( key2 != null ) key2 = converter.coerce( key2 );
  // Each operator becomes a range [key, key2] for acceptValues, where a null bound leaves that
  // side open; for OP_EQ both bounds are the same object.
  switch( op ) {
   // less than
   case OP_LT : key2 = decr( key ); key = null; break;
   // less than or equal
   case OP_LTEQ : key2 = key; key = null; break;
   // equal
   case OP_EQ : key2 = key; break;
   // greater than or equal
   case OP_GTEQ : key2 = null; break;
   // greater than
   case OP_GT : key = incr( key ); key2 = null; break;
   // prefix match
   case OP_STARTS_WITH : 
    key2 = new StringBuffer().append( key ).append( '\uFFFF' ).toString(); break;
   case OP_ENDS_WITH : 
    // suffix match: scan all keys and collect the nodes of the matching ones
    final String ending = key.toString();
    monitor.beginRead();
    try {
     // The shifted document id sits in the upper 32 bits of every collected value; for document id 1
     // the base is 1 << 32 = 4294967296.
     final LongSetCollector lsc = new LongSetCollector( (long)docId << 32 );
     index.acceptKeys( null , null , new Visitor() {  public boolean visit( Object o ) {
      if ( o.toString().endsWith( ending ) )  index.acceptValues( o , o , lsc );
      return false;
     }} );
     lsc.traverse( source , nv );
    }
    finally { monitor.endRead(); }
    return;
  }
  monitor.beginRead();
  try {
   // This compares identity, not equals. OP_EQ, or OP_LTEQ with a null key, takes this branch and
   // streams values straight to a node visitor; wider ranges first gather values in a
   // LongSetCollector and traverse it afterwards.
   if ( key == key2 ) index.acceptValues( key , key2 , Index.createNodeVisitor( docId , source , nv ) );
   else { 
    LongSetCollector lsc = new LongSetCollector( (long)docId << 32 );      
    index.acceptValues( key , key2 , lsc );
    lsc.traverse( source , nv );
   }
  }
  finally { monitor.endRead(); }
 }

 void selectKeys( int docId , Object key , Object key2 , Index.KeyVisitor kv ) {
  if ( key != null ) key = converter.coerce( key );
  if ( key2 != null ) key2 = converter.coerce( key2 );
  monitor.beginRead();
  try {
   index.acceptKeys( key , key2 , Index.createKeyVisitor( kv ) ); 
  }
  finally { monitor.endRead(); }
 }


 public int getKeyCount() { 
  return index.size(); 
 }

 
 public long getNodeCount() {
  final long n[] = new long[1];
  monitor.beginRead();
  try {
   // A one-element array lets the anonymous visitor add each key's value-set size to a total it
   // could not assign as a local.
   index.acceptKeys( null , null , new Visitor() { public boolean visit( Object key ) { 
    n[0] += index.getValueSetSize( key );
    return false; 
   }} );
  }
  finally { monitor.endRead(); }
  return n[0];
 }

 public short getMaxNodesPerNodeSetPage() {
  return maxNodesPerNodeSet;
 }

 
 public int getNodeCount( Object key ) { 
  monitor.beginRead();
  try { return index.getValueSetSize( key ); }
  finally { monitor.endRead(); }
 }

}
