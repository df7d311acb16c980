/*
 * Maintains one named value index over the documents of a collection, keyed by XML Schema typed
 * values (string, int, long, double, dateTime) and stored in B-trees on a DataServer. The
 * definition's attributes are parsed into a document test, a match pattern and a value expression.
 * process evaluates them per node, and addEntry writes single-valued entries at once, while
 * multi-valued entries are buffered per key and flushed by a small FlushWorker pool, by
 * finishProcessing, or through a temporary tree once the main tree is large. String indexes can
 * keep a suffix set of key rotations that serves ends-with and wildcard lookups, and the select
 * methods answer comparison, prefix, suffix, wildcard and edit-distance queries under the read
 * side of monitor. The definition lives in slot 0 of the "def" segment array, the key tree's state
 * in slot 1 and the suffix set's state in slot 2, and the restoring constructor reads them in the
 * order saveDefinition and saveDirtyIndex write them.
 */
package com.britelin.pdom.collection;

import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerException;
import com.britelin.ds.IllegalDataServerAccessException;
import com.britelin.ds.SegmentArray;
import com.britelin.ds.fds.FileDataServerFactory;
import com.britelin.ds.index.btree.BTreeMVIndex;
import com.britelin.ds.index.btree.BTreeVIndex;
import com.britelin.ds.index.btree.BTreeVSet;
import com.britelin.ds.index.btree.SimilaritySearchTraversal;
import com.britelin.jaxp.ExpandedName;
import com.britelin.jaxp.PrefixResolver;
import com.britelin.plugin.PluginRegistry;
import com.britelin.util.SimilarityPattern;
import com.britelin.util.adt.IntArray;
import com.britelin.util.adt.KeyValueVisitor;
import com.britelin.util.adt.LongArray;
import com.britelin.util.adt.VArray;
import com.britelin.util.adt.VIndex;
import com.britelin.util.adt.VType;
import com.britelin.util.adt.Visitor;
import com.britelin.util.dom.QName;
import com.britelin.util.dom.XmlNames;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;
import com.britelin.xpath.DynamicContext;
import com.britelin.xpath.NodeSet;
import com.britelin.xpath.XContext;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XPath;
import com.britelin.xpath.XPathException;
import com.britelin.xpath.XPathExpression;
import com.britelin.xpath.XPathFactory;
import com.britelin.xpath.XPathPattern;
import com.britelin.xpath.XStringVisitor;
import com.britelin.xpath.XValue;

import java.io.File;
import java.io.IOException;
import java.text.CollationElementIterator;
import java.text.CollationKey;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.RuleBasedCollator;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

class CollectionIndex extends Index implements PrefixResolver {
	/**
	 * Key kinds chosen by parseSchemaType from the "as" type; only KIND_STRING allows the suffix
	 * set and the prefix, suffix, wildcard and similarity lookups.
	 */
	static final int
	KIND_STRING = 0,
	KIND_INTEGER = 1,
	KIND_LONG = 2,
	KIND_DOUBLE = 3,
	KIND_DATETIME = 4;
	
	/**
	 * Shared DOM document from the plugin registry, used only to create and import definition
	 * elements; the static block fails class loading with an Error when none is registered.
	 */
	static Document templateDocument;
	static XPathFactory xpathFactory = new XPathFactory();
	static {
		templateDocument = (Document)
			PluginRegistry.getInstance(Document.class);
		if (templateDocument == null) {
			throw new Error("Failed To Instantiate DOM Document");
		}
	}
	/**
	 * Value page size for the multi-valued tree created by the defining constructor.
	 */
	static final short DEFAULT_PAGE_SIZE = 1024;
	// separates a suffix from the rest of its key in the suffix set
	static final char SEPARATOR = '\ufffe';
	Element definition;
	/**
	 * Prefix to namespace URI bindings, both interned, resolved through getNamespaceForPrefix for
	 * the XPath and "as" names and persisted by saveDefinition.
	 */
	Hashtable namespaces = new Hashtable(9);
	Locale locale;
	NumberFormat numberFormat;
	DateFormat dateFormat;
	/**
	 * Starts as the shared predicate that accepts every document; loadTest replaces it when the
	 * test attribute is not blank.
	 */
	IndexTest testPredicate = defaultPredicate;
	XPathPattern matchPattern;
	ExpressionHandler valueHandler;
	XsdKeyType keyConverter;
	/**
	 * Key page size for a new key tree: a per-kind default from parseSchemaType, overridden by a
	 * key-page-size attribute.
	 */
	short keyPageSize;
	boolean singleValued;
	boolean suffixIndexed;
	/**
	 * Set by process for the node under evaluation and read by addEntry to choose between
	 * inserting and removing.
	 */
	boolean inserting;
	VType keyType;
	int keyKind;
	BTreeVIndex singleIndex;
	BTreeMVIndex multiIndex;
	BTreeVSet suffixSet;
	/**
	 * Same object as singleIndex or multiIndex, whichever singleValued selected; code that works
	 * for both goes through this field.
	 */
	VIndex index;
	/**
	 * Count of distinct key and node pairs buffered in pending while inserting; together with the
	 * key count it decides when addEntry hands the map to a FlushWorker.
	 */
	int pendingCount;
	/**
	 * For inserts maps each key to a sorted IntArray of node-id low halves; for removals maps each
	 * key to itself, since removal clears a whole base range per key.
	 */
	HashMap pending = new HashMap();
	PDOMCollectionImpl collection;
	
	/**
	 * Reopens an existing index. Slot 0 of "def" is read field by field in the order
	 * saveDefinition writes it, so the two must change together. The key tree is restored from
	 * slot 1 before parseDefinition, so parseSchemaType sees the stored key type and only rebinds
	 * its collator; the suffix set in slot 2 is read only when the optimizations ask for it.
	 */
	CollectionIndex(DataServer server, PDOMCollectionImpl collection)
	throws DataServerException, IOException {
		super(server);
		dirty = false;
		this.collection = collection;
		definition = templateDocument.createElementNS(
		  "http://ns.example/pdom-collection", "pc:index");
		SegmentArray defs = server.get("def");
		Input input = defs.read(0);
		definition.setAttribute("name", name = input.readString().intern());
		definition.setAttribute("test", input.readString());
		definition.setAttribute("match", input.readString());
		definition.setAttribute("use", input.readString());
		definition.setAttribute("locale", input.readString());
		definition.setAttribute("collation", input.readString());
		definition.setAttribute("as", input.readString());
		definition.setAttribute("single-valued", input.readString());
		definition.setAttribute("key-page-size", input.readString());
		definition.setAttribute("optimizations", input.readString());
		int nsc = input.readVI();
		for (int i=0; i<nsc; i++) {
			// Prefix is read before URI, matching the pairs saveDefinition writes.
			namespaces.put(input.readString(), input.readString().intern());
		}
		input = defs.read(1);
		// singleValued must be known here to pick the tree class; parseDefinition later recomputes
		// the same value.
		singleValued = "yes".equalsIgnoreCase(getSingleValued());
		if (singleValued) {
			index = singleIndex = new BTreeVIndex(server.get("ix2"), input);
			keyType = singleIndex.getKeyType();
		}
		else {
			index = multiIndex = new BTreeMVIndex(server.get("ix2"), input);
			keyType = multiIndex.getKeyType();
		}
		parseDefinition();
		if (suffixIndexed) {
			input = defs.read(2);
			suffixSet = new BTreeVSet(server.get("six"), input);
		}
	}
	
	/**
	 * Creates a new index from a definition element. Namespaces are gathered before
	 * parseDefinition because the XPath compiles and the "as" type resolve prefixes through this
	 * object. Slots 0 and 1 of "def" are allocated for the definition and the key tree, slot 2
	 * only with a suffix set; the definition is written at once and the index is marked dirty.
	 */
	CollectionIndex(Element idxdef, DataServer server, PDOMCollectionImpl coll)
	throws DataServerException {
		super(server);
		collection = coll;
		definition = (Element) templateDocument.importNode(idxdef, true);
		collectNamespaces(idxdef);
		name = idxdef.getAttribute("name").intern();
		// Rejects prefixed or non-XML names with IllegalArgumentException before any storage is
		// allocated.
		require(XmlNames.isUnqualifiedName(name), "name attribute: XML name expected");
		parseDefinition();
		SegmentArray defs = server.allocate("def");
		defs.allocate();
		defs.allocate();
		if (singleValued) {
			index = singleIndex = new BTreeVIndex (
				server.allocate("ix2"), keyType,
				keyPageSize, VType.UNSIGNED_LONG, false
			);
		} else {
			index = multiIndex = new BTreeMVIndex (
				server.allocate("ix2"), keyType,
				keyPageSize, VType.UNSIGNED_LONG, DEFAULT_PAGE_SIZE, false
			);
		}
		if (suffixIndexed) {
			System.out.println("Creating suffix index");
			defs.allocate();
			suffixSet = new BTreeVSet (
				server.allocate("six"), keyType, (short) 128, false
			);
			// Marked dirty so saveDirtyIndex writes its state to slot 2 even before any key is
			// added.
			suffixSet.markDirty();
		}
		try {
			saveDefinition();
		}
		catch (IOException ioe) {
			throw new DataServerException("Index creation Failed: ", ioe);
		}
		dirty = true;
	}

	/**
	 * A blank test keeps the default predicate; the interned string can be compared with !=
	 * against the literal.
	 */
	private void loadTest() {
		String t = getTest().trim().intern();
		if (t != "") {
			testPredicate = new ExpressionTest (
				compileExpression(t)
			);
		}
	}
	
	/**
	 * Compiles the match pattern with this object as prefix resolver; a syntax error becomes
	 * IllegalArgumentException naming the pattern.
	 */
	private void loadMatchPattern() {
		String m = getMatch();
		try {
			matchPattern = xpathFactory.createPattern (
				m, this
			).optimize();
		}
		catch (XPathException xpe) {
			throw new IllegalArgumentException (
				"Invalid XPath Pattern: "+m
			);
		}
	}
	
	/**
	 * Picks a handler from the result type the compiled use expression reports: the four listed
	 * codes get the string, number, node or object handler, and any other code gets the generic
	 * ExpressionHandler, which dispatches on each evaluated value.
	 */
	private void createValueHandler() {
		String use = getUse().trim().intern();
		XPathExpression valueExpr = compileExpression(use);
		switch(valueExpr.getResultType()) {
			case 3:
				valueHandler = new StringExpressionHandler(this, valueExpr);
				break;
			case 2:
				valueHandler = new NumberExpressionHandler(this, valueExpr);
				break;
			case 5:
				valueHandler = new NodeExpressionHandler(this, valueExpr);
				break;
			case 4:
				valueHandler = new ObjectExpressionHandler(this, valueExpr);
				break;
			default:
				valueHandler = new ExpressionHandler(this, valueExpr);
		}
	}
	
	/**
	 * Maps the "as" attribute to key kind, key type, converter and default page size. The prefix
	 * must resolve through the collected namespaces to one of the two XML Schema URIs; these are
	 * compared by identity, which holds because stored namespace values are interned and string
	 * literals are interned as well.
	 */
	private void parseSchemaType() {
		QName xsd = QName.get(getAs());
		String xsdPrefix = xsd.prefix;
		String xsdNS = getNamespaceForPrefix(xsdPrefix);
		String xsdType = xsd.localName;
		final String XMLSCHEMA = "http://www.w3.org/2001/XMLSchema";
		final String XMLDATA = "http://www.w3.org/2001/XMLSchema-datatypes";
		require (
			xsdPrefix != null &&
			(xsdNS == XMLSCHEMA || xsdNS == XMLDATA) &&
			xsdType != null, "Qualified XML Schema data type expected"
		);
		// Any type other than string turns suffix indexing off, whatever the optimizations
		// attribute said.
		if (xsdType != "string") {
			suffixIndexed = false;
		}
		if (xsdType == "string") {
			keyKind = KIND_STRING;
			keyConverter = XsdKeyType.IDENTITY;
			// A new index derives the key type from the collation attribute: empty gives plain
			// string keys, otherwise collation-key strings with a matching converter.
			if (keyType == null) {
				keyType = VType.STRING;
				String collation = getCollation();
				if (collation.length() > 0) {
					RuleBasedCollator coll = XPath.getCollator(collation);
					keyType = VType.getCollatorStringType(coll);
					keyConverter = XsdKeyType.forCollator(coll);
				}
			}
			else { // key type restored from storage
				// The restored key type carries a collator; it is replaced through
				// XPath.getCollator and the converter is built on the replacement, so encodeKey
				// and the tree use the same collator.
				RuleBasedCollator coll = VType.getCollator(keyType);
				if (coll != null) {
					coll = XPath.getCollator(coll);
					VType.setCollator(keyType, coll);
					keyConverter = XsdKeyType.forCollator(coll);
				}
			}
		}
		else if (xsdType == "int") {
			keyKind = KIND_INTEGER;
			keyType = VType.INTEGER;
			keyConverter = XsdKeyType.INTEGER;
		}
		else if (xsdType == "long") {
			keyKind = KIND_LONG;
			keyType = VType.LONG;
			keyConverter = XsdKeyType.LONG;
		}
		else if (xsdType == "double") {
			keyKind = KIND_DOUBLE;
			keyType = VType.DOUBLE;
			keyConverter = XsdKeyType.DOUBLE;
		}
		else if (xsdType == "dateTime") {
			keyKind = KIND_DATETIME;
			keyType = VType.DATETIME;
			keyConverter = XsdKeyType.DATE;
		}
		// Still null only when no branch matched and no key type was restored, which fails here.
		if (keyType == null) {
			require(
				false,
				"Unsupported/Unknown schema type: "+xsdType
			);
		}
		// Per-kind defaults; parseDefinition may override them afterwards with key-page-size.
		switch (keyKind) {
			case KIND_STRING:
				keyPageSize = 256;
				break;
			case KIND_INTEGER:
				keyPageSize = 512;
				break;
			case KIND_LONG:
				keyPageSize = 256;
				break;
			case KIND_DOUBLE:
				keyPageSize = 256;
				break;
			case KIND_DATETIME:
				keyPageSize = 256;
				break;
		}
	}
	
	/**
	 * An empty locale takes the JVM default; two characters are a language, five are language and
	 * country with the middle character skipped, so "de_CH" gives de and CH; any other length
	 * fails.
	 */
	private void parseLocale() {
		String localeSpec = getLocale().intern();
		if ("" == localeSpec) {
			locale = Locale.getDefault();
		}
		else if ( localeSpec.length() == 2 ) {
			locale = new Locale ( localeSpec, "" );
		}
		else if ( localeSpec.length() == 5 ) {
			locale = new Locale (
				localeSpec.substring(0, 2),
				localeSpec.substring(3, 5)
			);
		}
		else {
			require(false, "Illegal locale identifier");
		}
	}

	/**
	 * Order matters: the three compiles need the namespaces already present, and suffixIndexed is
	 * read from optimizations before parseSchemaType so a non-string type can clear it. An
	 * explicit key-page-size must parse as a short of at least 8: "4" fails, "abc" becomes -1 and
	 * fails, and an empty value keeps the per-kind default.
	 */
	private void parseDefinition() {
		loadTest();
		loadMatchPattern();
		createValueHandler();
		parseLocale();
		suffixIndexed = getOptimizations().toLowerCase().indexOf("suffix-index") >= 0;
		parseSchemaType();
		singleValued = "yes".equalsIgnoreCase(getSingleValued());
		String pageSize = getKeyPageSize();
		if (!"".equals(pageSize)) {
			try {
				keyPageSize = Short.valueOf(pageSize).shortValue();
			}
			catch (NumberFormatException nfe) {
				keyPageSize = -1;
			}
			require (
				keyPageSize >= 8,
				"Illegal key-page-size: "+pageSize
			);
		}
	}
	
	/**
	 * A null predicate counts as passing; the default predicate also passes every document.
	 */
	boolean passesTest(String key, PDOMCollectionSource src, Document doc) {
		return testPredicate == null ||
			testPredicate.passesTest(key, src, doc);
	}

	/**
	 * Renaming rewrites the whole definition to slot 0 at once and wraps storage failures in
	 * PDOMCollectionException.
	 */
	void setName(String name) {
		definition.setAttribute("name", this.name = name.intern());
		try {
			saveDefinition();
		}
		catch (DataServerException | IOException e) {
			throw new PDOMCollectionException("Renaming index failed: "+e);
		}
		dirty = true;
	}
	
	public int getType() {
		return singleValued ? SV_DATA_INDEX : MV_DATA_INDEX;
	}
	
	/**
	 * Per-node entry point: the inserting flag is stored for addEntry, nodes outside the match
	 * pattern are ignored, and the value handler evaluates the use expression and feeds each value
	 * back through the index methods.
	 */
	void process(DynamicContext dctx, long nodeId, boolean inserting) {
		this.inserting = inserting;
		if (!matchPattern.matches(dctx)) return;
		valueHandler.evaluate(nodeId, dctx);
	}

	/**
	 * Completes one document's update. The buffered multi-valued map is flushed on this thread,
	 * the temporary tree is merged into the main tree, and the main tree's cached inserts or
	 * removes are pushed out under the monitor's write side. The whole sequence holds the write
	 * side of updateMonitor, which addEntry also takes before each FlushWorker dispatch and the
	 * worker ends after its flush.
	 */
	void finishProcessing(Document doc, long docIndex, boolean inserting) {
		updateMonitor.beginWrite();
		try {
			if (!singleValued && pending.size() > 0) {
				pendingCount = 0;
				flushPending(inserting, docIndex, pending);
				pending = new HashMap();
			}
			flushTempIndex();
			monitor.beginWrite();
			try {
				if (!singleValued && inserting) {
					multiIndex.flushCachedInserts();
				}
				else if (!singleValued) {
					multiIndex.flushCachedRemoves();
				}
			}
			finally {
				monitor.endWrite();
			}
		}
		finally {
			updateMonitor.endWrite();
		}
	}

	/**
	 * Turns a source string into a stored key; for collation-aware indexes the result is a
	 * CollationKey, as selectNodes casts it.
	 */
	final Object encodeKey(String key) {
		return keyConverter.fromString(key);
	}
	
	/**
	 * Expands s into its collator's collation elements until NULLORDER; only reached on
	 * collation-aware paths, where keyConverter has a collator, so matching follows the element
	 * sequence rather than raw chars.
	 */
	final IntArray collationElements(String s) {
		  IntArray elements = new IntArray(s.length() + 3);
		  CollationElementIterator cei =
		  	keyConverter.getCollator().getCollationElementIterator(s);
		  int element;
		  while ((element = cei.next()) != CollationElementIterator.NULLORDER) {
		  	elements.append(element);
		  }
		  return elements;
	}
	
	/**
	 * Returns the first position at or after fromIndex where pattern occurs in elements, or -1. An
	 * empty pattern matches at fromIndex when it is in range.
	 */
	static int indexOfElements (
		final IntArray elements, final int fromIndex, final IntArray pattern
	) {
		// Example: elements [4,7,9] and pattern [7,9] give len 1; from index 0 the loop tries
		// positions 0 and 1 and returns 1.
		final int elementCount = elements.size(), patternCount = pattern.size(), len = elementCount - patternCount;
		if (len < 0) {
			return -1;
		}
		for (int i=fromIndex; i<=len; i++) {
			boolean matched = true;
			for (int j=0; j<patternCount; j++) {
				if (elements.getInt(i+j) != pattern.getInt(j)) {
					matched = false;
					break;
				}
			}
			if (matched) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Collects node ids of every key ending in suffix into lookup. With a suffix set only a narrow
	 * range is read; without one every key of the tree is scanned and tested, by collation
	 * elements when collationAware, else by String.endsWith.
	 */
	void selectBySuffix (
		final String suffix,
		final LongSetCollector lookup,
		boolean collationAware
	) {
		if (suffixIndexed) {
			// Rotations that end a key with suffix are stored as suffix followed by SEPARATOR, so
			// the range from suffix+SEPARATOR to suffix+SEPARATOR+SEPARATOR holds them in plain
			// string order. For key "running" and suffix "ing" the entry "ing"+SEPARATOR+"runn" is
			// found and rebuilt as "runn"+"ing".
			String lastToken = suffix + SEPARATOR;
			String lastValue = lastToken + SEPARATOR;
			suffixSet.accept (
				encodeKey(lastToken), encodeKey(lastValue),
				new Visitor() {
					public boolean visit (Object suffixed) {
						String rightToLeft = (String) suffixed;
						int rightToLeftLen = rightToLeft.length();
						int idx = rightToLeft.indexOf(SEPARATOR);
						char[] reversed =
						  (rightToLeft.substring(idx+1, rightToLeftLen) +
						  rightToLeft.substring(0, idx)).toCharArray();
						System.out.println(
							rightToLeft.replace(SEPARATOR, '#')+" --> "
							+new String(reversed));
					  // The rebuilt key is encoded again so the main tree can be searched for its
					  // node ids.
					  Object key = encodeKey(new String(reversed));
					  index.acceptValues(key, key, lookup);
					  return false;
					}
				}
			);
		}
		else {
			Visitor visitor;
			if (collationAware) {
				// The suffix is expanded once, outside the visitor, while each visited key is
				// expanded per visit.
				final IntArray asuffix = collationElements(suffix);
				visitor = new Visitor() {
					public boolean visit(Object key) {
						String s = (String)key;
						IntArray keyElements = collationElements(s);
						int len = keyElements.size();
						// Searching only from len-suffixSize turns the containment check into an
						// ends-with test. A negative start is still fine because elementCount<patternCount
						// returns -1 first.
						int idx = len - asuffix.size();
						if (indexOfElements(keyElements, idx, asuffix) >= 0) {
							// Tree keys arrive as source strings, so they are encoded before their
							// values are looked up.
							Object skey = encodeKey(s);
							index.acceptValues(skey, skey, lookup);
						}
						return false;
					}
				};
			}
			else {
				visitor = new Visitor() {
					public boolean visit (Object key) {
						if (key.toString().endsWith(suffix)) {
							index.acceptValues(key, key, lookup);
						}
						return false;
					}
				};
			}
			// Null bounds visit every key, so this path costs a full key scan.
			index.acceptKeys(null, null, visitor);
		}
	}
	
	/**
	 * Same search as selectBySuffix, but hands each matching key string to visitor instead of
	 * collecting node ids.
	 */
	void visitBySuffix (
		final String suffix,
		final Visitor visitor,
		boolean collationAware
	) {
		if (suffixIndexed) {
			String lastToken = suffix + SEPARATOR;
			String lastValue = lastToken + SEPARATOR;
			suffixSet.accept (
				encodeKey(lastToken), encodeKey(lastValue),
				new Visitor() {
					public boolean visit (Object suffixed) {
						String rightToLeft = (String) suffixed;
						int rightToLeftLen = rightToLeft.length();
						int idx = rightToLeft.indexOf(SEPARATOR);
						char[] reversed =
						  (rightToLeft.substring(idx+1, rightToLeftLen) +
						  rightToLeft.substring(0, idx)).toCharArray();
					  visitor.visit(new String(reversed));
					  return false;
					}
				}
			);
		}
		else {
			Visitor filter;
			if (collationAware) {
				final IntArray asuffix = collationElements(suffix);
				filter = new Visitor() {
					public boolean visit (Object key)  {
						String s = (String)key;
						IntArray keyElements = collationElements(s);
						int start = keyElements.size() - asuffix.size();
						if (indexOfElements(keyElements, start, asuffix) >= 0) {
							visitor.visit(key);
						}
						return false;
					}
				};
			}
			else {
				filter = new Visitor() {
					public boolean visit (Object str) {
						if (str.toString().endsWith(suffix)) {
							visitor.visit(str);
						}
						return false;
					}
				};
			}
			index.acceptKeys(null, null, filter);
		}
	}

	/**
	 * Answers a pattern where '*' matches any run of characters. Returns false for non-string keys
	 * and for a pattern without '*', which is resolved here by exact lookup straight into lookup's
	 * delegate; returns true when matches went into lookup and still have to be traversed, as
	 * selectNodes does.
	 */
	boolean selectMatching(
		String pattern, final LongSetCollector lookup, boolean collationAware
	) {
		if (keyKind != KIND_STRING) return false;
		final int wild= pattern.indexOf('*');
		Object key;
		if (wild < 0) {
			if (collationAware) { key = encodeKey(pattern); }
			else { key = pattern; }
			if (singleValued) {
				Long nid = (Long) index.get(key);
				if (nid != null) {
					long node = nid.longValue();
					// Nodes whose upper 32 bits equal lookup.prefix are skipped, the same
					// exclusion selectNodes applies for equality.
					if ((node & 0xffffffff00000000L) != lookup.prefix) {
						lookup.delegate.visit(lookup.source, node);
					}
				}
			}
			else {
				Visitor visitor = createNodeVisitor (
					lookup.prefix, lookup.source, lookup.delegate
				);
				index.acceptValues(key, key, visitor);
			}
			return false;
		}
		else {
			boolean startsWithStar = wild == 0;
			boolean endsWithStar = pattern.endsWith("*");
			// StringTokenizer drops empty tokens, so "a**b" gives ["a","b"] while "*" or "**"
			// gives none, which selects every value.
			final StringTokenizer st = new StringTokenizer(pattern, "*");
			final int subPatternCount = st.countTokens();
			if (subPatternCount == 0) {
				index.acceptValues(null, null, lookup);
				return true;
			}
			final String [] subPattern = new String [ subPatternCount ];
			for (int i=0; i<subPatternCount; i++) {
				subPattern[i] = st.nextToken();
			}
			// With a collation, subpatterns are compared as collation elements
			IntArray [] subPatternElements;
			if (collationAware) {
				subPatternElements = new IntArray[subPatternCount];
				for (int i=0; i<subPatternCount; i++) {
					subPatternElements[i] = collationElements(subPattern[i]);
				}
			}
			else {
				subPatternElements = null;
			}
			// Cases: "*x*" is containment, "*x" is a suffix, "*x*y" with more parts starts with a
			// wildcard, and "x*..." is a prefix range optionally filtered by the later parts.
			final String firstPat = subPattern[0];
			if (startsWithStar) {
				if (subPatternCount == 1) {
					if (endsWithStar) {
						if (suffixIndexed) {
							// The range [firstPat, firstPat+SEPARATOR+SEPARATOR] covers every rotation
							// that begins with firstPat, so it finds keys containing firstPat anywhere.
							String lastToken = firstPat + SEPARATOR + SEPARATOR;
							// A key holding firstPat more than once yields one rotation per
							// occurrence: "abcab" with "ab" is reached through "abcab"+SEPARATOR
							// and "ab"+SEPARATOR+"abc".
							suffixSet.accept (
								encodeKey(firstPat), encodeKey(lastToken),
								new Visitor() {
									public boolean visit (Object suffixed) {
										String rightToLeft = (String) suffixed;
										int rightToLeftLen = rightToLeft.length();
										int idx = rightToLeft.indexOf(SEPARATOR);
										char[] reversed =
										  (rightToLeft.substring(idx+1, rightToLeftLen) +
										  rightToLeft.substring(0, idx)).toCharArray();
									  Object key = encodeKey(new String(reversed));
									  index.acceptValues(key, key, lookup);
									  return false;
									}
								}
							);
						}
						else {
							// Without a suffix set containment needs a scan of every key; the
							// collated test searches for the part anywhere from element 0.
							Visitor visitor;
							if (collationAware) {
								final IntArray patternElements = subPatternElements[0];
								visitor = new Visitor() {
									public boolean visit(Object key) {
										String s = (String)key;
										IntArray keyElements = collationElements(s);
										if (indexOfElements(keyElements, 0, patternElements) >= 0) {
											Object skey = encodeKey(s);
											index.acceptValues(skey, skey, lookup);
										}
										return false;
									}
								};
							}
							else {
								visitor = new Visitor() {
									public boolean visit (Object key) {
										String s = key.toString();
										if (s.indexOf(firstPat) >= 0) {
											index.acceptValues(s, s, lookup);
										}
										return false;
									}
								};
							}
							index.acceptKeys(null, null, visitor);
						}
					}
					else {
						// A single part without a closing star is exactly an ends-with search.
						selectBySuffix(firstPat, lookup, collationAware);
					}
				}
				else {
					// The range [firstPat, firstPat+SEPARATOR] holds rotations starting with
					// firstPat followed by further key text or by the separator itself, so the
					// remaining parts can be looked for after it.
					if (suffixIndexed) {
						String lastToken = firstPat + SEPARATOR;
						suffixSet.accept (
							encodeKey(firstPat), encodeKey(lastToken),
							new Visitor() {
								public boolean visit (Object suffixed) {
									String rightToLeft = (String) suffixed;
									int rightToLeftLen = rightToLeft.length();
									int idx = rightToLeft.indexOf(SEPARATOR);
									String reversed =
									  rightToLeft.substring(idx+1, rightToLeftLen) +
									  rightToLeft.substring(0, idx);
									boolean matches;
									if (collationAware) {
										IntArray keyElements = collationElements(reversed);
										// The collated test matches all parts, firstPat included,
										// from the key's start rather than from this occurrence.
										matches = matchesCollationSubpatterns (
											keyElements, subPatternElements, endsWithStar
										);
									}
									else {
										// For a key of length n rotated at i the rotation has
										// length n+1 and the separator sits at n-i, so the offset
										// is i+firstPat.length(), just past this occurrence. Key
										// "xabyycd" with "*ab*cd": rotation "abyycd"+SEPARATOR+"x"
										// has length 8 and idx 6, giving 8-6+2-1=3, and "cd" is
										// then found at 5 and ends at 7, the key's length.
										matches = matchesSubpatterns (
											reversed,
											rightToLeft.length() - idx + firstPat.length() - 1,
											subPattern, 1, endsWithStar
										);
									}
									if (matches) {
										Object key = encodeKey(reversed);
										index.acceptValues(key, key, lookup);
									}
									return false;
								}
							}
						);
					}
					else {
						// Without a suffix set every key is scanned and all parts are matched from
						// position 0.
						index.acceptKeys (
							null, null,
							new Visitor() {
								public boolean visit (Object key) {
									String s = key.toString();
									boolean matches;
									if (collationAware) {
										IntArray keyElements = collationElements(s);
										matches = matchesCollationSubpatterns (
											keyElements, subPatternElements, endsWithStar
										);
									}
									else {
										matches = matchesSubpatterns (
											s, 0, subPattern, 0, endsWithStar
										);
									}
									if (matches) {
										Object skey = encodeKey(s);
										index.acceptValues(skey, skey, lookup);
									}
									return false;
								}
							}
						);
					}
				}
			}
			else {
				// A pattern not starting with '*' begins with firstPat, so only keys from firstPat
				// up to firstPat+SEPARATOR are read.
				Object lastToken = encodeKey(firstPat);
				Object lastValue = encodeKey(firstPat + SEPARATOR);
				if (subPatternCount == 1) {
					// With one part the pattern is "x*", so every key in the prefix range matches.
					index.acceptValues(lastToken, lastValue, lookup);
				}
				else {
					final int fl = firstPat.length();
					index.acceptKeys (
						lastToken, lastValue,
						new Visitor() {
							public boolean visit (Object key) {
								String s = key.toString();//only strings here..
								boolean matches;
								if (collationAware) {
									IntArray keyElements = collationElements(s);
									matches = matchesCollationSubpatterns(keyElements, subPatternElements, endsWithStar);
								}
								else {
									// The plain test resumes after the prefix at offset fl with
									// the second part; the collated one matches every part from
									// the start.
									matches = matchesSubpatterns(s, fl, subPattern, 1, endsWithStar);
								}
								if (matches) {
									Object skey = encodeKey(s);
									index.acceptValues(skey, skey, lookup);
								}
								return false;
							}
						}
					);
				}
			}
			return true;
		}
	}

	/**
	 * Key-only counterpart of selectMatching: the same pattern cases deliver matching keys to
	 * keyvi, with the same false and true results. Branches that read rotations remember delivered
	 * keys in seenKeys, because one key can match through several of its rotations.
	 */
	boolean selectMatchingKeys (
		String pattern, final Index.KeyVisitor keyvi, boolean collationAware
	) {
		if (keyKind != KIND_STRING) return false;
		final int wild= pattern.indexOf('*');
		Object key;
		if (wild < 0) {
			if (collationAware) { key = encodeKey(pattern); }
			else { key = pattern; }
			if (index.contains(key)) {
				keyvi.visit(key);
			}
			return false;
		}
		else {
			boolean startsWithStar = wild == 0;
			boolean endsWithStar = pattern.endsWith("*");
			final Visitor kv = createKeyVisitor(keyvi);
			final StringTokenizer st = new StringTokenizer(pattern, "*");
			final int subPatternCount = st.countTokens();
			if (subPatternCount == 0) {
				index.acceptKeys(null, null, kv);
				return true;
			}
			final String [] subPattern = new String [ subPatternCount ];
			for (int i=0; i<subPatternCount; i++) {
				subPattern[i] = st.nextToken();
			}
			// With a collation, subpatterns are compared as collation elements
			IntArray [] subPatternElements;
			if (collationAware) {
				subPatternElements = new IntArray[subPatternCount];
				for (int i=0; i<subPatternCount; i++) {
					subPatternElements[i] = collationElements(subPattern[i]);
				}
			}
			else {
				subPatternElements = null;
			}
			final String firstPat = subPattern[0];
			if (startsWithStar) {
				if (subPatternCount == 1) {
					if (endsWithStar) {
						if (suffixIndexed) {
							String lastToken = firstPat + SEPARATOR + SEPARATOR;
							suffixSet.accept (
							 	encodeKey(firstPat), encodeKey(lastToken),
								new Visitor() {
									// Per-search set of rebuilt keys, so a key containing firstPat
									// at several places is passed on once.
									Hashtable seenKeys = new Hashtable();
									
									public boolean visit(Object suffixed) {
										String rightToLeft = (String) suffixed;
										int rightToLeftLen = rightToLeft.length();
										int idx = rightToLeft.indexOf(SEPARATOR);
										char[] reversed =
										  (rightToLeft.substring(idx+1, rightToLeftLen) +
										  rightToLeft.substring(0, idx)).toCharArray();
									  String key = new String(reversed);
									  if (seenKeys.put(key, "") == null) {
									  	kv.visit(key);
									  }
									  return false;
									}
								}
							);
						}
						else {
							Visitor visitor;
							if (collationAware) {
								final IntArray patternElements = subPatternElements[0];
								visitor = new Visitor() {
									public boolean visit(Object key) {
										String s = (String)key;
										IntArray keyElements = collationElements(s);
										if (indexOfElements(keyElements, 0, patternElements) >= 0) {
											kv.visit(s);
										}
										return false;
									}
								};
							}
							else {
								visitor = new Visitor() {
									public boolean visit (Object key) {
										String s = key.toString();
										if (s.indexOf(firstPat) >= 0) {
											kv.visit(s);
										}
										return false;
									}
								};
							}
							index.acceptKeys(null, null, visitor);
						}
					}
					else {
						// Ends-with on keys reuses visitBySuffix with the wrapped visitor.
						visitBySuffix(firstPat, kv, collationAware);
					}
				}
				else {
					if (suffixIndexed) {
						String lastToken = firstPat + SEPARATOR;
						suffixSet.accept (
						 	encodeKey(firstPat), encodeKey(lastToken),
							new Visitor() {
								Hashtable seenKeys = new Hashtable();
								
								public boolean visit(Object suffixed) {
									String rightToLeft = (String) suffixed;
									int rightToLeftLen = rightToLeft.length();
									int idx = rightToLeft.indexOf(SEPARATOR);
									String reversed =
									  rightToLeft.substring(idx+1, rightToLeftLen) +
									  rightToLeft.substring(0, idx);
									boolean matches;
									if (collationAware) {
										IntArray keyElements = collationElements(reversed);
										matches = matchesCollationSubpatterns (
											keyElements, subPatternElements, endsWithStar
										);
									}
									else {
										matches = matchesSubpatterns (
											reversed,
											rightToLeft.length() - idx + firstPat.length() - 1,
											subPattern, 1, endsWithStar
										);
									}
									if (matches && seenKeys.put(reversed, "") == null) {
										kv.visit(reversed);
									}
								  return false;
								}
							}
						);
					}
					else {
						index.acceptKeys (
							null, null,
							new Visitor() {
								public boolean visit (Object key) {
									String s = key.toString();
									boolean matches;
									if (collationAware) {
										IntArray keyElements = collationElements(s);
										matches = matchesCollationSubpatterns (
											keyElements, subPatternElements, endsWithStar
										);
									}
									else {
										matches = matchesSubpatterns (
											s, 0, subPattern, 0, endsWithStar
										);
									}
									if (matches) {
										keyvi.visit(s);
									}
									return false;
								}
							}
						);
					}
				}
			}
			else {
				Object lastToken = encodeKey(firstPat);
				Object lastValue = encodeKey(firstPat + SEPARATOR);
				if (subPatternCount == 1) {
					index.acceptKeys(lastToken, lastValue, kv);
				}
				else {
					final int fl = firstPat.length();
					index.acceptKeys (
						lastToken, lastValue,
						new Visitor() {
							public boolean visit (Object key) {
								String s = key.toString();//only strings here..
								boolean matches;
								if (collationAware) {
									IntArray keyElements = collationElements(s);
									matches = matchesCollationSubpatterns(keyElements, subPatternElements, endsWithStar);
								}
								else {
									matches = matchesSubpatterns(s, fl, subPattern, 1, endsWithStar);
								}
								if (matches) {
									keyvi.visit(s);
								}
								return false;
							}
						}
					);
				}
			}
			return true;
		}
	}
	
	/**
	 * True whenever the converter is not IDENTITY, which also holds for the int, long, double and
	 * dateTime converters; callers check keyKind for KIND_STRING before relying on it.
	 */
	final boolean isCollationAware() {
		return keyConverter != XsdKeyType.IDENTITY;
	}
	
	/**
	 * Finds each part from subPattern[i] on at its leftmost position from idx and moves idx past
	 * it; without a trailing star the last part must end exactly at the string's end. For "abXcd"
	 * with parts ["ab","cd"] from 0, "ab" ends at 2, "cd" is found at 3 and ends at 5, the length,
	 * so it matches.
	 */
	static boolean matchesSubpatterns (
		String s, int idx, String [] subPattern, int i, boolean endsWithStar
	) {
		for (; i<subPattern.length; i++) {
			String p = subPattern[i];
			idx = s.indexOf(p, idx);
			if (idx < 0) return false;
			idx += p.length();
		}
		return endsWithStar || (idx == s.length());
	}
	
	/**
	 * Collation-element version of matchesSubpatterns, always starting at element 0 with the first
	 * part.
	 */
	static boolean matchesCollationSubpatterns (
		IntArray keyElements, IntArray [] subPatternElements, boolean endsWithStar
	) {
		int start = 0;
		for (int i=0; i<subPatternElements.length; i++) {
			IntArray subPattern = subPatternElements[i];
			int idx = indexOfElements(keyElements, start, subPattern);
			if (idx < 0) return false;
			start = idx + subPattern.size();
		}
		return endsWithStar || start == keyElements.size();
	}

	/**
	 * Runs one comparison operator for docId and delivers node ids to lookup. Keys are coerced to
	 * the key type first, except keyB for edit distance, which is the Integer hop count. Equality
	 * is answered inside the read lock directly into lookup; the other operators fill a
	 * LongSetCollector whose results are traversed only after the lock is released, and any early
	 * return skips that traversal.
	 */
	void selectNodes (
		int docId, int op, Object keyA, Object keyB,
		PDOMCollectionSource source, Index.NodeVisitor lookup
	) {
		if (keyA != null) {
			keyA = keyConverter.coerce(keyA);
		}
		if (keyB != null && op != OP_EDITDISTANCE) {
			keyB = keyConverter.coerce(keyB);
		}
		final LongSetCollector collector;
		monitor.beginRead();
		try {
			if (op == OP_EQ) {
				if (singleValued) {
					Long lnid = (Long) index.get(keyA);
					if (lnid != null) {
						long node = lnid.longValue();
						// Node ids carry a 32-bit base in their upper half. For document 3 the base
						// is 0x300000000, and nodes under that base are excluded.
						long prefixBase = ((long) docId) << 32;
						if ((node & 0xffffffff00000000L) != prefixBase) {
							lookup.visit(source, node);
						}
					}
					return;
				}
				Visitor visitor = createNodeVisitor (
					docId, source, lookup
				);
				index.acceptValues(keyA, keyA, visitor);
			}
			// The collector carries docId shifted into the upper half as its prefix, the value
			// selectMatching compares node bases with.
			collector = new LongSetCollector(source, lookup, ((long) docId) << 32);
			switch (op) {
				case OP_LT:
				// Strict bounds use the converter's previous or next key, because acceptValues
				// ranges include both ends, as the equality lookups with keyA as both bounds show.
				index.acceptValues(null, keyConverter.previous(keyA), collector);
				break;
				case OP_LTEQ:
				index.acceptValues(null, keyA, collector);
				break;
				case OP_EQ:
				return;
				case OP_GTEQ:
				index.acceptValues(keyA, null, collector);
				break;
				case OP_GT:
				index.acceptValues(keyConverter.next(keyA), null, collector);
				break;
				case OP_BETWEEN:
				index.acceptValues(keyA, keyB, collector);
				break;
				// Prefix ranges: plain strings run from s to s plus U+FFFF, so "abc" covers "abc"
				// through "abc" followed by U+FFFF; collated ones end at the key of the source
				// string plus SEPARATOR.
				case OP_STARTS_WITH:
				if (keyKind != KIND_STRING) { return; }
				if (isCollationAware()) {
					CollationKey ca = (CollationKey) keyA;
					CollationKey cb = (CollationKey)
						encodeKey(ca.getSourceString()+SEPARATOR);
					index.acceptValues(ca, cb, collector);
				}
				else {
					String sourceA = (String) keyA;
					index.acceptValues (
						sourceA, sourceA+'\uffff', collector
					);
				}
				break;
				case OP_ENDS_WITH:
				if (keyKind != KIND_STRING) { return; }
				if (isCollationAware()) {
					selectBySuffix(((CollationKey)keyA).getSourceString(), collector, true);
				}
				else {
					selectBySuffix((String)keyA, collector, false);
				}
				break;
				case OP_WILDCARDMATCH:
				if (keyKind != KIND_STRING) { return; }
				String s;
				boolean collationAware = isCollationAware();
				if (collationAware) {
					s = ((CollationKey)keyA).getSourceString();
				}
				else {
					s = (String)keyA;
				}
				if (!selectMatching(s, collector, collationAware)) {
					return;
				}
				break;
				case OP_EDITDISTANCE:
				if (keyKind != KIND_STRING) { return; }
				// keyB carries the number of accepted edits and was left uncoerced above.
				final int acceptedHops = ((Integer)keyB).intValue();
				SimilarityPattern similarity;
				if (isCollationAware()) {
					RuleBasedCollator collator = keyConverter.getCollator();
					similarity = new SimilarityPattern(collator, ((CollationKey)keyA).getSourceString(), acceptedHops);
				}
				else {
					similarity = new SimilarityPattern((String)keyA, acceptedHops);
				}
				// The traversal walks the key tree with the similarity pattern and hands each
				// accepted key to the visitor, which looks up its node ids.
				SimilaritySearchTraversal ssx = new SimilaritySearchTraversal (
					similarity, new Visitor() {
						public boolean visit(Object key) {
							index.acceptValues(key, key, collector);
							return false;
						}
					}
				);
				if (multiIndex != null) {
					multiIndex.traverse(ssx);
				}
				else {
					singleIndex.traverse(ssx);
				}
				break;
				default:
				System.err.println("Unknown select operator: "+op);
				return;
			}
		}
		finally {
			monitor.endRead();
		}
		// Delivery to lookup happens after monitor.endRead, outside the read lock.
		if (collector != null) {
			collector.traverseCurrent();
		}
	}
	
	/**
	 * Visits keys from keyA to keyB, both coerced to the key type; a null bound leaves that side
	 * open.
	 */
	void selectKeys (
		int docId, Object keyA, Object keyB, KeyVisitor visitor
	) {
		if (keyA != null) {
			keyA = keyConverter.coerce(keyA);
		}
		if (keyB != null) {
			keyB = keyConverter.coerce(keyB);
		}
		monitor.beginRead();
		try {
			index.acceptKeys(keyA, keyB, createKeyVisitor(visitor));
		}
		finally {
			monitor.endRead();
		}
	}
	
	/**
	 * Wildcard key listing under the read lock; a pattern without '*' checks a single key.
	 */
	void selectPatternKeys (
		int docId, String pat, KeyVisitor keyvi
	) {
		monitor.beginRead();
		try {
			selectMatchingKeys(pat, keyvi, isCollationAware());
		}
		finally {
			monitor.endRead();
		}
	}

	/**
	 * Lists keys within acceptedHops edits of pat, using the collator when the index has one; a
	 * non-string index yields nothing, and its early return still releases the read lock through
	 * finally.
	 */
	void selectSimilarKeys (
		int docId, String pat, int acceptedHops, KeyVisitor visitor
	) {
		monitor.beginRead();
		try {
			if (keyKind != KIND_STRING) { return; }
			final SimilarityPattern similarity;
			if (isCollationAware()) {
				RuleBasedCollator collator = keyConverter.getCollator();
				similarity = new SimilarityPattern(collator, pat, acceptedHops);
			}
			else {
				similarity = new SimilarityPattern(pat, acceptedHops);
			}
			Visitor kv = createKeyVisitor(visitor);
			SimilaritySearchTraversal ssx = new SimilaritySearchTraversal(similarity, kv);
			if (multiIndex != null) {
				multiIndex.traverse(ssx);
			}
			else {
				singleIndex.traverse(ssx);
			}
		}
		finally {
			monitor.endRead();
		}
	}
	
	/**
	 * Writes only trees that report changes: the key tree to slot 1 and the suffix set to slot 2
	 * of "def", the slots the restoring constructor reads. saveChanges is called before writeTo
	 * for each tree, and IOException becomes DataServerException.
	 */
	void saveDirtyIndex() throws DataServerException {
		try {
			if (singleValued) {
				if (singleIndex.isDirty()) {
					SegmentArray defs = ds.get("def");
					Output iobuf = new Output();
					singleIndex.saveChanges();
					singleIndex.writeTo(iobuf);
					defs.write(1, iobuf);
				}
			}
			else {
				if (multiIndex.isDirty()) {
					SegmentArray defs = ds.get("def");
					Output iobuf = new Output();
					multiIndex.saveChanges();
					multiIndex.writeTo(iobuf);
					defs.write(1, iobuf);
				}
			}
			if (suffixIndexed && suffixSet.isDirty()) {
				SegmentArray defs = ds.get("def");
				Output iobuf = new Output();
				suffixSet.saveChanges();
				suffixSet.writeTo(iobuf);
				defs.write(2, iobuf);
			}
		}
		catch (IOException ioe) {
			throw new DataServerException (
				"Exception saving index: "+ioe
			);
		}
	}

	/**
	 * Number of entries in the key tree, which getNodeCount distinguishes from the number of
	 * indexed nodes in the multi-valued case.
	 */
	public int getKeyCount() {
		return index.size();
	}
	
	/**
	 * A single-valued tree holds one node per key, so its size is the node count; multi-valued
	 * counts are summed over every key's value set, a full key scan under the read lock. The
	 * one-element array lets the anonymous visitor add to the total.
	 */
	public long getNodeCount() {
		if (singleValued) {
			return singleIndex.size();
		}
		final long [] sum = { 0 };
		monitor.beginRead();
		try {
			multiIndex.acceptKeys (
				null, null,
				new Visitor() {
					public boolean visit (Object key) {
						sum[0] += multiIndex.getValueSetSize(key);
						return false;
					}
				}
			);
		}
		finally {
			monitor.endRead();
		}
		return sum[0];
	}
	
	/**
	 * Node count for one key after coercion: 0 or 1 when single-valued, otherwise the size of its
	 * value set.
	 */
	public int getNodeCount(Object key) {
		monitor.beginRead();
		try {
			if (singleValued) {
				return singleIndex.contains(keyConverter.coerce(key)) ? 1 : 0;
			}
			else {
				return multiIndex.getValueSetSize(keyConverter.coerce(key));
			}
		}
		finally {
			monitor.endRead();
		}
	}
	
	/**
	 * Serializes the definition into slot 0 in the order the restoring constructor reads it: name,
	 * test, match, use, locale, collation, as, single-valued, key-page-size, optimizations, then
	 * the namespace count and prefix and URI pairs.
	 */
	final void saveDefinition()
	throws DataServerException, IOException {
		SegmentArray defs = ds.get("def");
		Output output = new Output();
		output.writeString(name);
		output.writeString(getTest());
		output.writeString(getMatch());
		output.writeString(getUse());
		output.writeString(getLocale());
		output.writeString(getCollation());
		output.writeString(getAs());
		output.writeString(getSingleValued());
		output.writeString(getKeyPageSize());
		output.writeString(getOptimizations());
		output.writeVI(namespaces.size());
		Enumeration iter = namespaces.keys();
		while (iter.hasMoreElements()) {
			String prefix = (String) iter.nextElement();
			output.writeString(prefix);
			output.writeString((String) namespaces.get(prefix));
		}
		defs.write(0, output);
	}
	
	/**
	 * Returns a copy of the stored definition with an xmlns attribute added per collected binding,
	 * so the prefixes used in its expressions are declared on it.
	 */
	public Element getIndexDefinition() {
		Element def = (Element) templateDocument.importNode(definition, true);
		Enumeration prefixes = namespaces.keys();
		while (prefixes.hasMoreElements()) {
			String prefix = (String) prefixes.nextElement();
			String uri = (String) namespaces.get(prefix);
			def.setAttribute("xmlns:"+prefix, uri);
		}
		return def;
	}

	public String getTest() {
		return definition.getAttribute("test");
	}

	public String getMatch() {
		return definition.getAttribute("match");
	}

	public String getUse() {
		return definition.getAttribute("use");
	}

	public String getAs() {
		return definition.getAttribute("as");
	}

	public String getLocale() {
		return definition.getAttribute("locale");
	}

	public String getCollation() {
		return definition.getAttribute("collation");
	}

	public String getKeyPageSize() {
		return definition.getAttribute("key-page-size");
	}

	public String getSingleValued() {
		return definition.getAttribute("single-valued");
	}
	
	public String getOptimizations() {
		return definition.getAttribute("optimizations");
	}

	/**
	 * A null prefix yields null, so an unprefixed "as" value fails the prefix check in
	 * parseSchemaType.
	 */
	public String getNamespaceForPrefix(String prefix) {
		if (prefix == null) return null;
		return (String) namespaces.get(prefix);
	}

	/**
	 * Walks from element up through its ancestor elements, copying each xmlns:prefix declaration;
	 * the first binding found for a prefix, the nearest one, is kept. Default namespace
	 * declarations are not collected, and the walk stops at the first parent that is not an
	 * element.
	 */
	private void collectNamespaces(Element element) {
		while (true) {
			NamedNodeMap atts = element.getAttributes();
			for (int i=0; i<atts.getLength(); i++) {
				Node att = atts.item(i);
				String attName = att.getNodeName();
				if (att.getNodeName().startsWith("xmlns:")) {
					String prefix = attName.substring(6).intern();
					if (namespaces.containsKey(prefix)) continue;
					namespaces.put(prefix, att.getNodeValue().intern());
				}
			}
			Node parentNode = element.getParentNode();
			if (parentNode == null || parentNode.getNodeType() != Node.ELEMENT_NODE) {
				break;
			}
			else {
				element = (Element) parentNode;
			}
		}
	}
	
	private static void require(boolean condition, String message) {
		if (!condition) {
			throw new IllegalArgumentException(message);
		}
	}
	
	/**
	 * Compiles with this object resolving prefixes and returns the optimized expression; syntax
	 * errors become IllegalArgumentException.
	 */
	private XPathExpression compileExpression(String expression) {
		try {
			return xpathFactory.createExpression (
				expression, this
			).optimize();
		}
		catch (XPathException xpe) {
			throw new IllegalArgumentException (
				"Invalid XPath Expression: "+expression
			);
		}
	}

	/**
	 * A node is indexed by its string value converted to the key type.
	 */
	void indexNode(long nodeId, XNode node) {
		addEntry(nodeId, keyConverter.fromString(XValue.asString(node)));
	}

	void indexString(long nodeId, String key) {
		addEntry(nodeId, keyConverter.fromString(key));
	}

	/**
	 * Numbers go through coerce rather than fromString, so the converter decides how a double maps
	 * to the key type.
	 */
	void indexNumber(long nodeId, double key) {
		addEntry(nodeId, keyConverter.coerce(new Double(key)));
	}

	void indexObject(long nodeId, Object key) {
		addEntry(nodeId, keyConverter.coerce(key));
	}
	
	// Each suffix is stored as suffix + SEPARATOR + the preceding part of the key
	private void updateSuffixes(Object key, boolean inserting) {
		String lastToken;
		// keys that come back out of a tree (flushTempIndex) are source strings, not CollationKeys
		if (key instanceof CollationKey) {
			lastToken = ((CollationKey)key).getSourceString();
		}
		else {
			lastToken = (String)key;
		}
		int len = lastToken.length();
		// The size before the change shows whether key+SEPARATOR was really added or removed.
		int count = suffixSet.size();
		if (inserting) {
			suffixSet.insert(encodeKey(lastToken+SEPARATOR));
		}
		else {
			suffixSet.remove(encodeKey(lastToken+SEPARATOR));
		}
		// Only a real change touches the other rotations; for "abc" these are "bc"+SEPARATOR+"a"
		// and "c"+SEPARATOR+"ab", so a key's rotations are added or removed as a whole and an
		// existing key is not inserted twice.
		if (count != suffixSet.size()) {
			for (int i=1; i<len; i++) {
				String rightToLeft =
					lastToken.substring(i, len) + SEPARATOR +
					lastToken.substring(0, i);
				if (inserting) {
					suffixSet.insert(encodeKey(rightToLeft));
				}
				else {
					suffixSet.remove(encodeKey(rightToLeft));
				}
			}
		}
	}

	/**
	 * Records one key for nodeId, ignoring null keys. Single-valued trees change at once and
	 * update the suffix set only when the tree size changed, meaning a new key or a removed one;
	 * removal drops the key whatever node it held. Multi-valued changes are buffered in pending
	 * and handed to a FlushWorker once a threshold is passed.
	 */
	private void addEntry (long nodeId, Object key) {
		if (key == null) return;
		dirty = true;
		if (singleValued) {
			Long lnodeId = new Long(nodeId);
			int count = singleIndex.size();
			if (inserting) {
				singleIndex.put(key, lnodeId);
			}
			else {
				singleIndex.remove(key);
			}
			if (suffixIndexed && count != singleIndex.size()) {
				updateSuffixes(key, inserting);
			}
		}
		else {
			if (inserting) {
				// Only the low 32 bits are buffered; at dispatch every buffered node is given the
				// base of the node that triggers it.
				if (addValueFor(pending, key, (int) (nodeId & 0xffffffffL))) {
					pendingCount++;
				}
				// Thresholds are more than 200000 pairs or 11000 keys. updateMonitor's write side
				// is taken here and ended by the worker after its flush, and a fresh map replaces
				// the handed-off one, which now belongs to the worker.
				if (pendingCount > 200000 || pending.size() > 11000) {
					updateMonitor.beginWrite();
					FlushWorker.dispatch(this, inserting, (nodeId & 0xffffffff00000000L), pending);
					pendingCount = 0;
					pending = new HashMap(1023);
				}
			}
			else {
				// Removals need only the key set, because flushPending removes the whole base
				// range of each key.
				pending.put(key, key); //filter repeats
				// Removal maps are handed off beyond 20000 keys.
				if (pending.size() > 20000) {
					updateMonitor.beginWrite();
					FlushWorker.dispatch(this, inserting, (nodeId & 0xffffffff00000000L), pending);
					pending = new HashMap(1023);
				}
			}
		}
	}

  /**
   * Merges the temporary tree into multiIndex and discards it. Entries are read in key order;
   * values of consecutive visits with the same key object gather in a buffer of up to 4096 ids,
   * and each change of key flushes the buffer with putCached and adds the new key's rotations to
   * the suffix set. Afterwards the temporary tree's dirty pages are cleared, its file data server
   * is closed, and tempIndex is reset so getTempIndex starts a new one.
   */
  private void flushTempIndex() {
		  if (tempIndex == null) return;
	  System.out.println("Flushing tmp index...");
	  tempIndex.flushCachedInserts();
		KeyValueVisitor kvi = new KeyValueVisitor() {
			LongArray values = new LongArray(4096);
			Object currentKey;
			// A single value is stored on its own; fewer than 256 values are copied into a
			// right-sized array so the 4096 buffer can be reused. When putCached returns true the
			// passed array is emptied for reuse; when it returns false and that array is the
			// shared buffer, a new buffer is allocated instead.
			private void flushBuffer() {
				int count = values.size();
				if (count == 1) {
					multiIndex.putCached(currentKey, values.first());
					values.setSize(0);
				}
				else if (count > 1) {
					VArray valueSet = values;
					if (count < 256) {
						LongArray compactValues = new LongArray(count);
						compactValues.insertAt(0, values, 0, count);
						values.setSize(0);
						valueSet = compactValues;
					}
					if (multiIndex.putCached(currentKey, valueSet)) {
						valueSet.setSize(0);
					}
					else if (valueSet == values) {
						values = new LongArray(4096);
					}
				}
			}
			public boolean visit (Object key, Object value) {
				// A different key object starts a new group, so the previous key's buffer is
				// flushed first; on the first visit the buffer is empty and flushing does nothing.
				if (key != currentKey) {
					if (suffixIndexed) {
						updateSuffixes(key, true);
					}
					flushBuffer();
				}
				else if (values.size() == 4096) {
					flushBuffer();
					if (multiIndex.putCached(key, values)) {
						values.setSize(0);
					}	else {
						values = new LongArray(4096);
					}
				}
				currentKey = key;
				values.append(value);
				return false;
			}
			public String toString() {
				flushBuffer();
				return "";
			}
		};
		long then = System.currentTimeMillis();
		// The merge holds the monitor's write side for its whole duration.
		monitor.beginWrite();
		try {
			tempIndex.acceptKeyValueVisitor(null, null, kvi);
			kvi.toString(); // flushes the values buffered for the last key
			tempIndex.clearDirtyPages();
			try {
				tempIndex.getSegmentArray().getDataServer().close();
			} catch (DataServerException dse) {
				dse.printStackTrace();
			} catch (IllegalDataServerAccessException idae) {
				idae.printStackTrace();
			}
		}
		finally {
			monitor.endWrite();
		}
		long now = System.currentTimeMillis();
		long secs = (now - then)/1000;
		System.out.println("Flushed tmp index in "+secs+" sec");
		tempIndex = null;
  }
		
  /**
   * Returns the temporary tree for bulk inserts, reusing it while its size is under one eighth of
   * multiIndex's: with a main size of 2,000,000 it is reused up to 249,999. Otherwise the current
   * one is merged by flushTempIndex and a new file-backed tree with the same key type and key page
   * size is created in java.io.tmpdir; failures become RuntimeException.
   */
  BTreeMVIndex getTempIndex() {
		if (tempIndex != null && tempIndex.size()*8 < multiIndex.size()) {
			return tempIndex;
		}
		flushTempIndex();
		FileDataServerFactory factory = new FileDataServerFactory();
		factory.setTempDir(new File(System.getProperty("java.io.tmpdir")));
		factory.setCacheFileData(true);
		try {
			DataServer ds = factory.create();
			tempIndex =
				new BTreeMVIndex(
					ds.allocate("ix2"),
					keyType, keyPageSize,
					VType.UNSIGNED_LONG, (short)512, false
				);
			System.out.println("Using: "+ds.getURI());
		  return tempIndex;
		}
		catch (Exception e) {
			throw new RuntimeException("Creating the temporary index failed: "+e, e);
		}
	}

  /**
   * Applies a buffered map for base one key at a time in sorted order, each key under its own
   * write section on monitor. Node ids are rebuilt as base plus the buffered low half. Once
   * multiIndex reports a size above 1,048,576, inserts go into the temporary tree to be merged
   * later; removals always act on multiIndex.
   */
  private void flushPending (
  	boolean insert, long base, HashMap pendingMap
  ) {
  	dirty = true;
  	VArray sortedKeys = sortedKeys(pendingMap);
  	int len = sortedKeys.size();
  	BTreeMVIndex temp;
  	if (multiIndex.size() > 1024*1024) {
    	if (insert) {
	  		temp = getTempIndex();
		  	for (int i=0; i<len; i++) {
		  		Object key = sortedKeys.get(i);
		  		IntArray values = valuesFor(pendingMap, key);
					monitor.beginWrite();
					try {
						int vsize = values.size();
						if (vsize == 1) {
							Long lval = new Long(base + values.getInt(0));
							temp.putCached(key, lval);
						}
						else {
							LongArray nodeIds = new LongArray(vsize);
							nodeIds.setSize(vsize);
							for (int j=0; j<vsize; j++) {
								nodeIds.set(j, base + values.getInt(j));
							}
							temp.putCached(key, nodeIds);
						}
						if (suffixIndexed) {
							updateSuffixes(key, insert);
						}
					}
					finally {
						monitor.endWrite();
					}
		  	}
    	}
    	else {
    		// Removal clears every id of this base for the key: base 0x300000000 gives the range
    		// 0x300000000 to 0x3FFFFFFFF.
    		Long start = new Long(base);
      	Long end = new Long(base | 0xffffffffL);
    		for (int i=0; i<len; i++) {
    			Object key = sortedKeys.get(i);
    			monitor.beginWrite();
    			try {
    				multiIndex.removeCached(key, start, end);
      			// the suffixes stay while other documents still have the key
      			if (suffixIndexed && !multiIndex.contains(key)) {
      				updateSuffixes(key, false);
      			}
    			}
    			finally {
    				monitor.endWrite();
    			}
    		}
    	}
  	}
  	else {
	  	if (insert) {
	  		for (int i=0; i<len; i++) {
		  		Object key = sortedKeys.get(i);
		  		IntArray values = valuesFor(pendingMap, key);
					monitor.beginWrite();
					try {
						int vsize = values.size();
						if (vsize == 1) {
							Long lval = new Long(base + values.getInt(0));
							multiIndex.putCached(key, lval);
						}
						else {
							LongArray nodeIds = new LongArray(vsize);
							nodeIds.setSize(vsize);
							for (int j=0; j<vsize; j++) {
								nodeIds.set(j, base + values.getInt(j));
							}
							multiIndex.putCached(key, nodeIds);
						}
						if (suffixIndexed) {
							updateSuffixes(key, insert);
						}
					}
					finally {
						monitor.endWrite();
					}
		  	}
	  	}
	  	else {
	  		// Same whole-base removal range as in the large-tree branch.
	  		Long start = new Long(base);
	    	Long end = new Long(base | 0xffffffffL);
	  		for (int i=0; i<len; i++) {
	  			Object key = sortedKeys.get(i);
	  			monitor.beginWrite();
	  			try {
	  				multiIndex.removeCached(key, start, end);
		  			// the suffixes stay while other documents still have the key
		  			if (suffixIndexed && !multiIndex.contains(key)) {
		  				updateSuffixes(key, false);
		  			}
	  			}
	  			finally {
	  				monitor.endWrite();
	  			}
	  		}
	  	}
  	}
  }

  private void applyPending (
  	boolean insert, long base, HashMap pendingMap
  ) {
  	VArray sortedKeys = sortedKeys(pendingMap);
  	int len = sortedKeys.size();
  	dirty = true;
  	for (int i=0; i<len; i++) {
  		Object key = sortedKeys.get(i);
  		IntArray values = valuesFor(pendingMap, key);
			BTreeMVIndex temp = insert ? getTempIndex() : null;
			monitor.beginWrite();
			try {
		    if (insert) {
		    	getTempIndex().size();
		    	int nvals = values.size();
		    	if (nvals == 1) {
		    		Long lval = new Long(base + values.getInt(0));
		    		temp.put(key, lval);
		    	}
		    	else {
		    		LongArray nodeIds = new LongArray(nvals);
		    		nodeIds.setSize(nvals);
		    		for (int j=0; j<nvals; j++) {
		    			nodeIds.set(j, base + values.getInt(j));
		    		}
		    		temp.put(key, nodeIds);
		    	}
		    	if (suffixIndexed) {
		    		updateSuffixes(key, true);
		    	}
		    }
		    else {
		    	multiIndex.size();
		    	for (int j=0; j<values.size(); j++) {
		    		multiIndex.remove(key, new Long(base+values.getInt(j)));
		    	}
		    	if (suffixIndexed) {
		    		updateSuffixes(key, false);
		    	}
		    }
			}
			finally {
				monitor.endWrite();
			}
  	}
  }
  
  private void commitPending (boolean insert, long base) {
  	pendingCount = 0;
  	VArray sortedKeys = sortedKeys(pending);
  	dirty |= sortedKeys.size() > 0;
  	flipped = !flipped;
  	if (flipped) {
	  	for (int i=0; i<sortedKeys.size(); i++) {
	  		Object key = sortedKeys.get(i);
	  		IntArray values = valuesFor(pending, key);
				monitor.beginWrite();
				try {
			    if (insert) {
			    	LongArray nodeIds = new LongArray(values.size());
			    	for (int j=0; j<values.size(); j++) {
			    		nodeIds.append(base + values.getInt(j));
			    	}
			    	index.put(key, nodeIds);
			    }
			    else if (singleValued) {
			    	for (int j=0; j<values.size(); j++) {
			    		singleIndex.remove(key);
			    	}
			    }
			    else {
			    	for (int j=0; j<values.size(); j++) {
			    		multiIndex.remove(key, new Long(base+values.getInt(j)));
			    	}
			    }
				}
				finally {
					monitor.endWrite();
				}
	  	}
  	}
  	else {
	  	for (int i=sortedKeys.size()-1; i>=0; i--) {
	  		Object key = sortedKeys.get(i);
	  		IntArray values = valuesFor(pending, key);
				monitor.beginWrite();
				try {
			    if (insert) {
			    	LongArray nodeIds = new LongArray(values.size());
			    	for (int j=0; j<values.size(); j++) {
			    		nodeIds.append(base + values.getInt(j));
			    	}
			    	index.put(key, nodeIds);
			    }
			    else if (singleValued) {
			    	for (int j=0; j<values.size(); j++) {
			    		singleIndex.remove(key);
			    	}
			    }
			    else {
			    	for (int j=0; j<values.size(); j++) {
			    		multiIndex.remove(key, new Long(base+values.getInt(j)));
			    	}
			    }
				}
				finally {
					monitor.endWrite();
				}
	  	}
  	}
  	pending = new HashMap();
  }
  
  /**
   * Orders the map's keys by natural ordering and copies them into a VArray of the key type; the
   * keys must be mutually Comparable, as Strings, CollationKeys and boxed numbers are.
   */
  private VArray sortedKeys(HashMap map) {
  	Set s = map.keySet();
  	Object[] keys = s.toArray();
  	Arrays.sort(keys);
  	VArray vkeys = keyType.newVArray(map.size());
  	for (int i=0; i<keys.length; i++) {
  		vkeys.append(keys[i]);
  	}
  	return vkeys;
  }
  
  /**
   * Returns the key's value list, creating and storing an empty one when absent.
   */
  private static IntArray valuesFor(HashMap map, Object key) {
  	IntArray values = (IntArray) map.get(key);
  	if (values == null) {
  		values = new IntArray(3);
  		map.put(key, values);
  	}
  	return values;
  }
  
  /**
   * Adds value to the key's list; returns true for a new key, otherwise whether binsert returned a
   * negative result. addEntry counts each true result in pendingCount.
   */
  private static boolean addValueFor(HashMap map, Object key, int value) {
  	IntArray values = (IntArray) map.get(key);
  	if (values == null) {
  		values = new IntArray(3);
  		map.put(key, values);
  		values.append(value);
  		return true;
  	}
  	return values.binsert(value) < 0;
  }
  
  boolean flipped;
  /**
   * Temporary bulk-insert tree created by getTempIndex and emptied into multiIndex by
   * flushTempIndex, which sets it back to null.
   */
  BTreeMVIndex tempIndex;

  private static String reverseString(String in) {
		char[] src = in.toCharArray();
		int j = src.length-1;
		int ihalf = src.length>>1;
		for (int i=0; i<ihalf; i++,j--) {
			char tmp = src[i];
			src[i] = src[j];
			src[j] = tmp;
		}
		return new String(src);
	}
  
  /**
   * Pool of at most four daemon threads, shared by all indexes through static state, that run
   * flushPending for maps handed off by addEntry. Idle workers form a linked list guarded by LOCK,
   * and each worker thread waits on itself until assign gives it a map.
   */
  static class FlushWorker extends Thread {
  	static final Object LOCK = new Object();
  	static int poolSize = 0;
  	static FlushWorker idlePool;
  	FlushWorker nextIdle;
  	CollectionIndex owner;
  	HashMap pending;
  	boolean insertMode;
  	long baseValue;
  	
  	/**
  	 * Takes an idle worker, creating one while fewer than four exist, or waits on LOCK until a
  	 * worker returns itself, so at most four maps are flushed at a time and further callers block.
  	 */
  	static void dispatch (
  		CollectionIndex owner,
  		boolean inserting,
  		long baseValue,
  		HashMap pending
  	) {
  		FlushWorker worker;
  		synchronized (LOCK) {
    		if (idlePool == null && poolSize < 4) {
      		poolSize++;
      		idlePool = new FlushWorker();
    		}
    		while (idlePool == null) {
		  		try { LOCK.wait(); }
		  		catch (InterruptedException ie) {}
		  	}
		  	worker = idlePool;
		  	idlePool = idlePool.nextIdle;
		  	worker.assign(owner, inserting, baseValue, pending);
    	}
    }
  
  	/**
  	 * The thread starts at construction and waits in run until assign sets pending.
  	 */
  	FlushWorker() {
  		setDaemon(true);
  		start();
  	}
  	
  	/**
  	 * Synchronized on the worker, so the fields are visible to run once notify wakes it.
  	 */
  	synchronized void assign (
  		CollectionIndex owner, boolean insert,
  		long base, HashMap pending
  	) {
  		this.owner = owner;
  		insertMode = insert;
  		baseValue = base;
  		this.pending = pending;
  		notify();
  	}
  	
  	/**
  	 * Loops forever: waits for work, flushes it, then in finally ends the updateMonitor write
  	 * taken before dispatch, clears its fields, rejoins the idle list and wakes one waiting
  	 * dispatcher. Interrupts are ignored and the wait resumes; flush failures are printed and do
  	 * not stop the worker.
  	 */
  	public void run() {
  		while (true) {
	  		synchronized (this) {
	  			while (pending == null) {
			  		try { wait(); }
			  		catch (InterruptedException ie) {}
			  	}
				}
				try {
					owner.flushPending(insertMode, baseValue, pending);
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
				finally {
					owner.updateMonitor.endWrite();
					synchronized (LOCK) {
						owner = null;
						pending = null;
						nextIdle = idlePool;
						idlePool = this;
						LOCK.notify();
					}
				}
			}
  	}
  }
  
  /**
   * Chosen by createValueHandler for object results; the evaluated object goes through coerce via
   * indexObject.
   */
  static class ObjectExpressionHandler extends ExpressionHandler {
  	ObjectExpressionHandler(
  		CollectionIndex owner,
  		XPathExpression expr
  	) {
  		super(owner, expr);
  	}
  	final synchronized void evaluate(long nodeId, DynamicContext dctx) {
			XValue value = expr.eval(dctx);
			owner.indexObject(nodeId, value.asObject());
		}
  }
  
  /**
   * Indexes the expression's numeric result through indexNumber and the converter's coerce.
   */
  static class NumberExpressionHandler extends ExpressionHandler {
  	NumberExpressionHandler(
  		CollectionIndex owner,
  		XPathExpression expr
  	) {
  		super(owner, expr);
  	}
		final synchronized void evaluate(long nodeId, DynamicContext dctx) {
			owner.indexNumber(nodeId, expr.evalNumber(dctx));
		}
  }

  static class StringExpressionHandler extends ExpressionHandler {
  	StringExpressionHandler(
  		CollectionIndex owner,
  		XPathExpression expr
  	) {
  		super(owner, expr);
  	}
		final synchronized void evaluate(long nodeId, DynamicContext dctx) {
			owner.indexString(nodeId, expr.evalString(dctx));
		}
  }

  /**
   * Streams the expression's results through the visit callbacks, indexing each node by its string
   * value and each string directly, so a node-set gives one entry per node. nodeId is kept in a
   * field for those callbacks, and the synchronized evaluate keeps concurrent calls from mixing
   * ids.
   */
  static class NodeExpressionHandler extends ExpressionHandler {
  	long nodeId;
  	NodeExpressionHandler(
  		CollectionIndex owner,
  		XPathExpression expr
  	) {
  		super(owner, expr);
  	}
		final synchronized void evaluate (
			final long nid, DynamicContext ctx
		) {
			nodeId = nid;
			expr.evalVisitor(ctx, this, false);
		}
		public final boolean visit(XNode node) {
			owner.indexNode(nodeId, node);
			return false;
		}
		public boolean visit(String str) {
			owner.indexString(nodeId, str);
			return false;
		}
  }

  /**
   * Base handler and fallback: evaluates the expression and dispatches on the value's type code,
   * indexing every node of a node-set, a number, an object, or otherwise the string value.
   * evaluate here and in each subclass is synchronized on the handler, so calls for one index run
   * one at a time.
   */
  static class ExpressionHandler extends XStringVisitor {
  	final CollectionIndex owner;
  	final XPathExpression expr;

  	ExpressionHandler (
  		CollectionIndex owner,
  		XPathExpression expr
  	) {
  		this.owner = owner;
  		this.expr = expr;
  	}
  	
		synchronized void evaluate(long nodeId, DynamicContext dctx) {
			XValue value = expr.eval(dctx);
			switch (value.getValueType()) {
				case 5:
				NodeSet ns = value.asNodeSet();
				for (int i=0; i<ns.getLength(); i++) {
					owner.indexNode(nodeId, ns.xitem(i));
				}
				break;
				case 2:
				owner.indexNumber(nodeId, value.asNumber());
				break;
				case 4:
				owner.indexObject(nodeId, value.asObject());
				break;
				default:
				owner.indexString(nodeId, value.asString());
				break;
			}
		}
		// visitor callbacks only do work in NodeExpressionHandler
		public boolean visit(XNode node) { return false; }
		public boolean visit(String str) { return false; }
  }

  /**
   * Document test built from the test attribute: the document name is bound to the variable
   * document-name and the expression is evaluated as a boolean against source and body. Any
   * exception is reported on stderr and counts as failing.
   */
  static class ExpressionTest extends IndexTest {
  	XPathExpression expression;
  	
  	ExpressionTest(XPathExpression expr) {
  		expression = expr;
  	}
  	final boolean passesTest (
  		String key, PDOMCollectionSource source, Node body
  	) {
    	XContext xctx = new XContext();
  		xctx.setVariable(DOCUMENT_NAME, XValue.get(key));
  		try {
  			return expression.evalBoolean (
  				xctx, source, body
  			);
  		}
  		catch (Exception e) {
  			System.err.println(
  				"Exception evaluating test expression:"+e
  			);
  			return false;
  		}
  	}
  }

  /**
   * Accepts every document; kept while no test is defined.
   */
  static final IndexTest defaultPredicate = new IndexTest();
  /**
   * Unqualified variable name bound to the document name by ExpressionTest.
   */
  static final ExpandedName DOCUMENT_NAME =
  	ExpandedName.get(null, "document-name");

  /**
   * Base predicate that accepts every document; ExpressionTest overrides it.
   */
  static class IndexTest {
  	boolean passesTest (
  		String documentName, PDOMCollectionSource source, Node body
  	) {
  		return true;
  	}
  }
}
