/*
 * Static helpers that expose document and node bookkeeping by casting standard DOM objects to this
 * package's implementation classes.
 */
package com.britelin.pdom;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class PDomUtil {

	private PDomUtil() {
	}	
	
	public static void setDocumentProperty(Document doc, Object collection,
			String documentName, int stamp) {
		((PDocument) doc).setCollection(collection, documentName, stamp);
	}

	public static Object getDocumentContext(Document doc) {
		return ((PDocument) doc).collectionOwner;
	}

	public static String getDocumentUri(Document doc) {
		return ((PDocument) doc).collectionName;
	}

	/**
	 * Any exception, such as a ClassCastException for a document from another implementation,
	 * gives -1.
	 */
	public static int getDocumentStamp(Document doc) {
		try {
			return ((PDocument) doc).collectionId;
		} catch (final Exception e) {
			return -1;
		}
	}

	/**
	 * Packs the document id into the high 32 bits and the node index into the low bits: id 3 and
	 * index 5 give 0x0000000300000005. A negative id gives -1.
	 */
	public static long getNodeStamp(Node node) {
		try {
			final PNode pnode = (PNode) node;
			long stamp = pnode.ownerDoc.collectionId;
			if (stamp < 0) return -1;
			return stamp << 32 | ((long)pnode.index);
		} catch (final Exception e) {
			return -1;
		}
	}

	public static int getAttributeCount(Node elem) {
		final PElement pelem = (PElement) ((PNode) elem).findRecord();
		return pelem == null ? 0 : pelem.attributeCount;
	}
	

}
