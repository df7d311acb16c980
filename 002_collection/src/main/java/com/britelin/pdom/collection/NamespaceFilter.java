/*
 * Tests for element nodes in one namespace; the URI is interned at construction, where a null URI
 * would throw.
 */
package com.britelin.pdom.collection;

import com.britelin.xpath.XNode;

class NamespaceFilter extends NodeTest {

 String namespaceURI;

 NamespaceFilter( String namespaceURI ) {
  this.namespaceURI = namespaceURI.intern();
 }

 protected boolean matches( XNode node ) {
  return node.xIsElement() && node.xHasNamespaceURI( namespaceURI );
 }
}
