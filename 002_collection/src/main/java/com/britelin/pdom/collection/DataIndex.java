package com.britelin.pdom.collection;

import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerException;
import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.VType;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;
import com.britelin.xpath.DynamicContext;
import com.britelin.xpath.XNode;

import java.io.IOException;

import org.w3c.dom.Document;

public abstract class DataIndex extends Index {

	// Supported key types
	public static final String INT_TYPE = "int";
	public static final String LONG_TYPE = "long";
	public static final String DOUBLE_TYPE = "double";
	public static final String STRING_TYPE = "String";
	public static final String LOWERCASE_STRING_TYPE = "string";

	String key_type, domain, domain_uri, key, key_uri;
	short keys_per_page;

	NodeTest domain_match;
	ValueExtractor key_extractor;
	XsdKeyType converter;

	// === Construction ===

	DataIndex( DataServer ds ) throws DataServerException {
		super( ds );
		try {
			Input in = ds.get( "def" ).read(0);
			name = in.readString().intern();
			key_type = in.readString().intern();
			keys_per_page = in.readShort();
			domain = in.readString().intern();
			domain_uri = in.readString().intern();
			key = in.readString().intern();
			key_uri = in.readString().intern();
			dirty = false;
		} catch (IOException e) {
			throw new DataServerException( "Reading the index definition failed: "+e, e );
		}
		initDomainMatchAndKeyExtractorAndConverter();
	}

	DataIndex( DataServer ds, String name, String key_type, short keys_per_page,
			   String domain, String domain_uri, String key, String key_uri ) throws DataServerException
	{
		super( ds );
		this.name = name.intern();
		this.key_type = key_type.intern();
		this.keys_per_page = keys_per_page;
		this.domain = domain.intern();
		this.domain_uri = domain_uri.intern();
		this.key = key.intern();
		this.key_uri = key_uri.intern();
		initDomainMatchAndKeyExtractorAndConverter();
		try {
			SegmentArray def = ds.allocate("def");
			int defId = def.allocate();
			Output out = new Output();
			out.writeString( name );
			out.writeString( key_type );
			out.writeShort( keys_per_page );
			out.writeString( domain );
			out.writeString( domain_uri );
			out.writeString( key );
			out.writeString( key_uri );
			def.write(defId, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void setName( String name ) {
		dirty = true;
		try {
			SegmentArray def = ds.get("def");
			Output out = new Output();
			out.writeString( name );
			out.writeString( key_type );
			out.writeShort( keys_per_page );
			out.writeString( domain );
			out.writeString( domain_uri );
			out.writeString( key );
			out.writeString( key_uri );
			def.write(0,out);
			this.name = name.intern();
		} catch (Exception e) {
			throw new PDOMCollectionException("Renaming index failed: "+e);
		}
	}

	VType getKeyVType() {
		VType vtype = null;
		if (key_type == INT_TYPE)
			vtype = VType.INTEGER;
		else if (key_type == LONG_TYPE)
			vtype = VType.LONG;
		else if (key_type == DOUBLE_TYPE)
			vtype = VType.DOUBLE;
		else if (key_type == STRING_TYPE)
			vtype = VType.STRING;
		else if (key_type == LOWERCASE_STRING_TYPE)
			vtype = VType.CISTRING;
		return vtype;
	}

	public String getKeyType() {
		return key_type;
	}

	public String getDomain() {
		return domain;
	}

	public String getDomainURI() {
		return domain_uri;
	}

	public String getKeySelector() {
		return key;
	}

	public String getKeySelectorURI() {
		return key_uri;
	}

	public short getMaxKeysPerIndexPage() {
		return keys_per_page;
	}

	public short getMaxNodesPerNodeSetPage() {
		return 0;
	}

	void initDomainMatchAndKeyExtractorAndConverter() {
		// Build NodeTest for domain
		if (domain == "*") {
			if (domain_uri == "*")
				domain_match = new ElementNodeFilter();
			else if (domain_uri == "")
				domain_match = new NoNamespaceElementFilter();
			else
				domain_match = new NamespaceFilter( domain_uri );
		}
		else {
			if (domain_uri == "*")
				domain_match = new LocalNameTest( domain );
			else if (domain_uri == "")
				domain_match = new ExpandedNameFilter( domain, null );
			else
				domain_match = new ExpandedNameFilter( domain, domain_uri );
		}
		// Build ValueExtractor for extracting keys
		if (key == "." || key == "")
			key_extractor = ValueExtractor.TEXT;
		else if (key.charAt(0) == '@') {
			if (key_uri == "")
				key_extractor = ValueExtractor.forAttribute( key.substring(1), true );
			else if (key_uri == "*")
				key_extractor = ValueExtractor.forAttribute( key.substring(1), false );
			else
				key_extractor = ValueExtractor.forAttributeNs( key.substring(1), key_uri );
		}
		else {
			if (key_uri == "")
				key_extractor = ValueExtractor.forChildElement( key );
			else if (key_uri == "*")
				key_extractor = ValueExtractor.forChildNamed( key );
			else
				key_extractor = ValueExtractor.forChildElementNs( key, key_uri );
		}
		// Build Object converter
		if (key_type == INT_TYPE)
			converter = XsdKeyType.INTEGER;
		else if (key_type == LONG_TYPE)
			converter = XsdKeyType.LONG;
		else if (key_type == DOUBLE_TYPE)
			converter = XsdKeyType.DOUBLE;
		else if (key_type == STRING_TYPE)
			converter = XsdKeyType.IDENTITY;
		else if (key_type == LOWERCASE_STRING_TYPE)
			converter = XsdKeyType.LOWERCASE;
	}

	// === Implementation ===

	void process( DynamicContext ctx, long nid, boolean add ) {
		XNode xnode = ctx.contextNode;
		if (!domain_match.matches( xnode )) return;
		String key_string = key_extractor.extract( xnode );
		if (key_string == null) return;
		Object key = converter.fromString( key_string );
		if (key == null) return;
		dirty = true;
		Long lnid = new Long(nid);
		monitor.beginWrite();
		try {
			if (add)
				put( key, lnid );
			else
				remove( key, lnid );
		}
		finally {
			monitor.endWrite();
		}
	}

	void finishProcessing( Document doc, long ldid, boolean add ) {
	}

	abstract void put( Object key, Long lnid );
	abstract void remove( Object key, Long lnid );

	Object decr( Object key ) {
		if (key_type == INT_TYPE) {
			int ikey = ((Integer)key).intValue();
			return new Integer( ikey-1 );
		}
		if (key_type == LONG_TYPE) {
			long lkey = ((Long)key).longValue();
			return new Long( lkey-1 );
		}
		if (key_type == DOUBLE_TYPE) {
			// Halve the step, starting at |value / 2| (at least the smallest double), until subtracting it
			// no longer changes the value; the last effective step is used.
			double dkey = ((Double)key).doubleValue();
			if (Double.isInfinite (dkey) || Double.isNaN (dkey)) return key;
			double epsilon = 0.0;
			for (double t = Math.max (Math.abs (dkey / 2.0), Double.MIN_VALUE); true; t /= 2.0)
				if ((dkey - t) == dkey)
					break;
				else
					epsilon = t;
			return new Double( dkey - epsilon );
		}
		if (key_type == STRING_TYPE || key_type == LOWERCASE_STRING_TYPE) {
			String skey = (String)key;
			int last = skey.length() - 1;
			if (last < 0) return skey;
			char cc = skey.charAt(last);
			String head = skey.substring(0,last);
			return (cc > 0) ? head + (char)(cc-1) + (char) Character.MAX_VALUE : head;
		}
		return key;
	}

	Object incr( Object key ) {
		if (key_type == INT_TYPE) {
			int ikey = ((Integer)key).intValue();
			return new Integer( ikey+1 );
		}
		if (key_type == LONG_TYPE) {
			long lkey = ((Long)key).longValue();
			return new Long( lkey+1 );
		}
		if (key_type == DOUBLE_TYPE) {
			// Halve the step, starting at |value / 2| (at least the smallest double), until adding it
			// no longer changes the value; the last effective step is used.
			double dkey = ((Double)key).doubleValue();
			if (Double.isInfinite (dkey) || Double.isNaN (dkey)) return key;
			double epsilon = 0.0;
			for (double t = Math.max (Math.abs (dkey / 2.0), Double.MIN_VALUE); true; t /= 2.0)
				if ((dkey + t) == dkey)
					break;
				else
					epsilon = t;
			return new Double( dkey + epsilon );
		}
		if (key_type == STRING_TYPE || key_type == LOWERCASE_STRING_TYPE) {
			String skey = (String)key;
			return skey + '\u0000';
		}
		return key;
	}

}
