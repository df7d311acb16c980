/*
 * Gives callers a view of a collection's documents while holding a shared documentLock from
 * construction until close. Names are loaded once into an array and cleared after each add or
 * remove, so indexes refer to the list as last loaded. Removing or saving drops the shared lock
 * around the owner's call and takes it back in finally. The public methods are synchronized and
 * delegate to CollectionImpl, which close discards.
 */
package com.britelin.pdom.collection;

import com.britelin.util.Lock;

import java.io.File;
import java.util.Vector;

public class DocumentCollection {

 static class CollectionImpl implements Lock.Listener {

  PDOMCollectionImpl owner;
  PDOMCollection collection;
  String names[];

  CollectionImpl( PDOMCollectionImpl owner ) {
   this.owner = owner;
   owner.documentLock.acquireShared();
   collection = owner.getFacade();
  }

  final void close() {
   owner.documentLock.releaseShared();
   collection.release();
  }

  /**
   * Answers false for every lock event offered to it.
   */
  public boolean allows( Lock.Event event ) {
   return false;
  }

  /**
   * A null array means the names are not yet loaded; the owner's Vector is copied so later calls
   * index a fixed snapshot.
   */
  final void loadNames() {
   if( names == null ) {
    Vector names = owner.listDocumentNames();
    this.names = new String[ names.size() ];
    names.copyInto( this.names );
   }
  }
  
  final int size() {
   loadNames();
   return names.length;      
  }

  final DocumentRef openDocument( String name ) {
   int id = owner.getDocumentId( name );
   if ( id < 0 ) return null;
   return new DocumentRef( owner.getFacade() , name , id );      
  }

  final DocumentRef openDocumentAt( int idx ) {
   loadNames();
   String name = nameAt( idx );
   return name != null ? openDocument( name ) : null;
  }

  final String nameAt( int idx ) {
   loadNames();
   return idx < 0 || idx >= names.length ? null : names[idx];
  }

  final void removeAt( int idx ) {
   String name = nameAt( idx );
   // nameAt has already loaded names and checked idx, so names[idx] is in range here.
   if ( name != null ) 
    removeByName( names[idx] );
  }

  final void removeByName( String name ) {
   // The shared hold is given up for the owner's call and reacquired in finally even if removal
   // throws; names is reset only when removal succeeds.
   owner.documentLock.releaseShared();
   try {
    owner.removeDocument(  name );
    names = null;
   }
   finally { 
    owner.documentLock.acquireShared();
   }         
  }

  final void saveDocument( String name ,  File f ){
   // As in removal, the lock is taken back in finally even if saving throws.
   owner.documentLock.releaseShared(); 
   try {
    owner.addDocument( name , f );
    names = null;
   }
   finally {
    owner.documentLock.acquireShared();     
   }
  }

 }

 CollectionImpl impl;

 DocumentCollection( PDOMCollectionImpl owner ) {
  impl = new CollectionImpl( owner );
 }

 protected void finalize() {
  close();
 }

 /**
  * The null check makes repeated calls, including the one from finalize, release the lock and the
  * collection only once.
  */
 public synchronized void close() {
  if ( impl != null ) {
   impl.close();
   impl = null;
  }
 }

 public synchronized int size() {
  return impl.size();
 }

 public synchronized DocumentRef getDocument( String name ) {
  return impl.openDocument( name );
 }

 public synchronized DocumentRef getDocumentAt( int idx ) {
  return impl.openDocumentAt( idx );
 }

 public synchronized String getName( int idx ) {
  return impl.nameAt( idx );
 }

 public synchronized void removeAt( int idx ) {
  impl.removeAt( idx );
 }

 public synchronized void removeByName( String name ) {
  impl.removeByName( name );
 }

 public synchronized void saveDocument( String name ,  File f ){
  impl.saveDocument( name , f );
 }


}
