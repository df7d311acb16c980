/*
 * Represents a DOM document fragment on the shared child-container node. For XPath it is its own
 * root, has no parent and does not count as a member of the document tree.
 */
package com.britelin.pdom;

import com.britelin.xpath.XNode;

import org.w3c.dom.DocumentFragment;

class FragmentNode extends PNodeBase implements DocumentFragment
{
  FragmentNode(PDocument doc, int nodeId, ChildContainer tn)
  {
    super(doc, nodeId, tn);
  }

  public String getNodeName()
  {
    return("#document-fragment");
  }

  public short getNodeType()
  {
    return DOCUMENT_FRAGMENT_NODE;
  }
  
  // XNode Interface
  
  public XNode xparent()
  {
    return(null);
  }
  
  public boolean xIsRoot()
  {
    return(true);
  }
  
  public boolean xIsTreeMember()
  {
    return(false);
  }
  
  public XNode xroot()
  {
    return(this);
  }
  
}
