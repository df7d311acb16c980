/*
 * Base record for every node stored on a data page. It holds the parent link, the position among
 * the parent's children, the document-order number and the owning page. Subclasses override the
 * mask and child hooks, which here report no children and an empty mask. numberNodes and
 * resetNumber mark the owning page modified when they change the number.
 */
package com.britelin.pdom;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

abstract class TreeNode
{
  /**
   *  index:  0   no parent
   *         n+1  parent is the node with document id 'n'
   **/
  
  final PNodeBase getParent(PDocument doc)
  {
    if (this.index == 0) return(null);
    return((PNodeBase)doc.getNode(this.index - 1));
  }
    
  final void clearParent()
  {
    this.index = 0;
  }
  
  final void linkParent(PNodeBase parent)
  {
    this.index = ((PNode)parent).index + 1;
  }
  
  final void setParentId(int parentId)
  {
    this.index = parentId + 1;
  }
  
  long getMask()
  {
    return(0);
  }
  
  long computeMask(PDocument doc)
  {
    return(0);
  }
  
  boolean hasChildren()
  {
    return(false);
  }
  
  boolean matchesMask(long mask)
  {
    return(false);
  }
  
  int getPrefixIndex()
  {
    return(0);
  }
  
  int getUriIndex()
  {
    return(0);
  }

  final int getNumber()
  {
    return(number);
  }
  
  int lastNumber(PDocument doc)
  {
    return(number);
  }
  
  void resetNumber()
  {
    this.number = 0;
    owner.modified = true;
  }
 
  /**
   * Leaf case of the pre-order walk: it takes the given number and returns the next one, so 7 in
   * gives 8 out.
   */
  int numberNodes(int number)
  {
    if (this.number != number) {
      this.number  = number;
      this.owner.modified = true;
    }
    return(number+1);
  }
  
  /**
   * Writes index, order and, when numbering, number. The stream constructor reads them in the same
   * order under the same flag.
   */
  void writeTo(Output out, boolean numbering)
    throws IOException
  {
    out.writeUInt(index);
    out.writeUInt(order);
    if (numbering) out.writeUInt(number);
  }

  TreeNode(DataPage owner, Input in, boolean numbering)
    throws IOException
  {
    this.owner = owner;
    this.index = in.readUInt();
    this.order = in.readUInt();
    if (numbering) this.number = in.readUInt();
  }
  
  TreeNode(DataPage owner)
  {
    this.owner = owner;
  }

  TreeNode()
  {
  }
  
  // parent's node id plus one, zero if there is no parent
  int index;
  
  /**
   * Position among the parent's children; ChildContainer sets it when a child is attached or
   * inserted.
   */
  int order;
  
  int number;
  
  DataPage owner;
}
