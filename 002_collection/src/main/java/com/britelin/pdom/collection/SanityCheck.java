/*
 * Command-line checker for a collection directory given as the only argument: it opens the
 * collection, then checks documents, index files and index entries in that order. The document
 * pass resolves each document name to an id, opens it, and warns about pdom_ files with no
 * matching id. The index pass warns about index_ files with no matching index. The entry pass
 * gathers the node ids of each index into scratch B-tree sets and checks that they name known
 * documents and existing nodes. Errors exit at once; warnings are counted per pass.
 */
package com.britelin.pdom.collection;

import com.britelin.ds.DataServer;
import com.britelin.ds.index.btree.BTreeCache;
import com.britelin.ds.index.btree.BTreeVIndex;
import com.britelin.ds.index.btree.BTreeVSet;
import com.britelin.util.adt.VType;
import com.britelin.util.adt.VUtil;
import com.britelin.util.adt.Visitor;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SanityCheck {

	static File collectionDir;
	static PDOMCollection collection;
	static PDOMCollectionImpl collectionImpl;
	static Hashtable documentIds;
	static int warningCount;
	static long nodeCount;
	static long keyCount;
	
	/**
	 * Prints the message and ends the JVM with status 1, so the first failed check stops the whole
	 * run.
	 */
	static void fail (boolean condition, String message) {
		if (condition) {
			System.err.println("Error:");
			System.err.println (message);
			System.exit (1);
		}
	}
	
	static void warnIf (boolean condition, String message) {
		if (condition) {
			warningCount++;
			System.err.println("Warning:");
			System.err.println ("  " + message);
		}
	}
	
	/**
	 * Resets the count so each pass reports only its own warnings: two warnings give ", 2
	 * warnings", and none gives an empty suffix.
	 */
	static String takeWarningSummary() {
		int count = warningCount;
		warningCount = 0;
		return (count > 0 ? ", " + count + " warnings": "");
	}
	
	static void checkDocuments() {
		System.out.println ("Checking Documents");
		Vector docs = collectionImpl.listDocumentNames();
		BTreeVIndex index = collectionImpl.documentIndex; 
		Enumeration en = docs.elements();
		documentIds = new Hashtable();
		while (en.hasMoreElements()) {
			Object key = en.nextElement();
			Integer value = (Integer) index.get(key);
			fail (value == null, "Document " + key + " has no value");
			fail (collectionImpl.openDocument(null, value) == null,
					"Opening PDOM " + value + " failed");
			// The ids collected here are the ones checkIndexEntries later requires of every
			// indexed node.
			documentIds.put (value, "");
		}
		// search for obsolete files
		String[] files = collectionDir.list();
		for (int i = 0; i < files.length; i++) {
			String file = files[i];
			if (file.startsWith ("pdom_")) {
				// The suffix after pdom_ must parse as an int; otherwise parseInt throws
				// NumberFormatException and ends the run.
				int pdomId = Integer.parseInt(file.substring("pdom_".length()));
				warnIf (!documentIds.containsKey(new Integer(pdomId)),
						"PDOM file is obsolete: " + file);
			}
		}
		System.out.println (" OK" + takeWarningSummary());
	}


	static void checkIndices() {
		System.out.println ("Checking Indices");
		Index[] indices = collectionImpl.getIndexes ();
		Hashtable indexIds = new Hashtable();
		for (int i = 0; i < indices.length; i++) {
			indexIds.put (new Integer(indices[i].id), "");
		}
		// search for obsolete files
		String[] files = collectionDir.list();
		for (int i = 0; i < files.length; i++) {
			String file = files[i];
			if (file.startsWith ("index_")) {
				int indexId = Integer.parseInt (file.substring ("index_".length()));
				warnIf (!indexIds.containsKey (new Integer(indexId)),
						"Index file is obsolete: " + file);
			}
		}
		
		// TODO search for indices with invalid definitions
		
		System.out.println (" OK" + takeWarningSummary());
	}

	static void checkIndexEntries() throws Exception {
		BTreeCache.setSize (70000 / 2);
		System.out.println ("Checking Index Entries");
		Index[] indices = collectionImpl.getIndexes ();
		final PDOMCollectionSource collectionSource = new PDOMCollectionSource (collection);
		for (int i = 0; i < indices.length; i++) {
			// Keys and nodes are counted in static fields because the anonymous visitors cannot
			// assign captured locals.
			keyCount = 0;
			nodeCount = 0;
			DataServer ds = collection.getFileDataServerFactory().create ();
			// Each index gets fresh scratch sets from a new data server, which is closed once that
			// index is checked.
			final BTreeVSet nodes = new BTreeVSet(ds.allocate ("index"), VType.LONG, (short)512, false);
			final BTreeVSet tnodes = new BTreeVSet(ds.allocate ("index2"), VType.LONG, (short)512, false);
			final Index index = indices [i];
			int totalKeys = index.getKeyCount();
			System.out.println ("Checking Index: " + indices[i].getName() 
					+ " keys=" + totalKeys);

			// get all PDOM node ids stored in the index
			System.out.println ("  retrieving node ids...");
			// Null bounds select every key, and each key's node ids are then fetched with an
			// equality lookup.
			collectionImpl.selectKeys (indices[i].getName(), null, null, new Index.KeyVisitor() {
				public void visit (Object key) {
					if (++keyCount % 100000 == 0) {
						System.out.println ("  processed keys : " + keyCount);
					}
					collectionImpl.selectNodes (index.getName(), Index.OP_EQ, key, null, new Index.NodeVisitor() {
						public void visit (PDOMCollectionSource s, long nodeId) {
							tnodes.insert (new Long (nodeId));
							if (++nodeCount % 1000000 == 0) {
								System.out.println ("  processed nodes: " + nodeCount);
								// TODO test for duplicate node IDs
							}
							// Once the small set exceeds 1,700,000 ids it is merged into nodes and
							// emptied, which keeps tnodes bounded; whatever remains is merged
							// after the loop.
							if (tnodes.size() > 1700000) {
								VUtil.insertAll (nodes, tnodes);
								tnodes.removeAll(); 
								// report entries left over after removal
								if (tnodes.size() > 0) {
									System.out.println (tnodes.size());
								}
							}
						}
					});
				}
			});
			VUtil.insertAll (nodes, tnodes);
			System.out.println ("    processed keys : " + keyCount);
			System.out.println ("    processed nodes: " + nodeCount);
			
			// check if all node ids referenced by the index exist
			System.out.println ("  checking node ids...");
			nodeCount = 0;
			nodes.accept (null, null, new Visitor() {
				public boolean visit(Object key) {
					if (++nodeCount % 1000000 == 0) {
						System.out.println ("  processed nodes: " + nodeCount);
					}
					long nodeId = ((Long)key).longValue();
					// The high 32 bits hold the document id and the low 32 the node: id
					// 12884901893 is node 5 of document 3.
					int docId = (int) (nodeId >>> 32);
					fail (!documentIds.containsKey(new Integer(docId)),
							"Unknown document id: " + docId);
					// Every id must also resolve to a node through the collection source.
					fail (collectionSource.getNode (nodeId) == null,
							"Unknown node: " + ((int)(nodeId & ~0)) + " in document "
							+ docId);
					return false;
				}
			});
			System.out.println ("  processed nodes: " + nodeCount);
			
			// Both scratch sets are emptied and saved before their data server is closed.
			tnodes.removeAll();
			tnodes.saveChanges();
			nodes.removeAll();
			nodes.saveChanges();
			ds.close ();
		}
		System.out.println ();
		System.out.println (" OK" + takeWarningSummary());
	}

	public static void main (String[] args) throws Exception {
		fail (args.length != 1,
				"Wrong number of arguments: " + args.length);
		collectionDir = new File (args[0]);
		fail (!collectionDir.exists(),
				"Collection directory does not exist: " + collectionDir);
		fail (!collectionDir.isDirectory(),
				"not a directory: " + collectionDir);
		collection = new PDOMCollectionFactory().open (collectionDir);
		fail (collection == null,
				"Not a valid PDOM collection: " + collectionDir);
		collectionImpl = collection.impl;
		
		// Order matters: checkDocuments fills documentIds, which checkIndexEntries reads.
		checkDocuments();
		checkIndices();
		checkIndexEntries();
	}

}
