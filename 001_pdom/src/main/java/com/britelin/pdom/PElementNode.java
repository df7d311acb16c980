/*
 * Implements DOM Element over a stored PElement record and serves as its own NamedNodeMap of
 * attributes. Attribute lookups go through findAttribute, which locks the document and retains the
 * page around the search in the record. Adding and removing attributes is handed to PDocument
 * methods. Tag and attribute names are compared by reference, and a match requires a null
 * namespace. measureSubtree checks whether an element's attributes and descendants occupy one
 * contiguous run of indexes on a single page.
 */
package com.britelin.pdom;

import com.britelin.xpath.XNode;
import com.britelin.xpath.XNodeIterator;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

class PElementNode extends PNodeBase implements Element, NamedNodeMap {
	
	/**
	 * Compared with ==, so a lookup matches only when given the same String instance.
	 */
	final String tagName;

	PElementNode(PDocument owner, int index, PElement record, String tagName) {
		super(owner, index, record);
		this.tagName = tagName;
	}

	/**
	 * Looks the record up again on each call instead of using treeNode.
	 */
	final PElement attributeList() 
	{
		return (PElement) this.findRecord();
	}
	
	public boolean xIsElement() 
	{
		return true;
	}
	
	boolean isDetached() {
		return false;
	}

	@Override
	boolean isContainer() {
		return true;
	}

    @Override
    boolean matchesExpandedName(String ns, String lname) 
    {
    	return ns == null && this.tagName == lname;
    }
	
   	@Override
    boolean matchesLocalName(String local) 
    {
    	return this.tagName == local;
    }

	@Override
	boolean isElement() 
	{
		return true;
	}

	@Override
	boolean matchesName(String qname) 
	{
		return this.tagName == qname;
	}

	@Override
	boolean matchesNamespace(String ns) 
	{
		return ns == null;
	}

	public boolean xIsElementWithExpandedName(String ns, String lname) 
	{
		return lname == this.tagName && ns == null;
	}

	public boolean xHasNamespaceURI(String ns) {
		return ns == null;
	}

	public boolean xHasLocalName(String lname) {
		return this.tagName == lname;
	}

	public String xLocalName() {
		return this.tagName;
	}

	/**
	 * Uses the record already attached to the node when there is one, and falls back to findRecord
	 * otherwise.
	 */
	public final XNode xattribute(String ns, String lname) {
		synchronized (this.ownerDoc) {
			PElement rel = (PElement) this.treeNode;
			if (rel == null)
				rel = (PElement) this.findRecord();
			return rel.findChildByNamespace(ns, lname);
		}
	}

	public final XNodeIterator xattributes() {
		synchronized (this.ownerDoc) {
			PElement rel = (PElement) this.findRecord();
			return rel.childIterator();
		}
	}
	
	/**
	 * Checks that the subtree is stored contiguously on the given page,
	 * each node index being one past the previous one; with checkNumbers set,
	 * the node numbers are checked as well.
	 * Returns the size of the subtree, or -1 if the check fails.
	 */	
   	final int measureSubtree(DataPage page, boolean checkNumbers)
    {
   		PElement pel = (PElement)this.treeNode;
        int expectedNumber = pel.number + 1;
        int acount = pel.attributeCount;
        int ccount = pel.childCount();
        // An element with no attributes or children occupies just its own slot.
        if (acount + ccount == 0)
        	return 1;
        // Rejects early when the element's position within the page plus all its direct attributes
        // and children would run past the page mask.
        if ((acount + ccount + (this.index & DataPage.PAGE_MASK)) > DataPage.PAGE_MASK)
        	return -1;
        int expectedIndex = this.index + 1;
        int pageIndex = page.pageIndex;
        // Attributes come directly after the element. Each must be the next index, sit on the same
        // page and hold a plain string rather than a child list.
        for(int i = 0; i < acount; i++) {
            int index = pel.getChildNodeId(i);
            if (index != expectedIndex)
            	return -1;            
            // Shifting out the in-page bits leaves the page number.
            if ((index >>> DataPage.PAGE_SHIFT) != pageIndex)
            	return -1;
            PAttr.AttributeData data = (PAttr.AttributeData)page.getNodeData(index);
            if (data.hasChildren())
            	return -1;
            expectedIndex++;
            expectedNumber++;
        }    
        // Children follow the attributes. Text, CDATA and comments take one slot each, elements
        // recurse and advance by their subtree size, and any other node type fails the check.
        for(int i = 0; i < ccount; i++) {
            int index = pel.indexAt(i);
            if (index != expectedIndex)
            	return -1;            
            if ((index >>> DataPage.PAGE_SHIFT) != pageIndex)
            	return -1;
            // The low bits of the index select the slot within the page's node array.
            PNode child = page.nodes[index & DataPage.PAGE_MASK];
            if (checkNumbers && (expectedNumber != child.treeNode.number))
            	return -1;            
            switch(child.getNodeType()) {
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.COMMENT_NODE:
            	expectedNumber++;
                expectedIndex++;
            	continue;
            case Node.ELEMENT_NODE:
            	int size = ((PElementNode)child).measureSubtree(page, checkNumbers);
                if (size < 0)
                	return -1;
                expectedNumber += size;
                expectedIndex += size;
            	continue;
            default:
            	return -1;
            }
        }
        // Counts the slots used, including the element itself. For example, an element at index 10
        // with one attribute at 11 and a text child at 12 returns 13 - 10 = 3.
        return expectedIndex - this.index;
    }
   	
   	
   	
   	@Override
    public String getNodeName() 
    {
    	return this.tagName;
    }

    @Override
	public final short getNodeType() 
    {
    	return Node.ELEMENT_NODE;
    }

    public String getTagName() 
    {
    	return this.tagName;
    }
    
    public NamedNodeMap getAttributes() 
    {
    	return this;
    }


    /**
     * The count comes from the record's attribute counter and takes no lock.
     */
    public int getLength() 
    {
    	return attributeList().attributeCount;
    }
    
    public Node getNamedItem(String name) 
    {
    	return getAttributeNode(name);
	}


    /**
     * Attributes are addressed by position in the record's attribute list.
     */
    public Node item(int i) 
    {
    	synchronized (this.ownerDoc) {
    		return attributeList().getChild(i);
		}
    }

    /**
     * A missing name raises the document's not-found error instead of returning null.
     */
    public Node removeNamedItem(String name) throws DOMException 
    {
    	synchronized (this.ownerDoc) {
    		this.ownerDoc.checkWritable();
    		Attr attr = getAttributeNode(name);
    		if (attr == null)
    			PDocument.throwNotFound();
    		return removeAttributeNode(attr);
    	}
	}

    /**
     * Casts to Attr, so passing another node type throws ClassCastException.
     */
    public Node setNamedItem(Node node) throws DOMException 
    {
    	return setAttributeNode((Attr)node);
	}

    public Node getNamedItemNS(String nsuri, String localName) 
    {
    	return getAttributeNodeNS(nsuri, localName);
	}

    public Node setNamedItemNS(Node node) throws DOMException
    {
    	return setAttributeNodeNS((Attr)node);
	}

    public Node removeNamedItemNS(String nsuri, String localName) throws DOMException 
    {
    	synchronized (this.ownerDoc) {
    		this.ownerDoc.checkWritable();
    		Attr attr = getAttributeNodeNS(nsuri, localName);
    		if (attr == null)
    			PDocument.throwNotFound();
    		return removeAttributeNode(attr);
    	}
	}

    //public Element implementation

    public String getAttribute(String name) 
	{
    	// A missing attribute reads as "", not null.
    	Attr ca = getAttributeNode(name);
    	if (ca == null)
    		return"";
    	return ca.getValue();
	}

	public String getAttributeNS(String nsuri, String localName) 
	{
    	Attr ca = getAttributeNodeNS(nsuri, localName);
    	if (ca == null)
    		return"";
    	return ca.getValue();
	}

	public Attr getAttributeNode(String name) 
	{
		return findAttribute(null, name, false);
	}

	public Attr getAttributeNodeNS(String nsuri, String localName) 
	{
		return findAttribute(nsuri, localName, true);
	}

	/**
	 * The ns flag picks namespace-aware matching in PElement.findChild. The document must not be
	 * closed, and the page is released without marking it dirty because the lookup changes
	 * nothing.
	 */
	private PAttr findAttribute(String nsuri, String localName, boolean ns) 
	{
		PDocument doc = this.ownerDoc;
    	synchronized (doc) {
            doc.checkNotClosed();
	    	DataPage page = doc.retainPageFor(this);
	    	try {
	    		PElement rel = (PElement) this.treeNode;
	    		return rel.findChild(nsuri, localName, ns);
	    	}
			finally { 
				doc.releasePage(page);
			}
    	}
	}

	public boolean hasAttribute(String name) 
	{
		return getAttributeNode(name) != null; 
	}
	
	public boolean hasAttributeNS(String nsuri, String localName) 
	{
		return getAttributeNodeNS(nsuri, localName) != null; 
	}

	public void removeAttribute(String name) throws DOMException 
    {
    	this.ownerDoc.removeAttribute(this, name);
	}


    public void removeAttributeNS(String nsuri, String localName) throws DOMException 
    {
    	this.ownerDoc.removeAttributeNS(this, nsuri, localName);
	}

    public Attr removeAttributeNode(Attr oldAttr) throws DOMException 
    {
    	return this.ownerDoc.removeAttributeNode(this, oldAttr);
	}

	public void setAttribute(String name, String value) 
	{
		setAttributeInternal(name, value, true);
	}
	
	/**
	 * With specified false, package callers can add attributes that report getSpecified as false;
	 * the call is not namespace-aware.
	 */
	final void setAttributeInternal(String name, String value, boolean specified) 
	{
		this.ownerDoc.addAttribute(this, null, name, value, false, specified);
	}

	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException 
	{
		this.ownerDoc.addAttribute(this, namespaceURI, qualifiedName, value, true, true);
	}
 
	public Attr setAttributeNode(Attr newAttr) throws DOMException 
	{
    	return this.ownerDoc.attachAttribute(this, newAttr, false);
    }
    
	public Attr setAttributeNodeNS(Attr newAttr) 
    {
    	return this.ownerDoc.attachAttribute(this, newAttr, true);
	}
	
	public NodeList getElementsByTagName(String name) 
	{
		return LiveNodeList.byTagName(ownerDoc, this, name);
	}
	
	public boolean hasAttributes() 
	{ 
		PElement p = attributeList();
		return p.attributeCount > 0;
	}
	
	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) 
	{
		return LiveNodeList.byTagNameNS(ownerDoc, this, namespaceURI, localName); 
	}
	
	/**
	 * Each attribute is normalized before the element's own children. The count is read once at
	 * the start of the loop.
	 */
	public void normalize() 
	{
		NamedNodeMap amap = getAttributes();
		int acount = amap.getLength(); 
		for(int i = 0; i < acount; i++) 
			amap.item(i).normalize();
		super.normalize();
	}

	// DOM Level 3

	public TypeInfo getSchemaTypeInfo() 
	{
		return null;
	}

	/**
	 * ID attributes are not supported; each of these setters throws NOT_SUPPORTED_ERR.
	 */
	public void setIdAttribute(String name, boolean isId) throws DOMException 
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setIdAttribute");
	}

	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException 
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setIdAttributeNS");
	}

	public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException 
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setIdAttributeNode");
	}
}
