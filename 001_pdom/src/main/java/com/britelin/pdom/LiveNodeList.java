/*
 * Implements a live DOM NodeList by walking the subtree under root in document order and testing
 * each node with the subclass's matches; the factory methods pick the subclass from the requested
 * name and namespace. Instead of storing results, it keeps a cursor (the current node, its
 * position and its depth below root) and the length once that is known. sync drops all of this
 * whenever the document's token object changes. item moves the cursor backward or forward from
 * where it stands, and getLength runs it to the end. With index support, subtrees whose key shares
 * no bits with the name mask are never entered.
 */
package com.britelin.pdom;

import com.britelin.util.dom.Signature;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

abstract class LiveNodeList implements NodeList
{
  abstract boolean matches(PNode node);
  
  /**
   * When the length is unknown, runs the cursor to the end, counting steps; cachedLength =
   * position-- then stores the count and steps back to the last item. At position 2 in a five-item
   * list, the walk reaches null at position 5, stores 5 and parks on item 4. The depth before each
   * step is saved so it matches the node restored.
   */
  public synchronized int getLength()
  {
    synchronized (document) {
      sync();
      if (position >= cachedLength) {
        PNode next = current; PNode prev; int prevDepth;
        do {
          prevDepth = depth;
          prev = next;
          next = nextNode(next);
          position++;
        } while (next != null);
        cachedLength = position--;
        current = prev;
        depth   = prevDepth;
      }
      return(cachedLength);
    }
  }
  
  public synchronized Node item(int index)
  {
    if (index < 0) return(null);
    synchronized (document) {
      sync();
      // Rewinds one item at a time, or steps forward from the cursor. Running off the end records
      // the length and parks on the last item, so item(7) on a five-item list returns null.
      while (position > index) {
        position--;
        current = previousNode(current);
      }
      if (index == position) return(current);
      int depth;
      PNode next = current;
      PNode prev;
      do {
        depth = this.depth;
        prev = next;
        next = nextNode(next);
        position++;
      } while (position != index && next != null);
      if (next == null) {
        cachedLength = position--;
        current = prev;
        this.depth = depth;
        return(null);
      }
      return(current = next);
    }
  }

  final void sync()
  {
    // Tokens are compared by identity. A different object means the document changed, and the
    // cursor restarts before the first item.
    Object token = document.nextToken();
    if (token != cachedVersion) {
      cachedVersion = token; cachedLength = -1;
      position = -1; depth = 0; current = null;
    }
  }
  
  final PNode nextNode(PNode next)
  {
    // A null cursor restarts at root with depth 0. Root itself is never tested, only its
    // descendants.
    if (next == null) {
      next = root;
      depth = 0;
    }
    PNode node;
    PDocument doc = document;
    boolean useMask = this.useMask;
    do {
      if (! useMask || (next.getNodeKey() & mask) != 0) {
        node = (PNode)next.getFirstChild();
      } else {
        node = null;
      }
      if (node == null) {
        // depth counts levels below root, so reaching 0 while climbing ends the walk without
        // leaving the subtree.
        if (depth == 0) return(null);
        do {
          node = doc.siblingNode(next, true);
          if (node != null) break;
          if (--depth == 0) return(null);
          next = next.findRecord().getParent(doc);
        } while (true);
      } else {
        depth++;
      }
      if (matches(node)) return(node);
      next = node;
    } while (true);
  }

  final PNode previousNode(PNode next)
  {
    PNode node;
    PDocument doc = document;
    boolean useMask = this.useMask;
    do {
      // Moves in reverse document order: to the previous sibling's deepest last descendant, or
      // else to the parent, which is tested too. Reaching depth 0 means the parent is root, and
      // the walk ends.
      node = doc.siblingNode(next, false);
      if (node == null) {
        if (--depth == 0) return(null);
        node = next.findRecord().getParent(doc);
        next = node;
      } else {
        next = node;
        if (useMask && (next.getNodeKey() & mask) == 0) {
          node = null;
        } else {
          node = (PNode)next.getLastChild();
        }
        while (node != null) {
          depth++;
          next = node;
          if (useMask && (next.getNodeKey() & mask) == 0) {
            node = null;
          } else {
            node = (PNode)next.getLastChild();
          }
        }
      }
      if (matches(next)) return(next);
    } while (true);
  }
  
  static NodeList byTagName(final PDocument doc, final PNode root, String qualifiedName)
  {
    // Interning makes the == tests against "*" and the identity comparisons in matches valid. A
    // mask of -1 turns off narrowing for "*", without index support, and always for prefixed
    // names.
    qualifiedName = qualifiedName.intern();
    final long mask = ! doc.indexSupport || qualifiedName == "*" ? -1 : Signature.forElementName(qualifiedName);
    if (qualifiedName == "*") {
      return(new LiveNodeList(doc, root, mask) {
        final boolean matches(PNode node)
        {
          return(node.isElement());
        }
      });
    } else if (qualifiedName.indexOf(':') >= 0) {
      final String qname = qualifiedName;
      return(new LiveNodeList(doc, root, -1) {
        final boolean matches(PNode node)
        {
          return(node.matchesName(qname));
        }
      });
    } else {
      final String name = qualifiedName;
      return(new LiveNodeList(doc, root, mask) {
        final boolean matches(PNode node)
        {
          if (node.isNamespaced()) {
            return(node.getLocalName() == name);
          } else {
            return(node.matchesName(name));
          }
        }
      });
    }
  }
  
  /**
   * nsURI may be null and stays null, but name must not be null. "*" in either argument acts as a
   * wildcard.
   */
  static NodeList byTagNameNS(PDocument doc, PNode root, String nsURI, String name)
  {
    nsURI = nsURI == null ? nsURI : nsURI.intern();
    name  = name.intern();
    final long mask = ! doc.indexSupport || name == "*" ? -1 : Signature.forElementName(name);
    if (nsURI == "*") {
      final String name2 = name;
      if (name == "*") {
        return(new LiveNodeList(doc, root, mask) {
          boolean matches(PNode node)
          {
            return(node.isElement());
          }
        });
      }
      return(new LiveNodeList(doc, root, mask) {
        boolean matches(PNode node)
        {
          return(node.matchesLocalName(name2));
        }
      });
    } else {
      final String nsURI2 = nsURI;
      final String name2 = name;
      if (name == "*") {
        return(new LiveNodeList(doc, root, mask) {
          boolean matches(PNode node)
          {
            return(node.matchesNamespace(nsURI2));
          }
        });
      } else {
        return(new LiveNodeList(doc, root, mask) {
          boolean matches(PNode node)
          {
            return(node.matchesExpandedName(nsURI2, name2));
          }
        });
      }
    }
  }
  
  PDocument document;
  PNode     root;
  boolean   useMask;
  long      mask;
  Object    cachedVersion;
  /**
   * Index of current within the list, -1 before the first item.
   */
  int       position = -1;
  /**
   * -1 until a walk reaches the end of the list.
   */
  int       cachedLength = -1;
  PNode     current;
  /**
   * Number of levels between current and root.
   */
  int       depth;
  
  LiveNodeList(PDocument document, PNode root, long mask)
  {
    this.document = document;
    this.root = root;
    this.mask = mask;
    // Read from the document once, at construction.
    this.useMask = document.indexSupport;
  }
}
