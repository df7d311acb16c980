package com.britelin.pdom.collection;

import java.text.CollationKey;
import java.text.RuleBasedCollator;
import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Turns index values into the keys an index stores: fromString parses the text of a node and
 * returns null when the text is no key of this type, coerce turns a query value or a key into a
 * key. The constants are singletons and are compared by identity.
 */
abstract class XsdKeyType {

	/** Integer keys (VType.INTEGER). */
	static final XsdKeyType INTEGER = new XsdKeyType() {
		Object fromString (String s) {
			try {
				return new Integer (Integer.parseInt (s.trim()));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		Object coerce (Object o) {
			if (o instanceof Integer) return o;
			// NaN (an XPath number of nothing) is no key
			if (o instanceof Number) return Double.isNaN (((Number) o).doubleValue()) ? null : new Integer (((Number) o).intValue());
			return fromString (o.toString());
		}
		Object previous (Object key) {
			return new Integer (((Integer) key).intValue() - 1);
		}
		Object next (Object key) {
			return new Integer (((Integer) key).intValue() + 1);
		}
	};

	/** Long keys (VType.LONG). */
	static final XsdKeyType LONG = new XsdKeyType() {
		Object fromString (String s) {
			try {
				return new Long (Long.parseLong (s.trim()));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		Object coerce (Object o) {
			if (o instanceof Long) return o;
			// NaN (an XPath number of nothing) is no key
			if (o instanceof Number) return Double.isNaN (((Number) o).doubleValue()) ? null : new Long (((Number) o).longValue());
			return fromString (o.toString());
		}
		Object previous (Object key) {
			return new Long (((Long) key).longValue() - 1);
		}
		Object next (Object key) {
			return new Long (((Long) key).longValue() + 1);
		}
	};

	/** Double keys (VType.DOUBLE). */
	static final XsdKeyType DOUBLE = new XsdKeyType() {
		Object fromString (String s) {
			try {
				return new Double (Double.parseDouble (s.trim()));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		Object coerce (Object o) {
			if (o instanceof Double) return o;
			if (o instanceof Number) return new Double (((Number) o).doubleValue());
			return fromString (o.toString());
		}
		Object previous (Object key) {
			// Steps to the adjacent double; for 1.0 the next key is 1.0 + 2^-52.
			return new Double (Math.nextDown (((Double) key).doubleValue()));
		}
		Object next (Object key) {
			return new Double (Math.nextUp (((Double) key).doubleValue()));
		}
	};

	/** String keys as they are (VType.STRING). */
	static final XsdKeyType IDENTITY = new XsdKeyType() {
		Object fromString (String s) {
			return s;
		}
		Object coerce (Object o) {
			return stringOf (o);
		}
		Object previous (Object key) {
			return FulltextIndex.decr ((String) key);
		}
		Object next (Object key) {
			return FulltextIndex.incr ((String) key);
		}
	};

	/** Lower-case string keys (VType.CISTRING and the words of the fulltext index). */
	static final XsdKeyType LOWERCASE = new XsdKeyType() {
		Object fromString (String s) {
			return s.toLowerCase();
		}
		Object coerce (Object o) {
			return stringOf (o).toLowerCase();
		}
		Object previous (Object key) {
			return FulltextIndex.decr ((String) key);
		}
		Object next (Object key) {
			return FulltextIndex.incr ((String) key);
		}
	};

	/** xs:dateTime keys as java.util.Date (VType.DATETIME). */
	static final XsdKeyType DATE = new XsdKeyType() {
		Object fromString (String s) {
			try {
				// Parses the lexical xs:dateTime form after trimming. Text the factory rejects
				// gives null.
				return datatypeFactory().newXMLGregorianCalendar (s.trim()).toGregorianCalendar().getTime();
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		Object coerce (Object o) {
			if (o instanceof Date) return o;
			return fromString (o.toString());
		}
		Object previous (Object key) {
			// A Date holds milliseconds, so the neighbouring key is one millisecond away.
			return new Date (((Date) key).getTime() - 1);
		}
		Object next (Object key) {
			return new Date (((Date) key).getTime() + 1);
		}
	};

	/**
	 * Keys of a string index with a collation: CollationKeys of the given collator.
	 */
	static XsdKeyType forCollator (final RuleBasedCollator collator) {
		return new XsdKeyType() {
			Object fromString (String s) {
				return collator.getCollationKey (s);
			}
			Object coerce (Object o) {
				if (o instanceof CollationKey) return o;
				return collator.getCollationKey (stringOf (o));
			}
			// characters the collator ignores give no neighbour, so the steps use the lowest and the
			// highest character it does not ignore
			String low, high;
			// "abc" becomes "abb" followed by the highest character, the largest string below
			// "abc" with that prefix. An empty key has no predecessor and is returned unchanged.
			Object previous (Object key) {
				String s = ((CollationKey) key).getSourceString();
				int last = s.length() - 1;
				if (last < 0) return key;
				steps();
				return collator.getCollationKey (s.substring (0, last) + (char) (s.charAt (last) - 1) + high);
			}
			Object next (Object key) {
				steps();
				// Appending the lowest non-ignored character gives the nearest key above.
				return collator.getCollationKey (((CollationKey) key).getSourceString() + low);
			}
			// Computed once, under the lock, by scanning characters 1 to 0xFFFD without
			// surrogates. Characters the collator treats as equal to "" are ignored.
			synchronized void steps() {
				if (low != null) return;
				for (char c = 1; c < 0xFFFE; c++) {
					if (Character.isSurrogate (c)) continue;
					String cs = String.valueOf (c);
					if (collator.compare (cs, "") == 0) continue;
					if (low == null || collator.compare (cs, low) < 0) low = cs;
					if (high == null || collator.compare (cs, high) > 0) high = cs;
				}
			}
			RuleBasedCollator getCollator() {
				return collator;
			}
		};
	}

	/** Parses the text of a node into a key; null when the text is no key of this type. */
	abstract Object fromString (String s);

	/** Turns a query value (a String, a Number, an XPath object or a key) into a key. */
	abstract Object coerce (Object o);

	/** The nearest key below the given key. */
	abstract Object previous (Object key);

	/** The nearest key above the given key. */
	abstract Object next (Object key);

	/** The collator of a collated string type, null for all other types. */
	RuleBasedCollator getCollator() {
		return null;
	}

	/** The string value of a query value; integral numbers are written without a fraction, as in XPath. */
	static String stringOf (Object o) {
		if (o instanceof Double || o instanceof Float) {
			double d = ((Number) o).doubleValue();
			// 12.0 is written "12" and 12.5 stays "12.5". The bound 1e18 keeps the long cast in
			// range.
			if (d == Math.rint (d) && !Double.isInfinite (d) && Math.abs (d) < 1e18)
				return Long.toString ((long) d);
		}
		return o.toString();
	}

	static DatatypeFactory factory;

	/**
	 * One factory is created lazily and shared under the class lock.
	 */
	static synchronized DatatypeFactory datatypeFactory() {
		if (factory == null) {
			try {
				factory = DatatypeFactory.newInstance();
			} catch (DatatypeConfigurationException e) {
				throw new IllegalStateException (e.toString());
			}
		}
		return factory;
	}
}
