/*
 * Implements a DOM attribute over a stored AttributeData record, which holds either a plain string
 * value or a list of child nodes. While only a string is stored, the child accessors hand out a
 * new PLazyTextNode view of it. Before a child mutation, flushText turns the string into a real
 * PText child so the child list takes over. Record reads lock on the owning document, and
 * mutations also bracket the work with retainPageFor and a page release. The attribute reports no
 * parent or siblings, and name matching accepts only a null namespace and compares local names by
 * reference.
 */
package com.britelin.pdom;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;
import com.britelin.xpath.XNodeIterator;
import com.britelin.xpath.XNodeVisitor;

import java.io.IOException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.TypeInfo;

class PAttr extends PNodeBase implements Attr, NodeList {

	/**
	 * Matching methods compare this with == rather than equals, so a lookup succeeds only when the
	 * caller passes the same String instance.
	 */
	final String attrName;
    /**
     * Copied from the record when the node is built.
     */
    int nameId;
    
	/**
	 * Stored record of an attribute. It holds either a string value with no children or a list of
	 * children. The name id is stored next to it.
	 */
	static class AttributeData extends ChildContainer {
        String value;
        boolean specified;
        int nameId;        
        final boolean isSpecified() {
            return specified;
        }
        AttributeData(DataPage owner) {
            super(owner);
        }
        /**
         * Reads the container state with numbering off and then the name id. The specified flag is
         * not part of this stream, so a record read back this way reports true.
         */
        AttributeData(DataPage owner, Input in) throws IOException {
            super(owner, in, false);
            nameId = in.readUInt();
            specified = true;
        }
        @Override
        void writeTo(Output out, boolean keepNumbers) throws IOException {
            // Numbering is forced off whatever keepNumbers says, matching the reading constructor,
            // which passes false.
            super.writeTo(out, false);
            out.writeUInt(nameId);
        }
        /**
         * The field order must match writeValue: index, then name id, then value.
         */
        void readState(Input in, boolean specified) throws IOException {
        	// The specified flag is not in the stream and comes from the caller.
        	index = in.readUInt();
        	nameId = in.readUInt();
        	value = in.readString();
        	this.specified = specified;
        }
        /**
         * Writes no specified flag; readState takes it from its caller instead.
         */
        void writeValue(Output out) throws IOException {
        	out.writeUInt(index);
        	out.writeUInt(nameId);
        	out.writeString(value);
        }
		AttributeData(int nameId, String value, boolean specified) {
			this.nameId = nameId;
			this.value = value;
			this.value.toString(); // rejects a null value
			this.specified = specified;
		}
        AttributeData(DataPage owner, int nameId, String value,
				boolean specified) {
        	super(owner);
			this.nameId = nameId;
			this.value = value;
			this.value.toString(); // rejects a null value
			this.specified = specified;
		}
        /**
         * With no children, the stored string is the value. With one child, that child's value is
         * used. Otherwise all child values are joined in order, so children "a" and "b" give "ab".
         */
        final String computeValue(PAttr node) {
            if (!hasChildren())
                return this.value;
            Node child = node.getFirstChild();
            if (isSingle())
                return child.getNodeValue();
            StringBuffer sbuf = new StringBuffer(child.getNodeValue());
            for (child = child.getNextSibling(); child != null; child = child
                    .getNextSibling())
                sbuf.append(child.getNodeValue());
            return sbuf.toString();
        }
        /**
         * Children are removed last to first through the node's own removeChild, so each removal
         * takes the normal path. newValue.toString() throws NullPointerException on null before
         * anything is stored, and the owning page is flagged modified.
         */
        final void replaceValue(PAttr node, String newValue, boolean specified) {
            while (hasChildren())
                node.removeChild(node.getLastChild());
            this.value = newValue.toString();
            this.specified = specified;
            this.owner.modified = true;
        }
    }
    
    /**
     * The result depends only on this record: -1 when it has a child list, 1 when it holds a plain
     * string.
     */
    final int orderAgainst(DataPage other) {
    	return ((ChildContainer)this.treeNode).hasChildren() ? -1 : 1;
    }
    
	/**
	 * Wraps an existing stored record and takes the name id from it.
	 */
	PAttr(PDocument owner, int index, AttributeData holder,
			String attrName) {
		super(owner, index, holder);
		this.nameId = holder.nameId;
		this.attrName = attrName;
	}

	/**
	 * Builds a fresh record with no owning page; a null value throws NullPointerException in the
	 * record constructor.
	 */
	PAttr(PDocument owner, int index, int nameId, String value, boolean specified,
			String attrName) {
		super(owner, index, new AttributeData(nameId, value, specified));
		this.nameId = nameId;
		this.attrName = attrName;
	}
	
    boolean isDetached() {
    	return false;
    }

	@Override
	boolean matchesExpandedName(String namespaceUri, String localName) {
		// A non-null namespace never matches, even when the local name does.
		return namespaceUri == null && this.attrName == localName;
	}

	public boolean xIsAttributeWithExpandedName(String namespaceUri,
			String localName) {
		return this.attrName == localName && namespaceUri == null;
	}

	public boolean xIsTreeMember() {
		return false;
	}

	public boolean xIsAttribute() {
		return true;
	}
	
	public boolean xMayBeHasChildren() {
		return false;
	}
	
	public boolean xHasNamespaceURI(String ns) {
		return ns == null;
	}

	public boolean xHasLocalName(String lname) {
		return this.attrName == lname;
	}

	/**
	 * XPath traversal sees no children, even though the DOM child accessors can return a text view
	 * of the value.
	 */
	public XNodeIterator xchildren(long nameMask, boolean reverse) {
		return XNodeIterator.EMPTY;
	}

	public XNodeIterator xchildren() {
		return XNodeIterator.EMPTY;
	}

	public String xLocalName() {
		return this.attrName;
	}

	public boolean acceptDescendantVisitor(long type, XNodeVisitor visitor,
			boolean reverse) {
		return false;
	}

	public boolean acceptSiblingVisitor(long type, XNodeVisitor visitor,
			boolean before, boolean processUntyped) {
		return false;
	}

	public XNodeIterator xsiblings(long type, boolean before, boolean prune) {
		return XNodeIterator.EMPTY;
	}

    /**
     * The page is released as dirty so the changed flag is kept with the stored record.
     */
    final void setSpecified(boolean spec) {
        synchronized (this.ownerDoc) {
            DataPage p = this.ownerDoc.retainPageFor(this);
            AttributeData attr = (AttributeData)findRecord(); 
            attr.specified = spec;
            this.ownerDoc.releaseDirtyPage(p);
        }
    }
    
    //No parent, no siblings
    @Override
    public Node getParentNode() {
    	return null;
    }
    
    @Override
    public Node getNextSibling() {
    	return null;
    }
    
    @Override
    public Node getPreviousSibling() {
    	return null;
    }
    
    @Override
    public final Node getFirstChild() {
        synchronized (this.ownerDoc) {
            AttributeData attr = (AttributeData)findRecord();
            if (!attr.hasChildren()) {
                if ("".equals(attr.value))
                	return null;
                else
                	return new PLazyTextNode(this);
            }
            else {
               return super.getFirstChild();
            }
        }
    }
    
    @Override
    public final Node getLastChild() {
        // A plain value counts as at most one child, so first and last child are built the same
        // way.
        synchronized (this.ownerDoc) {
            AttributeData attr = (AttributeData)findRecord();
            if (!attr.hasChildren()) {
                if ("".equals(attr.value))
                	return null;
                else
                	return new PLazyTextNode(this);
            }
            else {
               return super.getLastChild();
            }
        }
    }
    
    @Override
    public boolean hasChildNodes() {
        synchronized (this.ownerDoc) {
            AttributeData attr = (AttributeData)findRecord();
            if (!attr.hasChildren()) {
                return !"".equals(attr.value);
            }
            else {
               return true;
            }
        }
    }
        
    
    /**
     * Restricts attribute children to text and entity-reference nodes.
     */
    @Override boolean isNodeTypeSupported(Node node) {
    	switch(node.getNodeType()) {
    	case Node.TEXT_NODE:
    	case Node.ENTITY_REFERENCE_NODE: return true;
    	default: return false;
    	}
    }
    
    /**
     * Turns the plain value into a real text child so insert and remove have a node to work
     * against. It returns null when a child list already exists or the value is empty. data.value
     * is left in place; once a child exists, computeValue and the accessors ignore it. The base
     * appendChild is called directly, not this class's override. Callers in this class invoke it
     * with the page retained.
     */
    final PText flushText() {
    	final AttributeData data = (AttributeData)this.treeNode;
    	if (data.hasChildren() || "".equals(data.value))
    		return null;
    	data.specified = true;
    	PText node = (PText) this.ownerDoc.createTextNode(data.value);
    	PLazyTextNode.TextData.detach(this, node);
    	super.appendChild(node);
    	return node;
    }

    @Override
	public Node appendChild(Node newChild) throws DOMException {
        synchronized (this.ownerDoc) {
           this.ownerDoc.checkWritable();
           DataPage page = this.ownerDoc.retainPageFor(this);
           try {
        	   flushText();        	   
               return super.appendChild(newChild);
           }
           finally { 
               this.ownerDoc.releasePage(page);
           }
        }
	}
    
    @Override
	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
    	// A null reference means append, as in DOM.
    	if (refChild == null)
    		return appendChild(newChild);
        synchronized (this.ownerDoc) {
            this.ownerDoc.checkWritable();
            DataPage page = this.ownerDoc.retainPageFor(this);
            try {
            	// Rejects a reference node whose parent is not this attribute with the document's
            	// not-found error.
            	if (!this.equals(refChild.getParentNode()))
            		PDocument.throwNotFound();
            	// If the value was just flushed, the reference must have been the lazy view of it.
            	// The new child therefore goes before the text node that now stands for it.
            	PText text = flushText();
            	if (text != null)
            		return super.insertBefore(newChild, text);
            	else if (refChild instanceof PLazyTextNode) {
            		return super.insertBefore(newChild, ((PLazyTextNode)refChild).data.node);
            	}
            	else 
            		return super.insertBefore(newChild, refChild);
            }
            finally { 
                this.ownerDoc.releaseDirtyPage(page);
            }
         }
	}
    
    @Override
	public Node removeChild(Node oldChild) throws DOMException {
        synchronized (this.ownerDoc) {
            this.ownerDoc.checkWritable();
            if (!this.equals(oldChild.getParentNode()))
        		PDocument.throwNotFound(); 
            DataPage page = this.ownerDoc.retainPageFor(this);
            try {
            	AttributeData data = (AttributeData)this.treeNode;
            	if (!data.hasChildren()) {
            		data.value = "";
            	}
            	else {
            		// A lazy view of a flushed value stands for its text node, as in insertBefore.
            		super.removeChild(oldChild instanceof PLazyTextNode ? ((PLazyTextNode)oldChild).data.node : oldChild);
            		// Resets the stale stored string once the last child is gone. Without this,
            		// the accessors would fall back to the old value left behind by flushText.
            		if (!data.hasChildren())
            			data.value = "";
            	}
            }
            finally { 
                this.ownerDoc.releaseDirtyPage(page);
             }
         }
        return oldChild;
	}
    
    @Override
   	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        synchronized (this.ownerDoc) {
            this.ownerDoc.checkWritable();
            insertBefore(newChild, oldChild);
            return removeChild(oldChild);
        }
	}    
        
    @Override
    public final NodeList getChildNodes() {
    	return this;
    }
    
    /**
     * For a plain value "abc" this returns 1; for "" it returns 0.
     */
    public final int getLength() {
        synchronized (this.ownerDoc) {
            AttributeData attr = (AttributeData)findRecord();
            if (!attr.hasChildren()) {
                return "".equals(attr.value) ? 0 : 1;
            }
            else {
               return attr.childCount();
            }
        }
    }
    
    /**
     * A plain value has a single child at index 0; any other index, or an empty value, gives null.
     */
    public final Node item(int index) {
        synchronized (this.ownerDoc) {
            AttributeData attr = (AttributeData)findRecord();
            if (!attr.hasChildren()) {
                if ("".equals(attr.value))
                	return null;
                else if (index == 0)
                	return new PLazyTextNode(this);
                else
                	return null;
            }
            else {
               return this.ownerDoc.getChildAt(this, index);
            }
        }
    }
	
    
	public String getName() {
		return this.attrName;
	}
	 
	@Override
	public String getNodeName() {
		return this.attrName;
	}
	
	@Override
	public short getNodeType() {
		return Node.ATTRIBUTE_NODE;
	}

	public boolean getSpecified() {
		return ((AttributeData)this.findRecord()).isSpecified();
	}

	public final String getValue() {
		return ((AttributeData)this.findRecord()).computeValue(this);
	}

	/**
	 * Uses the record already attached to the node when present, and otherwise looks it up through
	 * getValue.
	 */
	public final String xstring() {
		return this.treeNode != null ? 
					((AttributeData)this.treeNode).computeValue(this) : 
					getValue();
	}
	
	public long xsignature() {
		return 0;
	}
	
	// node.setNodeValue(str) same as attr.setNodeValue(str) same as attr.setValue(str)
	@Override
	public String getNodeValue() throws DOMException {
		return getValue();
	}
	
	public void setValue(String value) throws DOMException {
		assignValue(value, true);
	}
	
	/*
	 * Value's own setter method
	 */
	final void assignValue(String newValue, boolean specified) throws DOMException {
		synchronized (this.ownerDoc) {
			this.ownerDoc.checkWritable();
			DataPage page = this.ownerDoc.retainPageFor(this);
			try {
				((AttributeData)this.treeNode).replaceValue(this, newValue, specified);
			}
			finally { 
				this.ownerDoc.releaseDirtyPage(page);
			}
		}
	}
	
	@Override
	public void setNodeValue(String nodeValue) throws DOMException {
		assignValue(nodeValue, true);
	}

	/**
	 * Appends the plain value as a real text child, then delegates the split at offset to that
	 * text node and returns the node it produces.
	 */
	final Text splitAt(int offset) {
		DataPage p = this.ownerDoc.retainPageFor(this);
		try {
        	AttributeData attr = (AttributeData)this.treeNode;
			PText text = (PText)this.ownerDoc.createTextNode(attr.value); 			
        	super.appendChild(text);
        	PLazyTextNode.TextData.detach(this, text);
        	return text.splitText(offset);
		}
		finally { 
           this.ownerDoc.releaseDirtyPage(p);
		}
	}
	
	/**
	 * The owner element is the record's parent, looked up through the owning document.
	 */
	public Element getOwnerElement() {
		return (Element) this.findRecord().getParent(ownerDoc);
	}
	
	@Override
	public void normalize() {
		synchronized (this.ownerDoc) {
			if (((AttributeData)this.findRecord()).childCount() > 1)
				super.normalize();
		}
	}
	

	// DOM Level 3

	public TypeInfo getSchemaTypeInfo() {
		return null;
	}

	public boolean isId() {
		return false;
	}
}
