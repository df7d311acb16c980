/*
 * Stores a data index as a B-tree mapping each key to one node id, kept as an unsigned long. The
 * pages live in the ix segments and the tree header in record 1 of def. put and remove change
 * single entries. selectNodes turns each comparison op into a key range or a key scan and visits
 * the matching node ids, with each read inside monitor.beginRead and endRead.
 */
package com.britelin.pdom.collection;

import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerException;
import com.britelin.ds.SegmentArray;
import com.britelin.ds.index.btree.BTreeVIndex;
import com.britelin.util.adt.VType;
import com.britelin.util.adt.Visitor;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

class BTreeDataIndex extends DataIndex {

	BTreeVIndex bt;
	
	/**
	 * Reopens a stored index by joining the header in def record 1 with the ix pages.
	 */
	BTreeDataIndex (DataServer s) throws DataServerException {
		super (s);
		dirty = false;
		Input in = s.get ("def").read (1);
		SegmentArray sa = s.get ("ix");
		try {
			bt = new BTreeVIndex (sa, in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	BTreeDataIndex (DataServer s, String name, String keyType, 
			short keysPerPage, String domain, String domainUri,
			String key, String keyUri) throws DataServerException {
		super (s, name, keyType, keysPerPage, domain, domainUri, 
				key, keyUri);
		// def is allocated here so that saveDirtyIndex can later write the header to its record 1.
		s.get ("def").allocate ();
		bt = new BTreeVIndex (s.allocate ("ix"),
				getKeyVType(), keysPerPage, VType.UNSIGNED_LONG, false);
		commit();
	}
	
	void saveDirtyIndex() throws DataServerException {
		try {
			// Nothing is written unless the tree changed; pending pages are saved first, then the
			// header is serialized into def record 1.
			if (bt.isDirty()) {
				Output out = new Output();
				bt.saveChanges();
				bt.writeTo (out);
				ds.get ("def").write (1, out);
			}
		} catch (IOException e) {
			throw new DataServerException ("Exception saving index: "+e, e);
		}
	}

	void put (Object key, Long value) {
		bt.put (key, value);
	}

	void remove (Object key, Long value) {
		// The key holds a single entry; it is removed only while it still names this node, since a
		// replaced or another document may have set it since.
		if (value.equals (bt.get (key))) bt.remove (key);
	}	

	public int getType () {
		return SV_DATA_INDEX;
	}

	void selectNodes (int docId, int op, Object v,  Object v2,
			PDOMCollectionSource source, Index.NodeVisitor nv) {
		if (v != null) {
			v = converter.coerce (v);
		}
		if (v2 != null) {
			v2 = converter.coerce (v2);
		}
		// Range ops become acceptValues bounds, where null means unbounded: LT ends at decr(v), GT
		// starts at incr(v), and the inclusive forms use v itself; any other op keeps v and v2 as
		// given.
		switch (op) {
			case OP_EQ:
				{
					monitor.beginRead();
					try {
						Long nodeId = (Long) bt.get (v);
						if (nodeId != null) {
							long docBase = ((long)docId) << 32;
							long nid = nodeId.longValue();
							// Visits the node only when its document part differs from docId.
							if ((nid & (~0L << 32)) != docBase) {
								nv.visit (source, nid);
							}
						}
					} finally {
						monitor.endRead();
					}
				}
				return;
			case OP_LT:
				v2 = decr (v);
				v = null;
				break;
			case OP_LTEQ:
				v2 = v;
				v = null;
				break;
			case OP_GT:
				v = incr (v);
				v2 = null;
				break;
			case OP_GTEQ:
				v2 = null;
				break;
			case OP_STARTS_WITH:
				v2 = String.valueOf (v) + (char)0xffff;
				break;
			case OP_ENDS_WITH:
				// A suffix cannot bound a range, so the keys are scanned, and each key ending in v
				// has its values collected through the one-key range o to o.
				final String ending = v.toString();
				monitor.beginRead();
				try {
					final LongSetCollector lsc = 
						new LongSetCollector (((long)docId)<<32);
					bt.acceptKeys (null, null, new Visitor() {
						public boolean visit (Object o) {
							if (o.toString().endsWith (ending)) {
								bt.acceptValues (o, o, lsc);
							}
							return false;
						}
					});
					lsc.traverse (source, nv);
				} finally {
					monitor.endRead();
				}
				return;
		}
		monitor.beginRead();
		try {
			LongSetCollector lsc = 
				new LongSetCollector (((long)docId)<<32);
			bt.acceptValues (v, v2, lsc);
			lsc.traverse (source, nv);
		} finally {
			monitor.endRead();
		}
	}	


	void selectKeys (int docId, Object v,  Object v2,
			Index.KeyVisitor kv) {
		if (v != null) {
			v = converter.coerce (v);
		}
		if (v2 != null) {
			v2 = converter.coerce (v2);
		}
		monitor.beginRead();
		try {
			bt.acceptKeys (v, v2, Index.createKeyVisitor (kv));
		} finally {
			monitor.endRead();
		}
	}	

	/**
	 * With one node id per key, the key count and the node count are both the tree size.
	 */
	public int getKeyCount() {
		return bt.size();
	}
	
	public long getNodeCount() {
		return bt.size();
	}

	public int getNodeCount (Object k) {
		monitor.beginRead();
		try {
			return (bt.contains(k)) ? 1 : 0;
		} finally {
			monitor.endRead();
		}
	}

}
