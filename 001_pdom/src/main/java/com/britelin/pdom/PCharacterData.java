/*
 * Provides a shared base for character-data nodes whose text lives in a StringValue record. The
 * record's payload stays as raw bytes from storage until first read, when it is decoded and
 * replaced by a String. Reads go through findRecord, and every mutation is handed to a method on
 * the owning document.
 */
package com.britelin.pdom;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;

/*
 * Base class for nodes holding character data
 */
abstract class PCharacterData extends PNode implements CharacterData {
		
	/**
	 * rawData holds either a String or the undecoded byte form read from input.
	 */
	static class StringValue extends TreeNode {
		Object rawData;
		
		//reader
		StringValue(DataPage owner, Input in, boolean numbering) throws IOException {
			super(owner, in, numbering);
			this.rawData = in.readByteString();
		}
		
		/**
		 * The stored index is one past the index argument.
		 */
		StringValue(DataPage owner, Input in, int index, int order, int number
				) throws IOException {
			super(owner);
			this.index = index + 1;
			this.order = order;
			this.number = number;
			this.rawData = in.readByteString();
		}
	
		void writeTo(Output out, boolean numbering) throws IOException {
			super.writeTo(out, numbering);
			out.writeByteString(rawData);
		}
		
		final void writeRawData(Output out) throws IOException {
			out.writeByteString(rawData);
		}
		
		StringValue(DataPage owner) {
			super(owner);
		}
		
		/**
		 * A null argument is stored as the empty string.
		 */
		StringValue(String rawData) {
			if (rawData == null) rawData = "";
			this.rawData = rawData;
		}
	
		/**
		 * On first read, the bytes are decoded with Input.convertByteString and replace rawData.
		 * Later reads, and writes through writeByteString, then use the String.
		 */
		final String getDataString() {
			if (rawData instanceof String)
				return (String)rawData;
			String cv = Input.convertByteString((byte[]) rawData);
			rawData = cv;
			return cv;
		}
		
		final void setDataString(String data) {
			if (data == null) data = "";
			this.rawData = data;
		}
		
	}	
	
	PCharacterData(PDocument owner, int index, StringValue record) {
		super(owner, index, record);
	}
	
	public final String getNodeValue() 
	{
    	return this.getData();
    }
    
	public final String getData() throws DOMException 
    {
    	return ((StringValue)findRecord()).getDataString();
    }
    
    public final String substringData(int offset, int count) throws DOMException 
    {
    	return substringChecked(this.getData(), offset, count);
	}

	/**
	 * Rejects a negative count or offset, and any offset past the last character. A count running
	 * past the end is clipped, so "hello" with offset 3 and count 10 gives "lo". On empty data
	 * every offset fails, so the call always throws INDEX_SIZE_ERR.
	 */
	static final String substringChecked(String data, int offset, int count) 
	{
		int len = data.length();
		if (count < 0 || offset < 0 || offset > (len-1))
    		throw new PDOMException(DOMException.INDEX_SIZE_ERR, "");
    	return data.substring(offset, offset + Math.min(count, len - offset));
	}

	public final void setNodeValue(String nodeValue) throws DOMException 
    {
        this.ownerDoc.setDataValue(this, nodeValue);
    }
    
    public final void setData(String value) throws DOMException 
    {
    	this.ownerDoc.setDataValue(this, value);
	}

	public final void appendData(String data) throws DOMException 
    {
    	this.ownerDoc.appendDataValue(this, data);
    }

    public final void insertData(int offset, String data) throws DOMException 
    {
    	this.ownerDoc.insertDataValue(this, offset, data);
	}

	public final void deleteData(int offset, int count) throws DOMException 
    {
    	this.ownerDoc.deleteDataRange(this, offset, count);
	}

	public final void replaceData(int offset, int count, String data) 
    {
    	this.ownerDoc.replaceDataRange(this, offset, count, data);
 	}

	/**
	 * Decodes the stored bytes first if they have not been read yet.
	 */
	public final int getLength() 
	{  
		return this.getData().length();
	}
	
}
