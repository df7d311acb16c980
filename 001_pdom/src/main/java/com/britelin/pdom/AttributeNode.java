/*
 * Represents a namespace-aware DOM attribute. Its namespace URI is fixed at construction. Its
 * prefix lives in the page-stored AttributeData record as an index into the owning document's
 * prefixes table. getNodeName builds the qualified name on demand from that index and the local
 * name, and setPrefix validates a new prefix before rewriting the index under the document lock.
 * The matching methods compare strings by identity, so every name and URI passed to them must be
 * interned, as the LiveNodeList factories do.
 */
package com.britelin.pdom;

import com.britelin.util.dom.XmlNames;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

import org.w3c.dom.DOMException;

class AttributeNode extends PAttr
{
  AttributeNode(PDocument doc, int nodeId, PAttr.AttributeData td, String name, String nsURI)
  {
    super(doc, nodeId, td, name);
    this.namespaceUri = nsURI;
  }
  
  AttributeNode(PDocument doc, int nodeId, int nameId, int prefixIndex, int uriIndex, String value, boolean specified, String name, String nsURI)
  {
    super(doc, nodeId, new AttributeData(nameId, prefixIndex, uriIndex, value, specified), name);
    this.namespaceUri = nsURI;    
  }
  
  boolean isNamespaced()
  {
    return(true);
  }
  
  
  public final String getName()
  {
    return(getNodeName());
  }
  
  public final String getNodeName()
  {
    int prefixIndex = getAttrData().prefixIndex;
    if (prefixIndex == 0) return(super.getName());
    // Prefix index 0 means no prefix. Otherwise the table entry is joined to the local name, so
    // prefix "xlink" with local name "href" gives "xlink:href".
    return(ownerDoc.prefixes[prefixIndex] + ':' + super.getName());
  }
  
  public String getNamespaceURI()
  {
    return(namespaceUri);
  }
  
  public String getLocalName()
  {
    return(attrName);
  }
  
  public void setPrefix(String prefix) throws DOMException
  {
    // Interning allows the == comparisons against the reserved prefixes below; null removes the
    // prefix.
    prefix = (prefix == null) ? null : prefix.intern();
    // A prefix that fails isUnqualifiedName is a NAMESPACE_ERR, unless it is not a valid name at
    // all, which gives INVALID_CHARACTER_ERR instead.
    if (prefix != null && ! XmlNames.isUnqualifiedName(prefix)) {
      if (! XmlNames.isName(prefix)) {
        throw new PDOMException(DOMException.INVALID_CHARACTER_ERR, "");
      }
      throw new PDOMException(DOMException.NAMESPACE_ERR, "");
    }
    // The reserved prefixes must match their fixed namespaces, and the URI tests use identity, so
    // they succeed only when the stored URI is the interned literal. An attribute whose local name
    // is xmlns rejects every other prefix, null included.
    if (prefix == "xml" || prefix == "xmlns") {
      String namespaceURI = getNamespaceURI();
      if (prefix == "xml") {
        if (namespaceURI != "http://www.w3.org/XML/1998/namespace")
          throw new PDOMException(DOMException.NAMESPACE_ERR, "");
      } else if (namespaceURI != "http://www.w3.org/2000/xmlns/") {
        throw new PDOMException(DOMException.NAMESPACE_ERR, "");
      }
    } else if (this.getLocalName() == "xmlns") {
      throw new PDOMException(DOMException.NAMESPACE_ERR, "");
    }
    // Under the document lock, the write check, the prefix lookup and the record update happen as
    // one step. The page is retained before prefixIndex changes and released as dirty, so the
    // change is kept.
    synchronized (ownerDoc) {
      ownerDoc.checkWritable();
      int prefixIndex = ownerDoc.lookupPrefix(prefix, true);
      DataPage owner  = ownerDoc.retainPageFor(this);
      getAttrData().prefixIndex = prefixIndex;
      ownerDoc.releaseDirtyPage(owner);
    }
  }
  
  public String getPrefix()
  {
    // Reads the table entry even for index 0, so an unprefixed attribute returns whatever slot 0
    // holds.
    return(ownerDoc.prefixes[getAttrData().prefixIndex]);
  }

  boolean matchesExpandedName(String nsURI, String name)
  {
    // Identity comparison, so both arguments must be interned; byTagNameNS interns them before it
    // calls this.
    return(this.namespaceUri == nsURI && this.attrName == name);
  }
  
  public boolean xIsAttributeWithExpandedName(String nsURI, String name)
  {
    return(this.namespaceUri == nsURI && this.attrName == name);
  }
  
  public String xNamespaceURI()
  {
    return(namespaceUri);
  }
  
  public String xPrefix()
  {
    return(ownerDoc.prefixes[getAttrData().prefixIndex]);
  }
  
  boolean matchesLocalName(String name)
  {
    return(name == this.attrName);
  }
  
  public boolean xHasNamespaceURI(String nsURI)
  {
    return(nsURI == namespaceUri);
  }
  
  // namespace declarations are not reported as attributes
  public boolean xIsAttribute()
  {
    return(namespaceUri != "http://www.w3.org/2000/xmlns/");
  }
  
  boolean matchesNamespace(String nsURI)
  {
    return(nsURI == getNamespaceURI());
  }
  
  /**
   * Casts the node's record to this subclass so that prefixIndex and uriIndex can be reached;
   * setPrefix writes prefixIndex through it.
   */
  final AttributeData getAttrData()
  {
    return((AttributeData)findRecord());
  }
  
  /**
   * Set once for the node's lifetime; setPrefix changes only the prefix index, never this URI.
   */
  final String namespaceUri;
  
  static class AttributeData extends PAttr.AttributeData
  {
    int getPrefixIndex()
    {
      return(prefixIndex);
    }
    
    int getUriIndex()
    {
      return(uriIndex);
    }
    
    AttributeData(int nameId, int prefixIndex, int uriIndex, String value, boolean specified)
    {
      super(nameId, value, specified);
      this.prefixIndex = prefixIndex;
      this.uriIndex    = uriIndex;
    }
    
    AttributeData(DataPage owner, int nameId, String value, boolean specified, int prefixIndex, int uriIndex)
    {
      super(owner, nameId, value, specified);
      this.prefixIndex = prefixIndex;
      this.uriIndex    = uriIndex;
    }
    
    AttributeData(DataPage owner, int prefixIndex, int uriIndex)
    {
      super(owner);
      this.prefixIndex = prefixIndex;
      this.uriIndex    = uriIndex;
    }
    
    /**
     * Only the base fields come from the stream; the caller supplies the prefix and URI indices.
     */
    AttributeData(DataPage owner, Input in, int prefixIndex, int uriIndex)
      throws IOException
    {
      super(owner, in);
      this.prefixIndex = prefixIndex;
      this.uriIndex    = uriIndex;
    }
    
    /**
     * Reads the same three fields that writeTo writes, in the same order. specified is not part of
     * the stream and comes from the caller.
     */
    void readFrom(Input in, boolean specified)
      throws IOException
    {
      index    = in.readUInt();
      nameId = in.readUInt();
      value   = in.readString();
      this.specified = specified;
    }
    
    void writeTo(Output out)
      throws IOException
    {
      out.writeUInt(index);
      out.writeUInt(nameId);
      out.writeString(value);
    }
    
    int prefixIndex;
    int uriIndex;
  }
}
