package com.britelin.pdom.collection;

import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerException;
import com.britelin.ds.SegmentArray;
import com.britelin.ds.index.btree.BTreeMVIndex;
import com.britelin.util.adt.IntArray;
import com.britelin.util.adt.LongArray;
import com.britelin.util.adt.StringArray;
import com.britelin.util.adt.VSet;
import com.britelin.util.adt.VType;
import com.britelin.util.adt.Visitor;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;
import com.britelin.xpath.DynamicContext;
import com.britelin.xpath.XNode;

import java.io.IOException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import org.w3c.dom.Document;

public class FulltextIndex extends Index {

	BTreeMVIndex index;
	String language, country, word_iterator, domain, domain_uri;
	LabelHolder wordBreaker;
	short words_per_page, nodes_per_page;
	// 'update' state
	int word_count;
	Hashtable words = new Hashtable();  // key (String), value (IntArray)
	boolean up;

	// === Construction ===

	FulltextIndex( DataServer ds ) throws DataServerException {
		super( ds );
		dirty = false;
		try {
			Input in = ds.get("def").read(0);
			name = in.readString().intern();
			words_per_page = in.readShort();
			nodes_per_page = in.readShort();
			language = in.readString().intern();
			country = in.readString().intern();
			word_iterator = in.readString().intern();
			domain = in.readString().intern();
			domain_uri = in.readString().intern();
		} catch (IOException e) {
			throw new DataServerException("Reading the index definition failed: "+e, e);
		}
		initWordBreaker();
		Input in = ds.get("def").read(1);
		SegmentArray ix = ds.get( "ix" );
		try {
			index = new BTreeMVIndex( ix, in );
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	FulltextIndex( DataServer ds, String name, short words_per_page, short nodes_per_page,
				   String language, String country, String word_iterator, String domain, String domain_uri )
			throws DataServerException
	{
		super( ds );
		this.name = name.intern();
		this.words_per_page = words_per_page;
		this.nodes_per_page = nodes_per_page;
		this.language = language.intern();
		this.country = country.intern();
		this.word_iterator = word_iterator.intern();
		this.domain = domain.intern();
		this.domain_uri = domain_uri.intern();
		initWordBreaker();
		try {
			SegmentArray def = ds.allocate("def");
			int defId = def.allocate();
			Output out = new Output();
			out.writeString( name );
			out.writeShort( words_per_page );
			out.writeShort( nodes_per_page );
			out.writeString( language );
			out.writeString( country );
			out.writeString( word_iterator );
			out.writeString( domain );
			out.writeString( domain_uri );
			def.write(defId, out);
		} catch (IOException e) {
			throw new DataServerException("Index creation failed: "+e, e);
		}
		ds.get("def").allocate();	// Index file
		SegmentArray ix = ds.allocate( "ix" );
		index = new BTreeMVIndex( ix, VType.STRING, words_per_page, VType.UNSIGNED_LONG, nodes_per_page, false );
		commit();
	}

	void setName( String name ) {
		dirty = true;
		try {
			SegmentArray def = ds.get("def");
			Output out = new Output();
			out.writeString( name );
			out.writeShort( words_per_page );
			out.writeShort( nodes_per_page );
			out.writeString( language );
			out.writeString( country );
			out.writeString( word_iterator );
			out.writeString( domain );
			out.writeString( domain_uri );
			def.write(0,out);
			this.name = name.intern();
		}
		catch (Exception e) {
			throw new PDOMCollectionException("Renaming index failed: "+e);
		}
	}

	private void initWordBreaker() {
		Locale locale;
		if (language == "") locale = Locale.getDefault();
		else locale = new Locale( language, country );
		if (word_iterator == "" || word_iterator == "default")
			wordBreaker = new BreakWordIterator( BreakIterator.getWordInstance() );
		else if (word_iterator == "implied")
			wordBreaker = new BreakWordIterator( BreakIterator.getWordInstance( locale ) );
	}

	// === Implementation ===

	public int getType() {
		return FULLTEXT_INDEX;
	}

	public final short getNodesPerNodePage() {
		return nodes_per_page;
	}

	public final String getLanguage() {
		return language;
	}

	public final String getCountry() {
		return country;
	}

	public final String getWordIterator() {
		return word_iterator;
	}

	public final String getDomain() {
		return domain;
	}

	public final String getDomainURI() {
		return domain_uri;
	}

	public final short getWordsPerIndexPage() {
		return words_per_page;
	}

	void process( DynamicContext ctx, long nid, boolean add ) {
		XNode xnode = ctx.contextNode;
		if (xnode.xIsText()) {
			String text = xnode.xstring();
			if (text==null || text.equals("")) return;
			int localNid = (int) (nid & 0x00000000FFFFFFFFL);
			wordBreaker.setLabel( text.toLowerCase() );
			while (wordBreaker.hasLabel()) {
				String word = wordBreaker.getLabel();
				getNIDSet( words, word ).binsert( localNid );
				word_count++;
				if (word_count>1000000 || words.size()>20000)	// flush when the buffer grows too large
					flushWords( add, nid & 0xFFFFFFFF00000000L );
			}
		}
	}

	private void flushWords( boolean add, long ldid ) {
		word_count = 0;
		StringArray keys = getKeys( words );
		dirty = dirty || keys.size() > 0;
		// alternate the traversal direction on each flush
		up = !up;
		if (up) {
			for (int i = 0; i < keys.size(); i++) {
				String key = keys.getString( i );
				IntArray value = getNIDSet( words, key );
				monitor.beginWrite();
				try {
					if (add) {
						LongArray nids = new LongArray( value.size() );
						for (int j = 0; j < value.size(); j++)
							nids.append( ldid + value.getInt( j ) );
						index.put( key, nids );
					} else {
						for (int j = 0; j < value.size(); j++)
							index.remove( key, new Long( ldid + value.getInt( j ) ) );
					}
				} finally {
					monitor.endWrite();
				}
			}
		} else {
			for (int i = keys.size() - 1; i >= 0; i--) {
				String key = keys.getString( i );
				IntArray value = getNIDSet( words, key );
				monitor.beginWrite();
				try {
					if (add) {
						LongArray nids = new LongArray( value.size() );
						for (int j = 0; j < value.size(); j++)
							nids.append( ldid + value.getInt( j ) );
						index.put( key, nids );
					} else {
						for (int j = 0; j < value.size(); j++)
							index.remove( key, new Long( ldid + value.getInt( j ) ) );
					}
				} finally {
					monitor.endWrite();
				}
			}
		}
		words = new Hashtable();
	}

	static IntArray getNIDSet( Hashtable words, String key ) {
		IntArray s = (IntArray) words.get( key );
		if (s == null) {
			s = new IntArray( 3 );
			words.put( key, s );
		}
		return s;
	}

	static StringArray getKeys( Hashtable ht ) {
		StringArray keys = new StringArray( ht.size() );
		for( Enumeration ke = ht.keys(); ke.hasMoreElements(); )
			keys.binsert( ke.nextElement() );
		return keys;
	}

	void finishProcessing( Document doc, long ldid, boolean add ) {
		flushWords( add, ldid );
	}

	void saveDirtyIndex() throws DataServerException {
		try {
			if (index.isDirty()) {
				index.saveChanges();
				Output out = new Output();
				index.writeTo( out );
				ds.get("def").write(1, out);
			}
		} catch (IOException e) {
			throw new DataServerException("Exception saving index: "+e, e);
		}
	}

	// Predecessor/successor helpers for the String keys of the index

	static String decr( String key ) {
		int last = key.length() - 1;
		if (last < 0) return key;
		char cc = key.charAt( last );
		String head = key.substring( 0, last );
		return (cc > 0) ? head + (char) (cc - 1) + (char) Character.MAX_VALUE : head;
	}

	static String incr( String key ) {
		return key + '\u0000';
	}

	// === Fulltext-specific query interface ===

	void selectNodes( int docId, int operator, Object key, Object key2, PDOMCollectionSource src, NodeVisitor nv ) {
		String skey = null;
		String skey2 = null;
		if (key != null) skey = (String) XsdKeyType.LOWERCASE.coerce( key );
		if (key2 != null) skey2 = (String) XsdKeyType.LOWERCASE.coerce( key2 );
		switch (operator) {
			case OP_LT:
				skey2 = decr( skey );
				skey = null;
				break;
			case OP_LTEQ:
				skey2 = skey;
				skey = null;
				break;
			case OP_EQ:
				skey2 = skey;
				break;
			case OP_GTEQ:
				skey2 = null;
				break;
			case OP_GT:
				skey = incr( skey );
				skey2 = null;
				break;
			case OP_STARTS_WITH:
				// e.g. 'star' -> 'star' <= value <= 'star{unicode_max}'
				skey2 = skey + (char) Character.MAX_VALUE;
				break;
			case OP_ENDS_WITH: {
				final String suffix = skey;
				monitor.beginRead();
				try {
					LongSetCollector temp = new LongSetCollector( ((long) docId) << 32 );
					index.acceptKeys( null, null, new Visitor() {
						public boolean visit( Object o ) {
							if (o.toString().endsWith( suffix ))
								index.acceptValues( o, o, temp );
							return false;
						}
					} );
					temp.traverse( src, nv );
				} finally {
					monitor.endRead();
				}
				return;
			}
		}
		if (operator==OP_EQ && skey.indexOf(' ')>=0) {
			ArrayList tokens = new ArrayList();
			{
				StringTokenizer tokenizer = new StringTokenizer( skey, " " );
				while (tokenizer.hasMoreTokens())
					tokens.add( tokenizer.nextToken() );
			}
			int count = tokens.size();
			String[] parts = new String[count];
			tokens.toArray( parts );
			monitor.beginRead();
			try {
				VSet[] sets = new VSet[count];
				for (int i = 0; i < parts.length; i++) {
					sets[i] = index.getVSet( parts[i] );
					if (sets[i] == null) return;
				}
				for (int i = 1; i < count; i++) {
					int j = i;
					while (j > 0 && sets[j].size() < sets[j - 1].size()) {
						j--;
						VSet temp = sets[j];
						sets[j] = sets[j + 1];
						sets[j + 1] = temp;
					}
				}
				final Visitor testVisitor = Index.createNodeVisitor( docId, src, nv );
				sets[0].accept( null, null, new Visitor() {
					public boolean visit( Object o ) {
						for (int i = 1; i < count; i++) {
							if (!sets[i].contains( o ))
								return false;
						}
						return testVisitor.visit( o );
					}
				} );
				return;
			} finally {
				monitor.endRead();
			}
		}
		monitor.beginRead();
		try {
			if (skey == skey2)	// single key: visit its values directly
				index.acceptValues( skey, skey, Index.createNodeVisitor( docId, src, nv ) );
			else {
				LongSetCollector temp = new LongSetCollector( ((long) docId) << 32 );
				index.acceptValues( skey, skey2, temp );
				temp.traverse( src, nv );
			}
		} finally {
			monitor.endRead();
		}
	}

	void selectKeys( int docId, Object key, Object key2, KeyVisitor kv ) {
		if (key != null) key = XsdKeyType.LOWERCASE.coerce( key );
		if (key2 != null) key2 = XsdKeyType.LOWERCASE.coerce( key2 );
		final Visitor v = Index.createKeyVisitor( kv );
		monitor.beginRead();
		try {
			index.acceptKeys( key, key2, new Visitor() {
				public boolean visit( Object o ) {
					return v.visit( o );
				}
			} );
		} finally {
			monitor.endRead();
		}
	}

	static class BreakWordIterator implements LabelHolder {
		BreakIterator bi;
		String text, word;
		int position;

		BreakWordIterator( BreakIterator bi ) {
			this.bi = bi;
		}

		private void advance() {
			int prev = position;
			position = bi.next();
			while (position != BreakIterator.DONE) {
				if (Character.isLetterOrDigit( text.charAt( prev ) )) {
					word = text.substring( prev, position );
					break;
				} else {
					prev = position;
					position = bi.next();
				}
			}
			if (position == BreakIterator.DONE) {
				word = null;
			}
		}

		public void setLabel( String s ) {
			text = s;
			bi.setText( text );
			position = bi.first();
			advance();
		}

		public String getLabel() {
			// return next
			try {
				return word;
			} finally {
				advance();
			}
		}

		public boolean hasLabel() {
			return word != null;
		}
	}

	public int getKeyCount() {
		return index.size();
	}

	public long getNodeCount() {
		final long[] sum = new long[1];
		monitor.beginRead();
		try {
			index.acceptKeys( null, null, new Visitor() {
				public boolean visit( Object o ) {
					sum[0] += index.getValueSetSize( o );
					return false;
				}
			} );
		} finally {
			monitor.endRead();
		}
		return sum[0];
	}

	public int getNodeCount( Object key ) {
		monitor.beginRead();
		try {
			return index.getValueSetSize( key );
		} finally {
			monitor.endRead();
		}
	}

	public short getMaxWordsPerIndexPage() {
		return words_per_page;
	}

	public short getMaxNodesPerNodeSetPage() {
		return nodes_per_page;
	}

}
