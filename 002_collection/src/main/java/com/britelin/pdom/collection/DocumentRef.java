/*
 * Holds one document of a collection open. Construction registers a listener on the collection's
 * documentLock that refuses lock events naming this document. The PDOM is opened on first use and
 * cached, and close unregisters the listener and releases the collection.
 */
package com.britelin.pdom.collection;

import com.britelin.pdom.PDOM;
import com.britelin.util.Lock;

import org.w3c.dom.Document;

public class DocumentRef {
   
 static class DocumentRefImpl implements Lock.Listener {
    
  PDOMCollection collection;
  int documentId;
  PDOM pdom;
  String name;
 
  DocumentRefImpl( PDOMCollection collection , String name , int id ) {
   this.collection = collection;
   this.name = name;
   documentId = id;
   collection.impl.documentLock.addListener( this );
  }
  
  // events that concern this document are not allowed while it is open
  public boolean allows( Lock.Event event ) {
   return event instanceof PDOMCollectionImpl.NameIdLock ?
      !( (PDOMCollectionImpl.NameIdLock)event ).name.equals( name )
    : event instanceof PDOMCollectionImpl.NameIdKey ? 
      !( (PDOMCollectionImpl.NameIdKey)event ).name.equals( name )
    : true ;
  }

  final PDOM loadDocument() {
   // The document is opened at most once per reference; later calls reuse the cached PDOM.
   if ( pdom ==  null ) 
    pdom = collection.impl.openDocument( name , documentId );
   return pdom;
  }
  
  final void close() {
   collection.impl.documentLock.removeListener( this );
   collection.release();
  }
 }
 
 DocumentRefImpl impl;
 
 public DocumentRef( PDOMCollection collection , String name , int id ) {
  impl = new DocumentRefImpl( collection , name , id );
 }
 
 protected void finalize() {
  close();
 }
 
 /**
  * The null check makes close idempotent, so finalize after an explicit close does nothing.
  */
 public synchronized void close() {
  if ( impl != null ) {
   impl.close();
   impl = null;
  }
 }
 
 public synchronized Document getDocument() {
  return impl.loadDocument().getDocument();
 }
 
 public synchronized String getName() {
  return impl.name;
 }
 
 public synchronized PDOM getPDOM() {
  return impl.loadDocument();
 }
}
