/*
 * Tests for element nodes with a given namespace URI and local name, both interned once at
 * construction; a null URI stays null.
 */
package com.britelin.pdom.collection;

import com.britelin.xpath.XNode;

class ExpandedNameFilter extends NodeTest {
 
 String namespaceURI;
 String localName; 
 
 ExpandedNameFilter( String localName , String namespaceURI ) {
  this.localName = localName.intern(); 
  this.namespaceURI = namespaceURI == null ? null : namespaceURI.intern() ;
 }
 
 protected final boolean matches(  XNode node ) {
  return node.xIsElementWithExpandedName( namespaceURI , localName );
 }
}
