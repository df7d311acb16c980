/*
 * Node test that accepts only element nodes whose local name equals the name given at
 * construction.
 */
package com.britelin.pdom.collection;

import com.britelin.xpath.XNode;

class LocalNameTest extends NodeTest {
  String localName;
  
  public LocalNameTest(String name) {
    this.localName = name.intern();
  }
  
  protected final boolean matches(XNode node) {
    return node.xIsElement() && node.xHasLocalName(localName);
  }
}
