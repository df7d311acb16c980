/*
 * Walks a document tree and passes each visited node, with its collection-wide id (document base
 * plus in-document id), to every index in a linked list. processDocument runs a given index chain
 * over one document, adding or removing entries according to the add flag. processIndex runs one
 * index over the documents in the document index, and starts this object's run method on a thread
 * that posts processedCount as progress until done is set. Per-document fields are set before each
 * walk and read by visit, and one XPath context is reused across nodes.
 */
package com.britelin.pdom.collection;

import com.britelin.pdom.PDOM;
import com.britelin.util.adt.Visitor;
import com.britelin.xpath.DynamicContext;
import com.britelin.xpath.XContext;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XNodeVisitor;

import org.w3c.dom.Document;

class DocumentIndexer extends XNodeVisitor implements Runnable {

	PDOMCollection collection;
	PDOMCollectionImpl collectionImpl;
	PDOMCollectionSource source;
	PDOM pdom;
	String documentName;
	Index index;		// linked list of indices
	int count;
	int depth;
	long documentBase;
	/**
	 * These are volatile because the progress thread in run reads them while the traversal thread
	 * writes them.
	 */
	volatile long processedCount;
	volatile boolean done;
	boolean add;
	PDOMCollectionEvent event;
	final DynamicContext context = new XContext();

	DocumentIndexer (PDOMCollection collection) {
		this.collection = collection;
		this.collectionImpl = collection.impl;
		source = new PDOMCollectionSource (collectionImpl);
	}

	final void processDocument (PDOM pdom, String documentName, Index index,
			long documentBase, boolean add) {
		event = new PDOMCollectionEvent (collection, PDOMCollectionEvent.OP_DOCUMENT_TRAVERSAL);
		event.setCurrentDocument (documentName);
		event.setTotalToProcess (pdom.getNodeCount());
		this.pdom = pdom;
		this.documentName = documentName;
		this.index = index;
		this.documentBase = documentBase;
		done = false;
		this.add = add;
		collectionImpl.notifyStart (event);
		try {
			// After the tree walk, each index in the chain gets finishProcessing once for the
			// document, with the same add flag.
			processTree (this.pdom.getDocument());
			Index ix = this.index;
			while (ix != null) {
				ix.finishProcessing (this.pdom.getDocument(),
						documentBase, add);
				ix = ix.next;
			}
		} catch (RuntimeException e) {
			event.setError (e.toString());
			collectionImpl.notifyError (event);
			throw e;
		} finally {
			done = true;
			source.release();
		}
		// Reached only on success; on failure the exception is rethrown after notifyError, so
		// notifyDone is skipped.
		collectionImpl.notifyDone (event);
	}

	final void processIndex (Index index) {
		done = false;
		add = true;
		this.index = index;
		event = new PDOMCollectionEvent (collection, PDOMCollectionEvent.OP_DOCUMENT_TRAVERSAL);
		final PDOMCollectionEvent indexEvent = new PDOMCollectionEvent (
				collection, PDOMCollectionEvent.OP_INDEX_CREATE);
		indexEvent.setCurrentIndex (index.getName());
		indexEvent.setTotalToProcess (collectionImpl.documentCount());
		collectionImpl.notifyStart (indexEvent);
		// The progress poller starts before the walk and stops when the finally block sets done,
		// whether or not a document fails.
		new Thread(this).start();
		try {
			collectionImpl.documentIndex.acceptKeys (null, null, new Visitor () {
				int processed = 0;
				public boolean visit(Object key) {
					documentName = key.toString();
					// The document base is the document id shifted into the high 32 bits: id 3
					// gives 12884901888.
					documentBase = ((long)((Integer)collectionImpl.documentIndex.get(key))
							.intValue()) << 32;
					pdom = collectionImpl.getDocument (documentName);
					event.setCurrentDocument (documentName);
					event.setTotalToProcess (pdom.getNodeCount());
					processedCount = 0;
					collectionImpl.notifyStart (event);
					try {
						processTree (pdom.getDocument());
						index.finishProcessing (pdom.getDocument(), documentBase, true);
						collectionImpl.notifyDone (event);
					} catch (RuntimeException e) {
						event.setError (e.toString());
						collectionImpl.notifyError (event);
						throw e;
					} finally {
						// The document is released also when the exception propagates.
						pdom.release();
					}
					indexEvent.setProcessed (++processed);
					collectionImpl.notifyProgress (indexEvent);
					return false;
				}
			});
		} finally {
			done = true;
			source.release();
		}
		collectionImpl.notifyDone (indexEvent);
	}

	public boolean visit (XNode node) {
		context.contextNode = node;
		// Adds the in-document id to the base: node 5 of document 3 is 12884901893.
		long nodeId = documentBase + PDOM.getNodeId (node);

		// traverse index list
		Index ix = index;
		while (ix != null) {
			ix.process (context, nodeId, add);
			ix = ix.next;
		}
		
		// update progress
		if (node.xIsElement()) {
			processedCount += 1 + com.britelin.pdom.PDomUtil.getAttributeCount((org.w3c.dom.Node) node);
		} else {
			processedCount += 1;
		}
		return false;
	}

	final void processTree (Document doc) {
		XNode node = (XNode) doc;
		// The shared context is activated for the walk and deactivated in finally; visit sets its
		// context node before the indices read it.
		context.activate();
		try {
			node.acceptDescendantVisitor (0L, this, false);
		} finally {
			context.deactivate ();
		}
	}

	public void run() {
		// Without listeners the thread returns at once and no progress is sent.
		if (collectionImpl.listenerHead != null) {
			// progressNotificationTime is the sleep interval in milliseconds between progress
			// notifications.
			int delay = collectionImpl.progressNotificationTime;
			while (!done) {
				if (event != null) {
					event.setProcessed (processedCount);
					collectionImpl.notifyProgress (event);
				}
				try {
					Thread.sleep (delay);
				} catch (Exception e) {
					e.printStackTrace();
					done = true;	// at least this kills the thread!
				}
			}
		}
	}

}
