/*
 * Implements the child-bearing part of a paged DOM node. DOM child edits are passed to the owning
 * PDocument, while reads and traversals go through the node's ChildContainer record, whose count,
 * indices and mask describe the children. Child positions are global slots, and position >>
 * DataPage.PAGE_SHIFT names the DataPage that holds the node. Every traversal keeps the pages it
 * touches retained through the document's retainPage, swapPage, pageForNode and releasePage calls,
 * and releases them in finally blocks. A count of zero means no children, and a negative count
 * stands for a single child whose position is the negated count. When the document has index
 * support, the container's mask lets a name mask rule out a child list or subtree before any child
 * is read.
 */
package com.britelin.pdom;

import com.britelin.xpath.XNode;
import com.britelin.xpath.XNodeIterator;
import com.britelin.xpath.XNodeVisitor;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Shared by node kinds whose record is a ChildContainer; every cast of treeNode or findRecord()
 * below relies on that.
 */
abstract class PNodeBase extends PNode {
  PNodeBase(PDocument doc, int index, ChildContainer record) {
    super(doc, index, record);
  }

  /**
   * Returns -1 when the document keeps no index. Otherwise it returns the child-name mask of this
   * node's container, read from the loaded treeNode or, when that is null, from findRecord().
   */
  @Override
  public long xsignature() {
    if (!ownerDoc.indexSupport)
      return -1;
    ChildContainer ct;

    if (treeNode != null)
      ct = (ChildContainer) treeNode;
    else
      ct = (ChildContainer) findRecord();
    return ct.mask;
  }

  /**
   * Decides whether a node may become a child. The six listed types pass and any other type fails.
   * A document fragment passes only when each of its children passes the same recursive test, so
   * an empty fragment passes.
   */
  boolean isNodeTypeSupported(Node node) {
    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE:
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
      case Node.ENTITY_REFERENCE_NODE:
      case Node.PROCESSING_INSTRUCTION_NODE:
      case Node.COMMENT_NODE:
        return true;
      case Node.DOCUMENT_FRAGMENT_NODE:
        Node child = node.getFirstChild();
        while (child != null) {
          if (!isNodeTypeSupported(child))
            return false;
          child = child.getNextSibling();
        }
        return true;
      default:
        return false;
    }
  }

  /**
   * Both edges come from the document; the boolean selects the first child (true) or the last
   * child (false).
   */
  @Override
  public Node getFirstChild() {
    return ownerDoc.edgeChild(this, true);
  }

  @Override
  public Node getLastChild() {
    return ownerDoc.edgeChild(this, false);
  }

  @Override
  public boolean hasChildNodes() {
    return ((ChildContainer) findRecord()).hasChildren();
  }

  @Override
  public Node appendChild(Node newChild) throws DOMException {
    ownerDoc.appendChildInternal(this, newChild);
    return newChild;
  }

  @Override
  public Node insertBefore(Node newChild, Node refChild) throws DOMException {
    // A null reference child means append, as in DOM insertBefore.
    if (refChild == null)
      ownerDoc.appendChildInternal(this, newChild);
    else
      ownerDoc.insertBeforeInternal(this, newChild, refChild);
    return newChild;
  }

  @Override
  public Node removeChild(Node oldChild) throws DOMException {
    ownerDoc.removeChildInternal(this, oldChild);
    return oldChild;
  }

  /**
   * Holding the document lock, it checks that newChild belongs to this document and that oldChild
   * is a child of this node before changing anything, so a failed check leaves the tree untouched.
   */
  @Override
  public Node replaceChild(Node newChild, Node oldChild) throws DOMException {

    synchronized (ownerDoc) {
      if (!ownerDoc.equals(newChild.getOwnerDocument()))
        PDocument.throwWrongDocument();

      if (!this.equals(oldChild.getParentNode()))
        PDocument.throwNotFound();
      // The next sibling is captured before removal so the new child lands in the old child's
      // slot. When oldChild was last, next is null and insertBefore appends.
      final Node next = oldChild.getNextSibling();
      final Node res = removeChild(oldChild);
      insertBefore(newChild, next);
      return res;
    }
  }

  /**
   * The list keeps no snapshot: each getLength and item call reads the current record, so it
   * reflects later edits.
   */
  @Override
  public NodeList getChildNodes() {
    return new NodeList() {
      public int getLength() {
        return ((ChildContainer) findRecord()).childCount();
      }

      public Node item(int index) {
        return ownerDoc.getChildAt(PNodeBase.this, index);
      }
    };
  }

  /**
   * Drops empty text children, merges each run of adjacent text children into the first one, then
   * recurses into every child. Example: children Text "a", Text "b", Element e become Text "ab",
   * e, and then e is normalized.
   */
  @Override
  public void normalize() {
    Node node = getFirstChild();
    while (node != null) {
      Node next = node.getNextSibling();
      if (node.getNodeType() == TEXT_NODE) {
        if ("".equals(node.getNodeValue()))
          removeChild(node);
        else {
          // next is read again after each removal, so the loop stops at the first non-text sibling
          // or at the end of the children.
          while (next != null && next.getNodeType() == TEXT_NODE) {
            ((Text) node).appendData(next.getNodeValue());
            removeChild(next);
            next = node.getNextSibling();
          }
        }
      }

      // Each child is normalized recursively after the text merge.
      node.normalize();

      node = next;
    }
  }

  // depth-first walk from the last child backwards; a parent is visited after its children
  final boolean visitDescendantsReverse(long key, XNodeVisitor matcher, ChildContainer this_tree, PDocument doc) {
    // level counts the containers entered below this node, and parent_pos is the position of the
    // node that owns tree, which is visited once tree is exhausted. The walk starts at this node's
    // last child, with that child's page retained.
    int level = 0;
    int parent_pos = index;
    ChildContainer tree = this_tree;
    int i = tree.indexAt(tree.childCount() - 1);
    PNode child = doc.retainPage(i).getNode(i);
    DataPage[] pages = doc.pages;
    boolean res;

    try {
      descend:
      while (true) {
        TreeNode child_tree = child.treeNode;
        // A child whose container matches the key is entered before it is visited, retaining the
        // page of its last child, so its descendants come first.
        if (child_tree.matchesMask(key)) {
          level++;
          parent_pos = i;
          tree = (ChildContainer) child_tree;
          i = tree.indexAt(tree.childCount() - 1);
          child = doc.retainPage(i).getNode(i);
          continue;
        }
        if (matcher.visit(child)) {
          res = true;
          break;
        }
        // Otherwise the child is visited and the walk steps to the previous sibling. pageForNode
        // keeps the single page held for this level and changes it when the sibling lives on
        // another page.
        i = tree.previousIndex(child_tree.order);
        if (i >= 0) {
          child = doc.pageForNode(child_tree.owner, i).getNode(i);
          continue;
        }
        // No earlier sibling is left, so this level's page is released and the walk climbs.
        doc.releasePage(child_tree.owner);
        // The child's page is released, so child is cleared and finally does not release it again.
        child = null;
        while (true) {
          // Back at the level where the walk started, every descendant has been visited and none
          // matched.
          if (level-- <= 0) {
            res = false;
            break descend;
          }
          // The owner of the exhausted container is visited now, after all its descendants.
          if (matcher.visit(pages[parent_pos >> DataPage.PAGE_SHIFT].getNode(parent_pos))) {
            res = true;
            // the visited parent's page is still held, so finally releases its level too
            level++;
            break descend;
          }

          // tree.index - 1 is the position of the node whose container holds tree. Climbing reads
          // that container and continues from the sibling just before the finished subtree.
          int order = tree.order;
          parent_pos = tree.index - 1;
          DataPage parentPage = tree.owner;
          tree = (ChildContainer) pages[parent_pos >> DataPage.PAGE_SHIFT].getNodeData(parent_pos);
          i = tree.previousIndex(order);
          if (i >= 0) {
            child = doc.pageForNode(parentPage, i).getNode(i);
            break;
          }
          doc.releasePage(parentPage);
        }
      }
    } finally {
      // The walk stopped early, so one retained page may still be held for the current child and
      // one for each level entered. Release them from the innermost level outward.
      if (child != null)
        doc.releasePage(child.treeNode.owner);
      // Each pass releases the page held for tree's level, then moves tree to its enclosing
      // container. A negative pos means no enclosing container is left.
      while (level-- > 0) {
        doc.releasePage(tree.owner);
        int pos = tree.index - 1;
        if (pos >= 0)
          tree = (ChildContainer) pages[pos >> DataPage.PAGE_SHIFT].getNodeData(pos);
      }
    }
    return res;
  }

  /**
   * visit all the children and their children down to unlimited depth
   *
   * @param nameMask (inclusive mask) of names' vocabularly indexes
   * @param matcher  visitor, accepting nodes passing search criteria
   * @param reverse  walk the children from the last to the first
   */
  public boolean acceptDescendantVisitor(long nameMask, XNodeVisitor matcher, boolean reverse) {
    // Without index support the key is 0. The node's page is retained before treeNode is read, and
    // it is released whatever the walk returns or throws.
    final PDocument doc = ownerDoc;
    final long key = doc.indexSupport ? nameMask : 0;
    DataPage this_page = doc.retainPageFor(this);
    ChildContainer this_tree = (ChildContainer) treeNode;
    try {
      // When this node's own container fails the key, no descendant is walked and the result is
      // false.
      if (!this_tree.matchesMask(key))
        return false;
      if (reverse)
        return visitDescendantsReverse(key, matcher, this_tree, doc);
      else
        return visitDescendantsForward(key, matcher, this_tree, doc);
    } finally {
      doc.releasePage(this_page);
    }
  }

  // depth-first walk from the first child; a parent is visited before its children
  final boolean visitDescendantsForward(long key, XNodeVisitor matcher, ChildContainer tree, PDocument doc) {
    // Pre-order counterpart of the reverse walk: each child is visited before its container is
    // entered, and nextIndex moves to the following sibling.
    int level = 0;
    int parent_pos = index;
    int i = tree.indexAt(0);
    PNode child = doc.retainPage(i).getNode(i);
    DataPage[] pages = doc.pages;
    boolean res;

    try {
      try {
        // The loop ends as soon as the visitor returns true. The finally block then releases the
        // retained pages, innermost level first.
        while (!matcher.visit(child)) {
          TreeNode child_tree = child.treeNode;
          if (child_tree.matchesMask(key)) {
            level++;
            parent_pos = i;
            tree = (ChildContainer) child_tree;
            i = tree.indexAt(0);
            child = doc.retainPage(i).getNode(i);
            continue;
          }
          i = tree.nextIndex(child_tree.order);
          if (i >= 0) {
            child = doc.pageForNode(child_tree.owner, i).getNode(i);
            continue;
          }
          doc.releasePage(child_tree.owner);
          while (true) {
            // Climbing past the starting level means every descendant was visited without a match.
            // child is cleared because all its pages are already released, so finally releases
            // nothing more.
            if (level-- <= 0) {
              child = null;
              return false;
            }
            int order = tree.order;
            int pos = tree.index - 1;
            DataPage parentPage = tree.owner;
            tree = (ChildContainer) pages[pos >> DataPage.PAGE_SHIFT].getNodeData(pos);
            i = tree.nextIndex(order);
            if (i >= 0) {
              child = doc.pageForNode(parentPage, i).getNode(i);
              break;
            }
            doc.releasePage(parentPage);
          }
        }
        res = true;
      } catch (RuntimeException e) {
        e.printStackTrace();
        throw e;
      }
    } finally {
      // Only a walk that stopped early still holds pages: one for the current child and one for
      // each entered level.
      if (child != null) {
        doc.releasePage(child.treeNode.owner);
        while (level-- > 0) {
          doc.releasePage(tree.owner);
          int pos = tree.index - 1;
          if (pos >= 0)
            tree = (ChildContainer) pages[pos >> DataPage.PAGE_SHIFT].getNodeData(pos);
        }
      }
    }
    return res;
  }

  /**
   * True when the record is not loaded, because the count is then unknown, or when the count is
   * nonzero, which includes the negative single-child form.
   */
  public boolean xMayBeHasChildren() {
    ChildContainer this_tree = (ChildContainer) treeNode;
    return this_tree == null || this_tree.count != 0;
  }

  /**
   * Empty without children, the single child's string for a negative count, and otherwise a
   * forward walk with key 0 that feeds the string visitor, whose toString gives the result.
   */
  public String xstring() {
    DataPage this_page = ownerDoc.retainPageFor(this);
    ChildContainer this_tree = (ChildContainer) treeNode;

    try {
      if (this_tree.count == 0)
        return "";
      if (this_tree.count < 0)
        return ownerDoc.getNodeLoaded(-this_tree.count).xstring();
      XNodeVisitor visitor = XNode.getXStringVisitor();
      this.visitDescendantsForward(0, visitor, this_tree, ownerDoc);
      return visitor.toString();

    } finally {
      ownerDoc.releasePage(this_page);
    }
  }

  /**
   * Visits children in index order until the visitor returns true, holding one retained page at a
   * time.
   */
  final boolean visitChildrenForward(long nameMask, XNodeVisitor visitor) {
    PDocument doc = ownerDoc;
    DataPage this_page = doc.retainPageFor(this);

    try {
      ChildContainer this_tree = (ChildContainer) treeNode;
      int cnt = this_tree.count;
      if (cnt == 0)//no children at all
        return false;
      //namespace + structure matching
      if (nameMask != 0 && doc.indexSupport) {
        long key = this_tree.mask;
        if ((nameMask & key) != nameMask)
          return false;
      }

      if (cnt < 0)//asking for document single child
        return visitor.visit(doc.getNodeLoaded(-cnt));

      for (int i = 0; i < cnt; i++) {
        int pos = this_tree.indices[i];
        // pos >> PAGE_SHIFT is the child's page number. swapPage returns the page to hold next,
        // and that page is the one finally releases.
        if (pos >> DataPage.PAGE_SHIFT != this_page.pageIndex)
          this_page = doc.swapPage(this_page, pos);

        if (visitor.visit(this_page.getNode(pos))) {
          return true;
        }

      }
      return false;
    } finally {
      doc.releasePage(this_page);
    }
  }

  /**
   * treeNode may be null here; in that case the page is retained first so that the record can be
   * read. Otherwise retention is put off until children are actually read, which the empty, masked
   * and single-child cases never do.
   */
  final boolean visitChildrenReverse(long nameMask, XNodeVisitor visitor) {
    ChildContainer this_tree = (ChildContainer) treeNode;
    PDocument doc = ownerDoc;
    DataPage this_page;

    this_page = null;
    int cnt;
    try {
      if (this_tree == null) {
        this_page = doc.retainPageFor(this);//explicite closing at final clause!
        this_tree = (ChildContainer) treeNode;
      }
      cnt = this_tree.count;

      if (cnt == 0)//no children at all
        return false;
      //namespace + structure matching
      if (nameMask != 0 && doc.indexSupport) {
        long key = this_tree.mask;
        if ((nameMask & key) != nameMask)
          return false;
      }

      if (cnt < 0)//asking for document single child
        return visitor.visit(doc.getNodeLoaded(-cnt));

      if (this_page == null)//still not retained childRoot page?!
        this_page = doc.retainPageFor(this);//explicite closing at final clause!

      // cnt counts down, so indices are read from the last child to the first.
      while (cnt-- > 0) {
        int pos = this_tree.indices[cnt];
        if (pos >> DataPage.PAGE_SHIFT != this_page.pageIndex)
          this_page = doc.swapPage(this_page, pos);

        if (visitor.visit(this_page.getNode(pos))) {
          return true;
        }
      }
      return false;

    } finally {
      if (this_page != null)
        doc.releasePage(this_page);
    }
  }

  /**
   * visitor interface application
   *
   * @param nameMask matching key (local) name bit pattern, 0 matches any child
   * @param visitor  visitor, accepting the child nodes
   * @param reverse  visit the children from the last to the first
   */
  public boolean acceptChildVisitor(long nameMask, XNodeVisitor visitor, boolean reverse) {
    if (reverse)
      return visitChildrenReverse(nameMask, visitor);
    return visitChildrenForward(nameMask, visitor);
  }


  /**
   * iterator generator
   *
   * @return iterator over all child nodes
   */
  public XNodeIterator xchildren() {
    return xchildren(0, false);
  }


  /**
   * iterator generator
   *
   * @param nameMask matching key (local) name bit pattern, 0 matches any child
   * @param reverse  iterate from the last child to the first
   * @return iterator over the filtered list of child nodes
   */
  public XNodeIterator xchildren(long nameMask, boolean reverse) {
    int cnt;
    DataPage this_page;
    int childIndices[];
    PDocument doc = ownerDoc;
    // This page is either released in finally or, once closePage is false, handed to the returned
    // iterator, which then owns it until release.
    this_page = doc.retainPageFor(this);//explicite closing at final clause!

    boolean closePage = true;
    try {
      ChildContainer this_tree = (ChildContainer) treeNode;
      cnt = this_tree.count;

      if (cnt == 0)//no children at all
        return XNodeIterator.EMPTY;

      //namespace + structure matching
      if (nameMask != 0 && doc.indexSupport) {
        long key = this_tree.mask;
        if ((nameMask & key) != nameMask)
          return XNodeIterator.EMPTY;
      }

      if (cnt < 0)//asking for document single child
        return XNodeIterator.forNode(doc.getNodeLoaded(-cnt));

      // From here the page belongs to the iterator, so finally must not release it. The iterator
      // keeps the indices array and the count read now.
      closePage = false;
      childIndices = this_tree.indices;
      if (reverse)
        return new XNodeIterator() {
          DataPage current = this_page;
          int remaining = cnt;

          @Override
          public final XNode next() {
            if (remaining > 0) {
              // remaining is pre-decremented, so the last child comes first and next returns null
              // after all cnt children have been returned.
              int pos = childIndices[--remaining];
              if (pos >> DataPage.PAGE_SHIFT != current.pageIndex)
                current = doc.swapPage(current, pos);
              return current.getNode(pos);
            }
            return null;
          }

          // current is cleared after release, so a second call or finalize does not release the
          // page again.
          public final synchronized void release() {
            if (current != null)
              doc.releasePage(current);
            current = null;
          }

          protected final void finalize() throws Throwable {
            if (current != null)
              release();
          }
        };
      return new XNodeIterator() {
        DataPage current = this_page;
        int index = 0;

        @Override
        public final XNode next() {
          if (index < cnt) {
            int pos = childIndices[index++];
            if (pos >> DataPage.PAGE_SHIFT != current.pageIndex)
              current = doc.swapPage(current, pos);
            return current.getNode(pos);
          }
          return null;
        }

        public final synchronized void release() {
          if (current != null)
            doc.releasePage(current);
          current = null;
        }

        protected final void finalize() throws Throwable {
          if (current != null)
            release();
        }
      };

    } finally {
      if (closePage)//page not handed over to an iterator
        doc.releasePage(this_page);
    }
  }

  /**
   * Visits the siblings on one side of the child at slot pos of this container's indices, stopping
   * when the visitor returns true. It takes over page_in: whichever page is held at the end,
   * including page_in on an early return, is released in finally.
   */
  boolean visitSiblings(long mask, DataPage page_in, XNodeVisitor visitor, int pos, boolean preceding, boolean reverse) {
    DataPage curPage = page_in;
    ChildContainer this_tree = (ChildContainer) treeNode;
    PDocument doc = ownerDoc;

    try {
      int cnt = this_tree.count;

      // A zero or negative count leaves no indices list to walk.
      if (cnt <= 0)//no children at all or document single child
        return false;

      if (mask != 0 && doc.indexSupport) {
        long key = this_tree.mask;
        if ((mask & key) != mask)
          return false;
      }

      int indices[] = this_tree.indices;
      int i, end, inc;
      // Example with cnt 5 and pos 2: preceding walks slots 1,0, or 0,1 with reverse; following
      // walks 3,4, or 4,3 with reverse. The first and last slots return early because their range
      // is empty and a do-while body always runs once.
      if (preceding) {
        if (pos == 0)
          return false;
        if (reverse) {
          i = 0;
          end = pos;
          inc = 1;
        } else {
          i = pos - 1;
          end = -1;
          inc = -1;
        }
      } else {
        if (pos == cnt - 1)
          return false;
        if (reverse) {
          i = cnt - 1;
          end = pos;
          inc = -1;
        } else {
          i = pos + 1;
          end = cnt;
          inc = 1;
        }
      }

      // i advances before the visit, so the loop stops right after visiting the slot next to end.
      do {
        int index = indices[i];
        i += inc;
        if (index >> DataPage.PAGE_SHIFT != curPage.pageIndex)
          curPage = doc.swapPage(curPage, index);

        if (visitor.visit(curPage.getNode(index)))
          return true;

      } while (i != end);

      return false;

    } finally {
      doc.releasePage(curPage);
    }
  }

}
