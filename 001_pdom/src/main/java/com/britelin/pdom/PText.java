/*
 * Models a text node over a StringValue record. Splitting is handed to the owning document, and
 * the DOM Level 3 whole-text operations throw NOT_SUPPORTED_ERR.
 */
package com.britelin.pdom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

class PText extends PCharacterData implements Text {

	PText(PDocument owner, int index, StringValue value) {
		super(owner, index, value);
	}

	@Override
	public String getNodeName() {
		return "#text";
	}

	@Override
	public short getNodeType() {
		return Node.TEXT_NODE;
	}
	
	public Text splitText(int offset) throws DOMException {
        return this.ownerDoc.splitText(this, offset);
    }

	public boolean xIsText() {
		return true;
	}
	
	/**
	 * Reads the record already attached to the node when present, and otherwise looks it up first;
	 * either way the stored bytes are decoded on first use.
	 */
	public String xstring() {
		return this.treeNode != null ? 
				((StringValue)this.treeNode).getDataString() : 
				((StringValue)this.findRecord()).getDataString();
	}

	// DOM Level 3

	public boolean isElementContentWhitespace() {
		return false;
	}

	public String getWholeText() {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "getWholeText");
	}

	public Text replaceWholeText(String content) throws DOMException {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "replaceWholeText");
	}

}
