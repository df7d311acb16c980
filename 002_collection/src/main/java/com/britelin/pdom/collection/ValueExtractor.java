/*
 * Extracts a string from an element node: TEXT takes the element's whole string value, and the
 * other kinds take the string of the first attribute or child element that matches a name. The
 * factory methods pick the matching rule: namespace URI plus local name, no namespace, or local
 * name alone. Each search walks an iterator, returns the first match, releases the iterator in
 * finally even on an early return, and returns null when nothing matches. Names and URIs are
 * interned once at construction.
 */
package com.britelin.pdom.collection;

import com.britelin.xpath.XNode;
import com.britelin.xpath.XNodeIterator;
import com.britelin.xpath.XValue;

abstract class ValueExtractor {

	/**
	 * Returns the element's whole string value rather than the value of one attribute or child.
	 */
	static final ValueExtractor TEXT = new ValueExtractor() {
		String extract (XNode element) {
			return XValue.asString (element);			
		}
	};

	abstract String extract (XNode element);

	/**
	 * With noNamespace the attribute must have a null namespace URI; without it, any attribute
	 * with that local name matches. For <a x="1" p:x="2">, the first gives "1" and the second
	 * gives the first x met in attribute order.
	 */
	static ValueExtractor forAttribute (String name, boolean noNamespace) {
		if (noNamespace) {
			return new NoNamespaceAttributeValueExtractor (name);
		} else {
			return new AttributeLocalNameValueExtractor (name);
		}
	}

	static ValueExtractor forAttributeNs (String name, String ns) {
		return new AttributeNsValueExtractor (name, ns);
	}

	static ValueExtractor forChildNamed (String name) {
		return new ChildLocalNameValueExtractor (name);
	}

	static ValueExtractor forChildElement (String name) {
		return new ChildNameValueExtractor (name);
	}

	static ValueExtractor forChildElementNs (String name, String ns) {
		return new ChildNsValueExtractor (name, ns);
	}

	static class ChildNsValueExtractor extends ValueExtractor {

		String localName;
		String namespaceUri;

		/**
		 * Both arguments must be non-null, since each is interned.
		 */
		public ChildNsValueExtractor (String name, String ns) {
			this.localName = name.intern();
			this.namespaceUri = ns.intern();
		}

		String extract (XNode element) {
			XNodeIterator it = element.xchildren();
			try {
				XNode n;
				while ((n=it.next()) != null) {
					if (n.xIsElementWithExpandedName (namespaceUri, localName)) {
						return n.xstring();
					}
				}
			} finally {
				it.release();
			}
			return null;
		}
	}

	static class ChildNameValueExtractor extends ValueExtractor {

		String name;

		public ChildNameValueExtractor (String name) {
			this.name = name.intern();
		}

		String extract (XNode element) {
			XNodeIterator it = element.xchildren();
			try {
				XNode n;
				while ((n=it.next()) != null) {
					// A null URI restricts the match to child elements in no namespace.
					if (n.xIsElementWithExpandedName (null, name)) {
						return n.xstring();
					}
				}
			} finally {
				it.release();
			}
			return null;
		}
	}

	static class ChildLocalNameValueExtractor extends ValueExtractor {

		String name;

		public ChildLocalNameValueExtractor (String name) {
			this.name = name.intern();
		}

		String extract (XNode element) {
			XNodeIterator it = element.xchildren();
			try {
				XNode n;
				while ((n=it.next()) != null) {
					// Children can include non-element nodes, so the element test comes before the
					// local-name test; the namespace is not checked.
					if (n.xIsElement() && n.xHasLocalName (name)) {
						return n.xstring();
					}
				}
			} finally {
				it.release();
			}
			return null;
		}
	}

	static class AttributeNsValueExtractor extends ValueExtractor {

		String localName;
		String namespaceUri;

		public AttributeNsValueExtractor (String name, String ns) {
			localName = name.intern();
			namespaceUri = ns.intern();
		}

		String extract (XNode element) {
			XNodeIterator it = element.xattributes();
			try {
				XNode n;
				while ((n=it.next()) != null) {
					if (n.xIsAttributeWithExpandedName (namespaceUri, localName)) {
						return n.xstring();
					}
				}
			} finally {
				it.release();
			}
			return null;
		}
	}

	static class AttributeLocalNameValueExtractor extends ValueExtractor {

		String name;

		public AttributeLocalNameValueExtractor (String name) {
			this.name = name.intern();
		}

		String extract (XNode element) {
			XNodeIterator it = element.xattributes();
			try {
				XNode n;
				while ((n=it.next()) != null) {
					// Only the local name is compared, so a match can come from any namespace.
					if (n.xHasLocalName (name)) {
						return n.xstring();
					}
				}
			} finally {
				it.release();
			}
			return null;
		}
	}

	static class NoNamespaceAttributeValueExtractor extends ValueExtractor {

		String name;

		public NoNamespaceAttributeValueExtractor (String name) {
			this.name = name.intern();
		}

		String extract (XNode element) {
			XNodeIterator it = element.xattributes();
			try {
				XNode n;
				while ((n=it.next()) != null) {
					if (n.xIsAttributeWithExpandedName (null, name)) {
						return n.xstring();
					}
				}
			} finally {
				it.release();
			}
			return null;
		}
	}

}
