package com.britelin.pdom.collection;

import com.britelin.xpath.XNode;

import org.w3c.dom.Node;

/**
 * Base class of the node tests used by the collection.
 */
abstract class NodeTest extends com.britelin.pdom.NodeFilter {
  /** answers true iff the given node matches this test */
  abstract boolean matches(XNode node);

  static String localNameOf(Node node) {
    // falls back to the node name when no local name is available
    String ln = node.getLocalName();
    // A null local name, as for nodes created without namespace support, falls back to the
    // qualified node name.
    return ln != null ? ln : node.getNodeName();
  }
}
