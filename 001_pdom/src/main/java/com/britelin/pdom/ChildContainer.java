/*
 * Holds a node's child list in the page-stored tree, together with a bit mask that summarises its
 * subtree. It keeps the list, the mask and the document-order numbers consistent as children are
 * attached, inserted and removed. A single child id is stored inline as a negative count; more ids
 * go in a growable array. With index support and no deferred update, each change renumbers the
 * affected children and then, through renumber, every later node up to the root, while mask
 * changes are pushed to the ancestors. Page access is bracketed by retain or acquire calls and
 * matching releases, using the dirty variants when a record changes.
 */
package com.britelin.pdom;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

class ChildContainer extends TreeNode
{
  // count < 0: a single child whose id is -count; otherwise indices holds count child ids
  int[]   indices;
  int     count;
  /**
   * Union of this node's own mask and each child's computeMask, as rebuilt by numberNodes.
   * mergeMask only adds bits; refreshMask can also clear them.
   */
  long    mask;

  final int indexAt(int index)
  {
    // For a single-child container, index 0 is the inline id.
    if (index == 0 && count < 0) return(-count);
    return(indices[index]);
  }
  
  final int nextIndex(int index)
  {
    index++;
    // With a single child, count is negative, so this returns -1 without touching the array.
    if (index >= count) return(-1);
    return(indices[index]);
  }

  final int previousIndex(int index)
  {
    if (index == 0) return(-1);
    return(indices[index-1]);
  }
  
  final int childCount()
  {
    if (count < 0) return(1);
    return(count);
  }
  
  final void setSingleIndex(int index)
  {
    count = -index;
  }

  final boolean hasChildren()
  {
    return(count != 0);
  }
  
  boolean matchesMask(long mask)
  {
    // True only when every requested bit is present and there is at least one child.
    return(count != 0 && (mask & this.mask) == mask);
  }
  
  final boolean isSingle()
  {
    return(count < 0);
  }
  
  final void addChildIndex(int id)
  {
    // Makes room for one more id but does not store it. From empty, the id is kept inline. From
    // single, the inline id moves into a new array and count becomes 1. A full array grows by
    // half, so 4 slots become 6. The caller then writes the id and bumps count, as insertChild and
    // attachChild do.
    if (count == 0) count = -id;
    else if (count < 0) {indices = new int[3]; indices[0] = -count; count = 1;}
    else if (count == indices.length) {
      int[] indices2 = new int[Math.max(4, (count * 3)/2)];
      System.arraycopy(indices, 0, indices2, 0, count);
      indices = indices2;
    }
  }
  
  long getMask()
  {
    return(mask);
  }
  
  ChildContainer()
  {
  }
  
  ChildContainer(DataPage owner)
  {
    super(owner);
  }
  
  ChildContainer(DataPage owner, Input in, boolean masks)
    throws IOException
  {
    super(owner, in, masks);
    // Field order must match writeTo: base fields, the optional mask, the count, then the ids. A
    // count of 1 is stored as a single id and read back into the inline form.
    if (masks) mask = in.readLong();
    int count = in.readUInt();
    this.count = count;
    if (count > 0) {
      if (count == 1) {
        this.count = -in.readUInt();
      } else {
        indices = new int[count];
        in.readUInt(indices, count);
      }
    }
  }

  void writeTo(Output out, boolean masks)
    throws IOException
  {
    super.writeTo(out, masks);
    if (masks) {
      out.writeLong(mask);
    }
    // childCount turns the inline form back into 1, so the count written is never negative.
    int count = this.childCount();
    out.writeUInt(count);
    if (count > 0) {
      if (count == 1) {
        out.writeUInt(-this.count);
      } else {
        int[] indices = this.indices;
        for (int i = 0; i < count; i++) {
          out.writeUInt(indices[i]);
        }
      }
    }
  }
  
  /**
   * Follows the last child down to the deepest last descendant, whose number is the highest in the
   * subtree. With no children, the result is this node's own number.
   */
  int lastNumber(PDocument doc)
  {
    int count = this.childCount();
    if (count == 0) return(number);
    int id = indexAt(count - 1);
    DataPage page = doc.retainPage(id);
    try {
      return(page.getNodeData(id).lastNumber(doc));
    } finally {
      doc.releasePage(page);
    }
  }
  
  /**
   * Numbers the children from position first onward in pre-order, recursing into containers from
   * position 0, and returns the next unused number. For example, starting at 20 with two leaf
   * children from first 0 gives them 20 and 21 and returns 22.
   */
  int assignNumbers(PDocument doc, int nextNumber, int first)
  {
    int count = this.childCount();
    for (int i = first; i < count; i++) {
      int id = indexAt(i);
      DataPage page = doc.retainPage(id);
      try {
        TreeNode tn = page.getNodeData(id);
        tn.number = nextNumber++;
        if (tn instanceof ChildContainer) {
          nextNumber = ((ChildContainer)tn).assignNumbers(doc, nextNumber, 0);
        }
      } finally {
        doc.releaseDirtyPage(page);
      }
    }
    return(nextNumber);
  }

  final void insertChild(PNodeBase parent, PNode child, PNode before)
  {
    PDocument doc = parent.ownerDoc;
    boolean numbering = doc.indexSupport && ! doc.deferredUpdate;
    DataPage curr = doc.retainPageFor(child);
    try { 
      TreeNode currTn = child.treeNode;
      int index  = -1;
      int number = 0;
      // The new child takes over before's position and starts numbering at before's old number.
      // The loop below shifts every later id one slot to the right and updates its stored sibling
      // position.
      TreeNode beforeTn = doc.acquireData(before);
      index  = beforeTn.order;
      number = beforeTn.number;
      currTn.linkParent(parent);
      currTn.order = index;
      addChildIndex(child.index);
      if (this.count > 0) {
        int[] indices = this.indices;
        for (int i = this.count; i > index; i--) {
          doc.setSiblingIndex(indices[i] = indices[i-1], i);
        }
        this.count++;
        indices[index] = child.index;
      }
      // Skipped when this container's own number is negative. Afterwards renumber continues with
      // the nodes that follow this container in each ancestor.
      if (numbering && this.number >= 0) {
        // From position 0 an element numbers its attributes first, so the walk starts right
        // after this node's own number.
        number = assignNumbers(doc, index == 0 ? this.number + 1 : number, index);
        renumber(doc, number);
      }
      if (doc.indexSupport) mergeMask(doc, currTn);
    } finally {
      doc.releaseDirtyPage(curr);
    }
  }
  
  final void renumber(PDocument doc, int number)
  {
    // Walks upward from this node. In each ancestor it renumbers the children after the one just
    // left. For a node at order 1 it resumes at the parent's child 2, then at the grandparent's
    // child after the parent, and so on up to the root.
    PNode node = getParent(doc);
    int order = this.order + 1;
    while (node != null) {
      DataPage page = doc.retainPageFor(node);
      try {
        ChildContainer cc = (ChildContainer)node.treeNode;
        number = cc.assignNumbers(doc, number, order);
        order  = cc.order + 1;
        node   = cc.getParent(doc);
      } finally {
        doc.releasePage(page);
      }
    }
  }
  
  final void attachChild(PDocument doc, int parentId, PNode child)
  {
    boolean indexSupport = doc.indexSupport;
    boolean numbering    = indexSupport && ! doc.deferredUpdate;
    // The appended child goes right after the last numbered node of this subtree. If the deepest
    // last descendant holds 30, the child gets 31 and its own subtree starts at 32.
    int next = numbering ? lastNumber(doc) + 1 : 0;
    DataPage page = this.owner.acquireFor(child);
    try {
      TreeNode tn = child.treeNode;
      tn.number = next;
      tn.setParentId(parentId);
      addChildIndex(child.index);
      // If there was one earlier child, addChildIndex has already moved it into the array with
      // count 1, so the new id lands at slot 1 with order 1.
      if (count > 0) {
        indices[count] = child.index;
        tn.order = count++;
      } else {
        tn.order = 0;
      }
      if (numbering) {
        int number = next + 1;
        if (tn instanceof ChildContainer) {
          number = ((ChildContainer)tn).assignNumbers(doc, number, 0);
        }
        renumber(doc, number);
      }
      if (indexSupport) mergeMask(doc, tn);
    } finally {
      this.owner.releaseDirty(page);
    }
  }
  
  final void removeChild(PNodeBase parent, PNode child)
  {
    PDocument doc = parent.ownerDoc;
    boolean numbering = doc.indexSupport && ! doc.deferredUpdate;
    DataPage curr = doc.retainPageFor(child);
    try {
      TreeNode tn = child.treeNode;
      int index = tn.order;
      tn.clearParent();
      if (! numbering) {
        removeIndex(doc, index);
        return;
      }
      removeIndex(doc, index);
      // The following nodes restart at the removed child's old number, or at this node's number
      // plus one when the child was at position 0, mirroring insertChild. The child's own numbers
      // are zeroed first.
      if (this.number >= 0) {
        int number = tn.number;
        tn.resetNumber();
        number = assignNumbers(doc, index == 0 ? this.number + 1 : number, index);
        renumber(doc , number);
      }
      // Rebuilds the mask from the own attribute names and the remaining children.
      if (doc.indexSupport) refreshMask(doc);
    } finally {
      doc.releaseDirtyPage(curr);
    }
  }
  
  final void mergeMask(PDocument doc, TreeNode tn)
  {
    // Only adds bits. When nothing new appears the upward walk stops here; otherwise the parent
    // merges this node's mask in turn.
    long mask = this.mask | tn.computeMask(doc);
    if (this.mask != mask) {
      this.mask = mask;
      owner.modified = true;
      updateParent(doc);
    }
  }

  final void updateParent(PDocument doc)
  {
    // index is the parent's id plus one, so 0 means this is a root and there is nothing further to
    // update.
    if (index != 0) {
      int parentId = index - 1;
      DataPage page = this.owner.acquire(parentId);
      try {
        ChildContainer parent = (ChildContainer)page.getNodeData(parentId);
        parent.mergeMask(doc, this);
      } finally {
        this.owner.releaseDirty(page);
      }
    }
  }
    
  final void propagateMask(PDocument doc, long mask)
  {
    // Rebuilds the mask from the given starting bits and each child's mask, and stops as soon as
    // the running union reaches the stored mask. A different result is stored, and the parent is
    // refreshed the same way.
    int count = childCount();
    for (int i = 0; i < count; i++) {
      int id = indexAt(i);
      DataPage page = doc.retainPage(id);
      mask |= page.getNodeData(id).computeMask(doc);
      doc.releasePage(page);
      if (mask == this.mask) return;
    }
    if (mask != this.mask) {
      owner.modified = true;
      this.mask = mask;
      if (index != 0) {
        int parentId = index - 1;
        DataPage page = doc.retainPage(parentId);
        try {
          ChildContainer parent = (ChildContainer)page.getNodeData(parentId);
          parent.refreshMask(doc);
        } finally {
          doc.releasePage(page);
        }
      }
    }
  }
  
  final void refreshMask(PDocument doc)
  {
    propagateMask(doc, getOwnMask());
  }
  
  long getOwnMask()
  {
    return(0L);
  }
  
  long computeMask(PDocument doc)
  {
    return(mask);
  }
  
  /**
   * Renumbers the whole subtree in pre-order and rebuilds its mask: an element's attributes come
   * right after it, then its children. An element given 10 with two attributes and one text child
   * numbers them 11, 12 and 13 and returns 14. The page is marked modified only if a number or the
   * mask changed.
   */
  int numberNodes(int number)
  {
    PDocument doc = owner.document;
    boolean dirty = false;
    if (this.number != number) {
      this.number  = number;
      dirty = true;
    }
    number++;
    if (this instanceof PElement) {
      PElement el = (PElement)this;
      int count = el.attributeCount;
      for (int i = 0; i < count; i++) {
        int id = el.getChildNodeId(i);
        DataPage page = doc.retainPage(id);
        try {
          number = page.getNodeData(id).numberNodes(number);
        } finally {
          doc.releasePage(page);
        }
      }
    }
    long previous = mask;
    long mask = getOwnMask();
    int count = childCount();
    for (int i = 0; i < count; i++) {
      int id = indexAt(i);
      DataPage page = doc.retainPage(id);
      try {
        TreeNode tn = page.getNodeData(id);
        number = tn.numberNodes(number);
        mask  |= tn.computeMask(doc);
      } finally {
        doc.releasePage(page);
      }
    }
    if (previous != mask) {
      this.mask = mask;
      dirty = true;
    }
    owner.modified |= dirty;
    return(number);
  }

  /**
   * Zeroes the number of this node and of every descendant.
   */
  final void resetNumber()
  {
    this.number = 0;
    PDocument doc = owner.document;
    int count = childCount();
    for (int i = 0; i < count; i++) {
      int id = indexAt(i);
      DataPage page = doc.retainPage(id);
      try {
        page.getNodeData(id).resetNumber();
      } finally {
        doc.releasePage(page);
      }
    }
    owner.modified = true;
  }
  
  final void removeIndex(PDocument doc, int index)
  {
    // Removal can shrink the storage. A single child leaves the list empty. With two children, the
    // survivor returns to inline form, and its sibling position is set to 0 if it moved. Otherwise
    // the later ids shift left and their positions are updated.
    if (count < 0) {
      count = 0;
    } else if (count == 2) {
      count = -indices[1 - index];
      indices = null;
      if (index == 0) doc.setSiblingIndex(-this.count, 0);
    } else {
      this.count--;
      int[] indices = this.indices;
      for (int i = index; i < count; i++) {
        doc.setSiblingIndex(indices[i] = indices[i+1], i);
      }
    }
  }
  
  final int appendIndex(int id)
  {
    // Returns the position given to id: 0 when the list was empty, 1 when moving from a single
    // inline child, otherwise the old count.
    if (count == 0) {
      count = -id;
      return(0);
    }
    if (count < 0) {
      indices = new int[3];
      indices[0] = -count; indices[1] = id;
      count = 2;
      return(1);
    } else if (count == indices.length) {
      int[] indices2 = new int[Math.max(4, (count * 3)/2)];
      System.arraycopy(indices, 0, indices2, 0, count);
      indices = indices2;
    }
    indices[count] = id;
    return(count++);
  }
  
  final static int[] emptyIndices = new int[0];
  
  static int nextId;
}
