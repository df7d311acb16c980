/*
 * Stores a W3C DOM document inside a DataServer container. Node records sit in fixed-size pages of
 * the "np" segment array, and the header and name tables sit in the "md" array. A node id picks
 * its page by its high bits and its slot by the low seven bits. Pages are loaded on demand into
 * the pages array and reference-counted under lock; the methods here pair each retain with a
 * release. Tag, attribute, prefix and namespace names are interned into four string tables that
 * share one open-addressing hash table. Commit writes modified pages, the header and the strings
 * back before committing the DataServer.
 */
package com.britelin.pdom;

import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerException;
import com.britelin.ds.IllegalDataServerAccessException;
import com.britelin.ds.IllegalDataServerContentException;
import com.britelin.ds.SegmentArray;
import com.britelin.util.dom.NodeImporter;
import com.britelin.util.dom.QName;
import com.britelin.util.dom.Signature;
import com.britelin.util.dom.XmlNames;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XNodeIterator;
import com.britelin.xpath.XNodeVisitor;
import com.britelin.xpath.XSource;

import java.io.IOException;
import java.io.PrintStream;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * The document is itself node 0. Its tree data is a ChildContainer held in slot 0 of page 0, and
 * its ownerDoc points back to itself, so the page and DOM code treats it like any other parent
 * node.
 */
public final class PDocument extends PNodeBase implements Document {
    /**
     * Built by XSourceFactory as the last step of both constructors, so it is only set when
     * opening or creating has succeeded.
     */
    final XSource source;

    static final boolean enabled = true;

    // header

    static int openCount;
    /**
     * The format version written into new containers. readHeader accepts stored versions from 1 up
     * to this value and rejects anything outside that range as incompatible.
     */
    static final short currentVersion = 2;

    // constants

    static final int SEGMENT_SHIFT = 7;
    /**
     * Pages hold 128 node slots. Node id 300 lives on page 300 >>> 7 = 2, in slot 300 & 127 = 44.
     */
    static final int SEGMENT_SIZE = 1 << SEGMENT_SHIFT;
    static final int SEGMENT_MASK = SEGMENT_SIZE - 1;
    /**
     * On by default. Setting the system property pdom.no-dom-checks to true turns off the strict
     * DOM errors in insertBeforeInternal and removeChildInternal, which then fall back to lenient
     * behaviour.
     */
    static final boolean DOM_CHECKS = ! Boolean.getBoolean("pdom.no-dom-checks");

    // lowest level state

    DataServer dataServer;
    /**
     * One segment per page of node records, addressed by page index. readPageInput and writePage
     * pass the page index straight through as the segment number.
     */
    SegmentArray nodeSegments;
    /**
     * Metadata segments: segment 0 holds the header written by writeHeader and segment 1 holds the
     * string tables written by writeStrings.
     */
    SegmentArray metaSegments;
    /**
     * These kind codes are also the low two bits of every encoded string id stored in
     * stringHashTable.
     */
    static final int KIND_TAG = 0;
    static final int KIND_ATTR = 1;
    static final int KIND_PREFIX = 2;
    static final int KIND_NAMESPACE = 3;

    // implementation

    static final DOMImplementation implementation = new PDOMImplementation();
    /**
     * One name table per kind, indexed by the id part of a string id. The tag table starts with 16
     * slots and the others with one, and addString grows them about a third at a time.
     */
    final String[][] strings = {
        new String[16],
        new String[1],
        new String[1],
        new String[1],
    };
    /**
     * These aliases must be reassigned whenever strings[kind] is replaced, which readStrings and
     * addString do after each reallocation.
     */
    String[] tagNames = strings[KIND_TAG];
    String[] attrNames = strings[KIND_ATTR];
    String[] prefixes = strings[KIND_PREFIX];
    String[] namespaceUris = strings[KIND_NAMESPACE];
    /**
     * Used entries per kind. Prefixes and namespace URIs start at 1 because entry 0 of those
     * tables stands for "no prefix" and "no namespace", which is what lookupPrefix and
     * lookupNamespaceUri return for null.
     */
    int[] stringCounts = {
        0,
        0,
        1,
        1,
    };
    /**
     * Open-addressing table of encoded string ids, with 0 marking an empty slot. Encoded ids are
     * never 0 because they carry an offset of 4, so the test for an empty slot stays unambiguous.
     */
    int[] stringHashTable = new int[43];
    int stringHashCount = 0;
    /**
     * Indexed by page number. pageCapacity is the array length and pageCount the number of node
     * segments; slots below pageCount may be null when the page is not loaded.
     */
    DataPage[] pages; // segments
    int pageCapacity;
    int pageCount; // count of instantiated pages
    /**
     * The id the next created node gets. It is persisted in the header, which is why
     * allocateNodeId marks the header dirty.
     */
    int nextNodeId;
    int reservedIds;
    int rootId = -1;

    // status

    short formatVersion;
    /**
     * Taken from the DataServer when opening an existing container; checkWritable rejects every
     * modifying call while it is set.
     */
    boolean readOnly;
    boolean indexSupport;
    boolean sequential;
    boolean deferredUpdate;
    /**
     * These two flags let writeHeader and writeStrings skip rewriting metadata that has not
     * changed since the last commit.
     */
    boolean headerDirty;
    boolean stringsDirty;
    /**
     * Set by checkWritable. nextToken turns it into a fresh currentToken, so callers holding an
     * old token can tell that the document changed.
     */
    boolean modified;
    /**
     * Set after close, delete or prepareToCommit, and cleared again by a successful commit;
     * checkNotClosed rejects access while it is set.
     */
    boolean invalid;
    boolean closing;
    Object currentToken;
    PDocTypeNode doctype;
    /**
     * Guards the pages array and page reference counts. In the methods here that hold both
     * monitors, the document monitor is taken first and lock second, and page disposal runs after
     * lock is released.
     */
    final Object lock = new Object();
    final String description;
    static int documentCounter;

    /**
     * Lazily extended caches of name signatures, indexed by attribute name id and tag id
     * respectively.
     */
    long attrSignatures[] = new long[0];
    long elementSignatures[] = new long[0];

    // serial

    static int serialCounter;
    /**
     * Set by computeLastNodeId and reused only while it is greater than zero.
     */
    int cachedLastNodeId;

    // collections

    Object collectionOwner;
    String collectionName;
    /**
     * Stays -1 until setCollection assigns the document to a collection; orderBase places it in
     * the high 32 bits of node order values.
     */
    int collectionId = -1;

    /**
     * Keeps the open document count in step and closes a container still attached to a DataServer.
     * Constructors clear dataServer on failure, so a half-built document is not closed here.
     */
    protected void finalize() {
        try {
            synchronized(PDocument.class) { openCount--; }
            if (dataServer != null) {
                PDOMFactory.close(this, false);
            }
        }
        catch(Exception ex) {
            PDOM.log.error(this, "exception in finalize: "+ex, ex);
        }
    }

    /**
     * Reads the header in the order writeHeader writes it: a short version, two booleans, the root
     * id and the next node id. The version check runs before any other field is trusted.
     */
    final void readHeader() throws DataServerException, IOException {
        Input input = metaSegments.read(0);
        formatVersion = input.readShort();
        if (formatVersion < 1 || formatVersion > currentVersion) {
            throw new IllegalDataServerContentException("Incompatible PDOM versions"+
                    " (got:"+formatVersion+", expected:"+currentVersion+")");
        }
        indexSupport = input.readBoolean();
        sequential = input.readBoolean();
        rootId = input.readInt();
        nextNodeId = input.readInt();
    }

    /**
     * Rebuilds the four name tables and the hash table from metadata segment 1. The table size is
     * read first, so every id rehashed here lands in a table of the size that was saved.
     */
    final void readStrings() throws DataServerException, IOException {
        Input input = metaSegments.read(1);
        stringHashTable = new int[input.readUInt()];
        for(int kind = 0; kind < 4; kind++) {
            int count = stringCounts[kind] = input.readUInt();
            String[] stringArray = strings[kind] = new String[count];
            switch(kind) {
                case KIND_TAG: tagNames = stringArray; break;
                case KIND_ATTR: attrNames = stringArray; break;
                case KIND_PREFIX: prefixes = stringArray; break;
                case KIND_NAMESPACE: namespaceUris = stringArray; break;
            }
            for(int i = 0; i < count; i++) {
                // Encodes entry i of a kind as ((i + 1) << 2) | kind. For example, tag 2 becomes
                // 12, since 12 & 3 = 0 and (12 >>> 2) - 1 = 2, and attribute 0 becomes 5.
                int id = (i << 2) + kind + 4;
                stringArray[i] = input.readString().intern();
                rehashString(id);
            }
        }
        // entry 0 of prefixes and namespace uris stands for "none"
        strings[KIND_PREFIX][0] = null;
        strings[KIND_NAMESPACE][0] = null;
    }

    /**
     * Writes the same five fields readHeader expects, and only when allocateNodeId or creation
     * marked the header dirty.
     */
    final void writeHeader() throws DataServerException, IOException {
        if (headerDirty) {
            Output output = new Output(20);
            output.writeShort(formatVersion);
            output.writeBoolean(indexSupport);
            output.writeBoolean(sequential);
            output.writeInt(rootId);
            output.writeInt(nextNodeId);
            metaSegments.write(0, output);
            headerDirty = false;
        }
    }

    /**
     * Writes the hash table size, then for each kind its count and its strings in id order, so
     * readStrings can restore the ids unchanged.
     */
    final void writeStrings() throws DataServerException, IOException {
        if (stringsDirty) {
            Output output = new Output();
            output.writeUInt(stringHashTable.length);
            for(int kind = 0; kind < 4; kind++) {
                int count = stringCounts[kind];
                String[] stringArray = strings[kind];
                output.writeUInt(count);
                for(int i = 0; i < count; i++) {
                    String string = stringArray[i];
                    // Entry 0 of the prefix and namespace tables is null in memory. It is saved as
                    // an empty string and reset to null by readStrings after loading.
                    if (string == null) {
                        string = "";
                    }
                    output.writeString(string);
                }
            }
            metaSegments.write(1, output);
            stringsDirty = false;
        }
    }

    // open

    PDocument(DataServer dataServer) throws DataServerException {
        // Opens an existing container. The document's own tree data is set up before the header is
        // read, and page 0 is loaded so that data is attached to its owning page.
        super(null, 0, null);
        this.description = "pdom:"+dataServer.getURI();
        try {
            synchronized(PDocument.class) { openCount++; }
            this.ownerDoc = this;
            this.treeNode = new ChildContainer();
            this.treeNode.number = 0;
            this.treeNode.order = 0;
            // Read-only state comes from the DataServer, not from the caller.
            this.readOnly = dataServer.isReadonly();
            this.dataServer = dataServer;
            nodeSegments = this.dataServer.get("np");
            metaSegments = this.dataServer.get("md");
            // A DataServer lacking either named segment array is rejected before any of its data
            // is read.
            if (nodeSegments == null || metaSegments == null) {
                throw new IllegalDataServerContentException("DataServer is not a PDOM container");
            }
            try {
                this.readHeader();
                this.readStrings();
                pageCount = nodeSegments.getSegmentCount();
                // A read-only document never allocates pages, so its array is sized exactly. A
                // writable one gets ten spare slots before allocateNodeId has to grow the array.
                if (readOnly) {
                    pageCapacity = pageCount;
                }
                else {
                    pageCapacity = pageCount + 10;
                }
                pages = new DataPage[pageCapacity];
                // Loading page 0 binds the document's tree data to its page. The reference taken
                // by loading is dropped at once, leaving later access to getData.
                this.treeNode.owner = loadPage(0);
                releasePage(this.treeNode.owner);
            }
            catch (IOException ex) {
                throw new RuntimeException("PDocument.<init> failed "+ex);
            }
            // Caches the doctype by scanning the document's children once the pages are readable;
            // the cast assumes any DocumentType child is a PDocTypeNode.
            doctype = (PDocTypeNode) getDoctype();
        }
        catch(RuntimeException ex) {
            // Clearing dataServer on failure means finalize and closeOnError see the document as
            // never opened and leave the container alone.
            this.dataServer = null;
            throw ex;
        }
        catch(DataServerException ex) {
            this.dataServer = null;
            throw ex;
        }
        source = XSourceFactory.create(this);
    }

    // create

    PDocument(DataServer dataServer, boolean indexSupport, boolean sequential) throws DataServerException {
        // Creates an empty container with the given index and sequential settings, then commits
        // once so the header and string tables exist on disk.
        super(null, 0, null);
        this.description = "pdom:"+dataServer.getURI();
        this.formatVersion = currentVersion;
        try {
            synchronized(PDocument.class) { openCount++; }
            this.ownerDoc = this;
            this.treeNode = new ChildContainer();
            this.treeNode.number = 0;
            this.treeNode.order = 0;
            this.indexSupport = indexSupport;
            this.sequential = sequential;
            this.dataServer = dataServer;
            nodeSegments = this.dataServer.allocate("np");
            metaSegments = this.dataServer.allocate("md");
            // Three metadata segments are allocated up front; the header uses segment 0 and the
            // string tables segment 1.
            metaSegments.allocate();
            metaSegments.allocate();
            metaSegments.allocate();
            headerDirty = true;
            stringsDirty = true;
            pages = new DataPage[1];
            try {
                DataPage page = new DataPage(nodeSegments.allocate(), this, false);
                pages[0] = page;
                this.treeNode.owner = page;
                // The document occupies slot 0 of the first page, which is why node ids handed out
                // afterwards start at 1.
                page.nodes[0] = this;
                releasePage(page);
            }
            catch (IOException ex) {
                throw new RuntimeException("PDocument.<init> failed "+ex);
            }
            pageCapacity = 1;
            pageCount = 1;
            nextNodeId = 1;
            // The first commit runs with headerDirty and stringsDirty set, so both metadata
            // segments are written right away.
            commit();
        }
        catch(RuntimeException ex) {
            this.dataServer = null;
            throw ex;
        }
        catch(DataServerException ex) {
            this.dataServer = null;
            throw ex;
        }
        source = XSourceFactory.create(this);
    }

    // page

    final synchronized TreeNode acquireData(PNode node) {
        // The entry point for callers outside the document monitor: it rejects a closed or
        // prepared document, then resolves the node's data through getData.
        checkNotClosed();
        return getData(node);
    }

    final TreeNode getData(PNode node) {
        TreeNode nodeData = node.treeNode;
        if (nodeData != null) {
            DataPage page = nodeData.owner;
            // Fast path without taking lock. Each hit bumps the page stamp, and only once the
            // stamp reaches 8 does the call take lock to check the page and run its unref logic.
            if (page.stamp++ < 8) {
                return nodeData;
            }
            DataPage released;
            synchronized(lock) {
                // The node's data may have been detached while no lock was held. If so, the page
                // is reloaded and the node re-attached; otherwise a reference is taken so the
                // unref below is balanced.
                if (node.treeNode == null) {
                    page = loadPage(node.index >>> SEGMENT_SHIFT);
                    nodeData = page.addNode(node);
                }
                else {
                    page.addRef();
                }
                released = page.unref();
            }
            // Disposal happens outside the lock. The same pattern is used in every release below:
            // unref() runs under lock and returns a page to dispose, or null.
            DataPage.release(released);
        }
        else {
            // No data attached yet: retainPageFor loads or reuses the page and attaches the node,
            // and the reference it took is dropped once addNode has run.
            DataPage page = retainPageFor(node);
            nodeData = page.addNode(node);
            releasePage(page);
        }
        return nodeData;
    }

    private final DataPage lookupPage(int id) {
        // Returns the page with one reference held for the caller, either by bumping the count of
        // a cached page or by loading it. Callers must hold lock.
        int i = id >>> SEGMENT_SHIFT;
        DataPage page = pages[i];
        if (page == null) {
            return loadPage(i);
        }
        page.refCount++;
        return page;
    }

    /**
     * Caller holds lock. Returns the node's page with one reference added and makes sure
     * node.treeNode is attached. A node already attached reuses its owning page instead of looking
     * it up by id.
     */
    private final DataPage loadPageFor(PNode node) {
        DataPage page;
        TreeNode nodeData = node.treeNode;
        if (nodeData == null) {
            int i = node.index >>> SEGMENT_SHIFT;
            page = pages[i];
            if (page == null) {
                page = loadPage(i);
            }
            else {
                page.addRef();
            }
            page.addNode(node);
        }
        else {
            page = nodeData.owner;
            page.addRef();
        }
        return page;
    }

    final DataPage retainPageFor(PNode node) {
        synchronized(lock) {
            return loadPageFor(node);
        }
    }

    final DataPage retainPage(int id) {
        synchronized(lock) {
            return lookupPage(id);
        }
    }

    final void releasePage(DataPage page) {
        DataPage released;
        synchronized(lock) {
            released = page.unref();
        }
        DataPage.release(released);
    }

    /**
     * Drops the reference on the current page and takes one on the page of id in a single locked
     * step, then disposes of the old page if unref returned it, outside the lock.
     */
    final DataPage swapPage(DataPage currentPage, int id) {
        try {
            synchronized(lock) {
                currentPage = currentPage.unref();
                return lookupPage(id);
            }
        }
        finally {
            DataPage.release(currentPage);
        }
    }

    final DataPage pageForNode(DataPage currentPage, int id) {
        // Avoids a swap when id is on the current page. With SEGMENT_SHIFT 7, ids 256 to 383 all
        // stay on page 2.
        if (currentPage.pageIndex == (id >> SEGMENT_SHIFT)) {
            return currentPage;
        }
        return swapPage(currentPage, id);
    }

    /**
     * Marks the page modified while lock is held, so commit writes it even if this release is the
     * last reference.
     */
    final void releaseDirtyPage(DataPage page) {
        DataPage released;
        synchronized(lock) {
            page.modified = true;
            released = page.unref();
        }
        DataPage.release(released);
    }

    final void markModified() {
        modified = true;
    }

    /**
     * Returns the same token until checkWritable has recorded a change, then a new one. Comparing
     * tokens tells whether the document changed in between.
     */
    final synchronized Object nextToken() {
        if (!modified) {
            return currentToken;
        }
        modified = false;
        return currentToken = new Object();
    }

    int getOwnMask() {
        return 0;
    }

    // the collection id in the high 32 bits, as PDomUtil.getNodeStamp
    final long orderBase(PNode node) {
        // For example, collectionId 3 gives 3 << 32 = 12884901888, and the default -1 sets all
        // high 32 bits.
        return (long) collectionId << 32;
    }

    final synchronized long getNodeSignature(PNode node) {
        return 0;
    }

    final synchronized PNode siblingNode(PNode node, boolean forward) {
        checkNotClosed();
        TreeNode nodeData = getData(node);
        // index stores the parent id plus 1, so 0 means no parent.
        int parentId = nodeData.index - 1;
        if (parentId < 0) return null;
        ChildContainer siblings = (ChildContainer) getDataAt(parentId);
        int count = siblings.count;
        // A negative count stands for a single child stored by its negated id, so that child has
        // no siblings.
        if (count < 0) return null;
        // order is the node's position in the parent's indices. Moving forward from order 2 with
        // count 3 goes past the end and yields null.
        int index = nodeData.order;
        if (forward) {
            if (++index >= count) return null;
        }
        else if (--index < 0) {
            return null;
        }
        return getNode(siblings.indices[index]);
    }

    final synchronized PNode edgeChild(PNodeBase node, boolean first) {
        checkNotClosed();
        int childId = 0;
        ChildContainer children = (ChildContainer) node.treeNode;
        if (children != null) {
            int count = children.count;
            if (count == 0) return null;
            // For example, count -57 means exactly one child, node 57, which is both the first and
            // the last child.
            if (count < 0) childId = - count;
            else childId = children.indices[first ? 0 : count - 1];
            // When the child is on the parent's page, it is read straight from the owning page
            // without a page lookup; the catch below sends any failure to the regular lookup.
            if ((node.index >> SEGMENT_SHIFT) == (childId >> SEGMENT_SHIFT)) {
                try {
                    return children.owner.getNode(childId);
                }
                catch(NullPointerException ex) {
                    // fall back to a regular lookup
                }
            }
        }
        // childId is still 0 when the parent's data was not attached, so it is loaded through
        // getData and the edge child is read again.
        if (childId == 0) {
            ChildContainer loaded = (ChildContainer) getData(node);
            int count = loaded.count;
            if (count == 0) return null;
            if (count < 0) childId = - count;
            else childId = loaded.indices[first ? 0 : count - 1];
        }
        return getNode(childId);
    }

    /**
     * The next node of a walk over the stored links (the DOM getters of the doctype, its entities
     * and notations hide them): first the edge child, else the sibling, else the sibling of the
     * nearest ancestor. The walk does not leave the subtree of the doctype it started in.
     */
    final synchronized PNode nextNode(PNode node, boolean forward) {
        // Only PNodeBase nodes have child containers; other nodes go straight to the sibling and
        // ancestor steps.
        if (node instanceof PNodeBase) {
            PNode child = edgeChild((PNodeBase) node, forward);
            if (child != null) return child;
        }
        while (node != null && node.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
            PNode sibling = siblingNode(node, forward);
            if (sibling != null) return sibling;
            node = getData(node).getParent(this);
        }
        return null;
    }

    final synchronized PNode getChildAt(PNodeBase node, int index) {
        checkNotClosed();
        ChildContainer children = (ChildContainer)getData(node);
        // Out-of-range indexes, including negative ones, return null rather than throwing, as DOM
        // item lookups do.
        if (index >= 0 && index < children.childCount()) {
            return getNode(children.indexAt(index));
        }
        return null;
    }

    final PNodeBase parentOf(PNode node, TreeNode currentData) {
        if (currentData == null) {
            currentData = acquireData(node);
        }
        // index holds parent id + 1, so a detached node or the document yields -1 and no parent.
        int parentId = currentData.index - 1;
        if (parentId < 0) return null;
        PNodeBase parent;
        DataPage released;
        synchronized(lock) {
            // If the parent's page is cached, the node is read without taking a reference; only a
            // page loaded here is unreferenced afterwards.
            DataPage page = pages[parentId >>> SEGMENT_SHIFT];
            if (page != null) {
                return (PNodeBase) page.getNode(parentId);
            }
            DataPage loaded = loadPage(parentId >>> SEGMENT_SHIFT);
            parent = (PNodeBase) loaded.getNode(parentId);
            released = loaded.unref();
        }
        DataPage.release(released);
        return parent;
    }

    final PNode getNode(int id) {
        checkNotClosed();
        PNode node;
        DataPage released;
        synchronized(lock) {
            DataPage page = lookupPage(id);
            node = page.getNode(id);
            released = page.unref();
        }
        DataPage.release(released);
        return node;
    }

    final PNode getNodeLoaded(int id) {
        PNode node;
        DataPage released;
        synchronized(lock) {
            // Like getNode, but a page already in the array is used without reference counting,
            // and a loaded page is stored into its slot explicitly.
            DataPage page = pages[id >>> SEGMENT_SHIFT];
            if (page != null) {
                return page.getNode(id);
            }
            page = pages[id >>> SEGMENT_SHIFT] = loadPage(id >>> SEGMENT_SHIFT);
            node = page.getNode(id);
            released = page.unref();
        }
        DataPage.release(released);
        return node;
    }

    final TreeNode getDataAt(int id) {
        TreeNode nodeData;
        DataPage released;
        synchronized(lock) {
            DataPage page = lookupPage(id);
            nodeData = page.getNodeData(id);
            released = page.unref();
        }
        DataPage.release(released);
        return nodeData;
    }

    final synchronized int childCount(PNodeBase node) {
        ChildContainer children = (ChildContainer)getData(node);
        return children.childCount();
    }

    static void throwWrongDocument() {
        throw new PDOMException(DOMException.WRONG_DOCUMENT_ERR, "");
    }

    static void throwHierarchyError() {
        throw new PDOMException(DOMException.HIERARCHY_REQUEST_ERR, "");
    }

    static void throwInvalidCharacter() {
        throw new PDOMException(DOMException.INVALID_CHARACTER_ERR, "");
    }

    static void throwNotFound() {
        throw new PDOMException(DOMException.NOT_FOUND_ERR, "");
    }

    static void throwNamespaceError() {
        throw new PDOMException(DOMException.NAMESPACE_ERR, "");
    }

    /**
     * The document accepts at most one element child, plus comments, processing instructions and
     * doctypes. A fragment is accepted only if each of its children would be accepted on its own.
     */
    boolean isNodeTypeSupported(Node node) {
        switch(node.getNodeType()) {
            case Node.ELEMENT_NODE:
                // only one document element is allowed
                for(Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.ELEMENT_NODE) return false;
                }
                return true;
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.COMMENT_NODE:
                return true;
            case Node.DOCUMENT_TYPE_NODE: return true;
            case Node.DOCUMENT_FRAGMENT_NODE:
                for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (!isNodeTypeSupported(child)) return false;
                }
                return true;
        }
        return false;
    }

    final synchronized void appendChildInternal(PNodeBase node, Node newChild) throws DOMException {
        checkWritable();
        // The parent's own isNodeTypeSupported decides, so element, attribute and document parents
        // can each apply their own rules.
        if (!node.isNodeTypeSupported(newChild)) {
            throwHierarchyError();
        }
        PNode child = null;
        try {
            child = (PNode)newChild;
            if (!equals(child.ownerDoc)) throwWrongDocument();
        }
        catch(ClassCastException ex) {
            throwHierarchyError();
        }
        // When no PNode was obtained, the node is imported into this document as a deep copy
        // before it is attached.
        if (child == null) {
            child = getNodeForImport(newChild, true);
        }
        if (child instanceof FragmentNode) {
            DataPage page = retainPageFor(node);
            try {
                ChildContainer children = (ChildContainer)node.treeNode;
                // The first child is re-read on each pass because removing it from the fragment
                // makes the next child first.
                for(Node fragmentChild = child.getFirstChild(); fragmentChild != null; fragmentChild = child.getFirstChild()) {
                    removeChildInternal((PNodeBase)child, fragmentChild);
                    children.attachChild(this, node.index, (PNode)fragmentChild);
                }
            }
            finally {
                releaseDirtyPage(page);
            }
        }
        else {
            int id = child.index;
            // Refuses to attach a node inside its own subtree. Appending A under its child B walks
            // up from B, reaches A's id and throws HIERARCHY_REQUEST_ERR.
            for(PNode ancestor = node; ancestor != null; ancestor = acquireData(ancestor).getParent(this)) {
                if (ancestor.index == id) throwHierarchyError();
            }
            DataPage page = retainPageFor(node);
            try {
                // A child that already has a parent is detached first, so a node is never listed
                // under two parents.
                PNodeBase parent = getData(child).getParent(this);
                if (parent != null) {
                    removeChildInternal(parent, (Node)child);
                }
                ((ChildContainer)node.treeNode).attachChild(this, node.index, child);
            }
            finally {
                releaseDirtyPage(page);
            }
        }
    }

    final synchronized void addChild(PNodeBase parent, PNode child) throws DOMException {
        DataPage page = retainPageFor(parent);
        try {
            ChildContainer children = (ChildContainer)parent.treeNode;
            children.attachChild(this, parent.index, child);
        }
        finally {
            releaseDirtyPage(page);
        }
    }

    final synchronized void insertBeforeInternal(PNodeBase node, Node newChild, Node refChild) {
        checkWritable();
        if (!node.isNodeTypeSupported(newChild)) {
            throwHierarchyError();
        }
        PNode child = null;
        try {
            child = (PNode)newChild;
            if (!equals(child.ownerDoc)) throwWrongDocument();
        }
        catch(ClassCastException ex) {
            if (DOM_CHECKS) {
                throwHierarchyError();
            }
        }
        if (child == null) {
            child = getNodeForImport(newChild, true);
        }
        PNode ref = null;
        try {
            ref = (PNode)refChild;
            int parentId = getData(ref).index - 1; // check whether is a child
            // A parentId of -1 means refChild is detached. A ref under another parent or from
            // another document is NOT_FOUND_ERR, or with checks off simply an append.
            if (parentId == -1 || parentId != node.index || ref.ownerDoc != this) {
                if (DOM_CHECKS) {
                    throwNotFound();
                }
                // Non-strict fallback: the new child is appended at the end instead of before the
                // foreign reference.
                appendChildInternal(node, newChild);
                return;
            }
        }
        catch(ClassCastException ex) {
            if (DOM_CHECKS) {
                throwNotFound();
            }
        }
        if (child instanceof FragmentNode) {
            DataPage page = retainPageFor(node);
            try {
                ChildContainer children = (ChildContainer)node.treeNode;
                for(Node fragmentChild = child.getFirstChild(); fragmentChild != null; fragmentChild = child.getFirstChild()) {
                    removeChildInternal((PNodeBase)child, fragmentChild);
                    children.insertChild(node, (PNode)fragmentChild, ref);
                }
            }
            finally {
                releaseDirtyPage(page);
            }
        }
        else {
            int id = child.index;
            for(PNode ancestor = node; ancestor != null; ancestor = getData(ancestor).getParent(this)) {
                if (ancestor.index == id) { throwHierarchyError(); }
            }
            DataPage page = retainPageFor(node);
            try {
                PNodeBase parent = getData(child).getParent(this);
                if (parent != null) {
                    removeChildInternal(parent, (Node)child);
                }
                ((ChildContainer)node.treeNode).insertChild(node, child, ref);
            }
            finally {
                releaseDirtyPage(page);
            }
        }
    }

    final int siblingIndexOf(PNode child) {
        int siblingIndex;
        DataPage released;
        synchronized(lock) {
            DataPage page = loadPageFor(child);
            siblingIndex = child.treeNode.order;
            released = page.unref();
        }
        DataPage.release(released);
        return siblingIndex;
    }

    final void setSiblingIndex(int id, int siblingIndex) {
        DataPage released;
        synchronized(lock) {
            DataPage page = lookupPage(id);
            page.getNodeData(id).order = siblingIndex;
            page.modified = true;
            released = page.unref();
        }
        DataPage.release(released);
    }

    final synchronized void removeChildInternal(PNodeBase parent, Node removeChild) {
        checkWritable();
        // The DOM parent is asked for first, so a child that already looks detached always fails,
        // whatever DOM_CHECKS says.
        Node actualParent = removeChild.getParentNode();
        if (actualParent == null) {
            throwNotFound();
        }
        else if (!parent.equals(actualParent)) {
            // With checks off, removal from the wrong parent is redirected to the node's real
            // parent.
            if (DOM_CHECKS) {
                throwNotFound();
            }
            else {
                actualParent.removeChild(removeChild);
                return;
            }
        }
        DataPage page = retainPageFor(parent);
        try {
            ((ChildContainer)parent.treeNode).removeChild(parent, (PNode)removeChild);
        }
        finally {
            releaseDirtyPage(page);
        }
    }

    final synchronized void removeAttribute(PElementNode element, String name) throws DOMException {
        removeAttribute(element, null, name, false);
    }

    final synchronized void removeAttributeNS(PElementNode element, String namespaceUri, String name) throws DOMException {
        removeAttribute(element, namespaceUri, name, true);
    }

    final void removeAttribute(PElementNode element, String namespaceUri, String name, boolean handleNs) throws DOMException {
        checkWritable();
        DataPage page = retainPageFor(element);
        // Starts true so a failing removal still marks the page modified. Only a removal that
        // found nothing releases the page clean.
        boolean dirty = true;
        try {
            dirty = ((PElement)element.treeNode).removeChild(element.index, namespaceUri, name, handleNs) != null;
        }
        finally {
            if (dirty) {
                releaseDirtyPage(page);
            }
            else {
                releasePage(page);
            }
        }
    }

    final synchronized Attr removeAttributeNode(PElementNode element, Attr oldAttr) throws DOMException {
        checkWritable();
        if (!element.equals(oldAttr.getOwnerElement())) {
            throwNotFound();
        }
        PAttr attr = (PAttr)oldAttr;
        DataPage page = retainPageFor(element);
        boolean dirty = true;
        try {
            dirty = ((PElement)element.treeNode).removeChild(element.index, attr) != null;
        }
        finally {
            if (dirty) {
                releaseDirtyPage(page);
            }
            else {
                releasePage(page);
            }
        }
        return attr;
    }

    final synchronized void addAttribute(PElementNode element, String namespaceUri, String name, String value, boolean ns, boolean specified) {
        checkWritable();
        String prefix = null;
        if (ns) {
            // The split uses the last colon: "a:b:c" yields prefix "a:b" and local name "c". An
            // empty prefix or an empty local name is NAMESPACE_ERR.
            int colon = name.lastIndexOf(':');
            if (colon >= 0) {
                if (namespaceUri == null || colon == 0) throwNamespaceError();
                prefix = name.substring(0, colon);
                if ("xml".equals(prefix)) {
                    if (!"http://www.w3.org/XML/1998/namespace".equals(namespaceUri)) {
                        throwNamespaceError();
                    }
                }
                else if ("xmlns".equals(prefix) && !"http://www.w3.org/2000/xmlns/".equals(namespaceUri)) {
                    throwNamespaceError();
                }
                name = name.substring(colon + 1);
                if (name.length() == 0) throwNamespaceError();
            }
            else if ("xmlns".equals(name) && !"http://www.w3.org/2000/xmlns/".equals(namespaceUri)) {
                throwNamespaceError();
            }
        }
        DataPage page = retainPageFor(element);
        try {
            ((PElement)element.treeNode).setAttribute(element.index, namespaceUri, prefix, name, value, ns, specified);
        }
        finally {
            releaseDirtyPage(page);
        }
    }

    /**
     * Unlike addAttribute, this does not check writability, does not test the reserved xml and
     * xmlns prefixes, and takes no page reference, so the element's tree data must already be
     * attached.
     */
    final synchronized void addAttributeRaw(PElementNode element, String namespaceUri, String name, String value, boolean ns, boolean specified) {
        String prefix = null;
        if (ns) {
            int colon;
            if ((colon = name.lastIndexOf(':')) >= 0) {
                if (namespaceUri == null || colon == 0) throwNamespaceError();
                prefix = name.substring(0, colon);
                name = name.substring(colon + 1);
                if (name.length() == 0) throwNamespaceError();
            }
        }
        // Without a doctype the attribute is simply appended. With one, setAttribute is used, so
        // an attribute already placed there by doctype defaults can be matched.
        if (doctype == null) {
            ((PElement)element.treeNode).addAttribute(element.index, namespaceUri, prefix, name, value, ns, specified);
        }
        else {
            ((PElement)element.treeNode).setAttribute(element.index, namespaceUri, prefix, name, value, ns, specified);
        }
    }

    final synchronized Attr attachAttribute(PElementNode element, Attr newAttr, boolean namespaceAware) throws DOMException {
        checkWritable();
        // Only attributes created by this document can be attached; identity is compared, matching
        // equals below.
        if (this != newAttr.getOwnerDocument()) {
            throwWrongDocument();
        }
        PAttr attr = (PAttr)newAttr;
        Element owner = attr.getOwnerElement();
        // Re-attaching to the same element returns the attribute unchanged, while one owned by
        // another element raises INUSE_ATTRIBUTE_ERR.
        if (element.equals(owner)) return attr;
        if (owner != null) {
            throw new PDOMException(DOMException.INUSE_ATTRIBUTE_ERR, "");
        }
        DataPage page = retainPageFor(element);
        try {
            PElement elementData = (PElement)element.treeNode;
            return elementData.replaceChild(element.index, attr, namespaceAware);
        }
        finally {
            releaseDirtyPage(page);
        }
    }

    // text

    final synchronized void setDataValue(PCharacterData node, String value) throws DOMException {
        DataPage page = null;
        checkWritable();
        try {
            // The page reference is dropped in the inner finally while lock is held, and disposal
            // happens in the outer finally after lock is released.
            synchronized(lock) {
                page = loadPageFor(node);
                try {
                    PCharacterData.StringValue sv = (PCharacterData.StringValue)node.treeNode;
                    sv.setDataString(value);
                    page.modified = true;
                }
                finally {
                    page = page.unref();
                }
            }
        }
        finally {
            DataPage.release(page);
        }
    }

    final synchronized void appendDataValue(PCharacterData node, String appendData) throws DOMException {
        DataPage page = null;
        checkWritable();
        try {
            synchronized(lock) {
                page = loadPageFor(node);
                try {
                    PCharacterData.StringValue sv = (PCharacterData.StringValue)node.treeNode;
                    sv.setDataString(sv.getDataString() + appendData);
                    page.modified = true;
                }
                finally {
                    page = page.unref();
                }
            }
        }
        finally {
            DataPage.release(page);
        }
    }

    final synchronized void insertDataValue(PCharacterData node, int offset, String data) throws DOMException {
        DataPage page = null;
        checkWritable();
        if (offset < 0) {
            throw new PDOMException(DOMException.INDEX_SIZE_ERR, "");
        }
        try {
            synchronized(lock) {
                page = loadPageFor(node);
                try {
                    PCharacterData.StringValue sv = (PCharacterData.StringValue)node.treeNode;
                    String s = sv.getDataString();
                    // An offset equal to the length appends: inserting "XY" into "hello" at 5
                    // gives "helloXY", and at 2 gives "heXYllo".
                    if (offset > s.length()) {
                        throw new PDOMException(DOMException.INDEX_SIZE_ERR, "");
                    }
                    String prefix = s.substring(0, offset);
                    String suffix = s.substring(offset);
                    sv.setDataString(prefix + data + suffix);
                    page.modified = true;
                }
                finally {
                    page = page.unref();
                }
            }
        }
        finally {
            DataPage.release(page);
        }
    }

    final synchronized void deleteDataRange(PCharacterData node, int offset, int count) throws DOMException {
        DataPage page = null;
        checkWritable();
        if (count < 0) {
            throw new PDOMException(DOMException.INDEX_SIZE_ERR, "");
        }
        try {
            synchronized(lock) {
                page = loadPageFor(node);
                try {
                    PCharacterData.StringValue sv = (PCharacterData.StringValue)node.treeNode;
                    String s = sv.getDataString();
                    // remaining is how many characters follow the deleted range. For "hello" with
                    // offset 1 and count 2 it is 2, giving "h" + "lo" = "hlo". With offset 4 and
                    // count 5 it is 0, giving "hell".
                    int remaining = Math.max(s.length() - count - offset, 0);
                    try {
                        // An offset below zero or beyond the length makes substring throw, which
                        // is reported as INDEX_SIZE_ERR.
                        sv.setDataString(s.substring(0, offset) + (remaining > 0 ? s.substring(offset + count, offset + count + remaining) : ""));
                    }
                    catch(StringIndexOutOfBoundsException ex) {
                        throw new PDOMException(DOMException.INDEX_SIZE_ERR, "");
                    }
                    page.modified = true;
                }
                finally {
                    page = page.unref();
                }
            }
        }
        finally {
            DataPage.release(page);
        }
    }

    final synchronized void replaceDataRange(PCharacterData node, int offset, int count, String newData) throws DOMException {
        // Done as two separate edits at the same offset: "hello", offset 1, count 2, "EY" first
        // becomes "hlo", then "hEYlo".
        deleteDataRange(node, offset, count);
        insertDataValue(node, offset, newData);
    }

    final synchronized Text splitText(PText node, int offset) throws DOMException {
        DataPage page = null;
        String tail;
        checkWritable();
        if (offset < 0) {
            throw new PDOMException(DOMException.INDEX_SIZE_ERR, "");
        }
        if (readOnly) {
            throw new PDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "");
        }
        try {
            synchronized(lock) {
                page = loadPageFor(node);
                try {
                    PCharacterData.StringValue sv = (PCharacterData.StringValue)node.treeNode;
                    String s = sv.getDataString();
                    if (offset > s.length()) {
                        throw new PDOMException(DOMException.INDEX_SIZE_ERR, "");
                    }
                    // Splitting "hello" at 2 leaves "he" in this node and returns a new text node
                    // holding "llo".
                    String prefix = s.substring(0, offset);
                    tail = s.substring(offset);
                    sv.setDataString(prefix);
                    page.modified = true;
                }
                finally {
                    page = page.unref();
                }
            }
        }
        finally {
            DataPage.release(page);
        }
        // The new node is created only after lock and the page are released. It is inserted after
        // this node only when there is a parent; otherwise it is returned detached.
        Text newText = createTextNode(tail);
        Node parent = node.getParentNode();
        if (parent != null) {
            parent.insertBefore(newText, node.getNextSibling());
        }
        return newText;
    }

    final void setNodeAt(PNode node, int id) {
        DataPage released;
        synchronized(lock) {
            int i = id >>> SEGMENT_SHIFT;
            DataPage page = pages[i];
            if (page != null) {
                // A cached page takes the node directly with no reference change. Id 130 goes to
                // page 1, slot 130 & 127 = 2.
                page.setNode(node, id & SEGMENT_MASK);
                return;
            }
            page = loadPage(i);
            page.setNode(node, id & SEGMENT_MASK);
            released = page.unref();
        }
        DataPage.release(released);
    }

    // indexing

    final void updateIndex() {
        // Index numbers are only kept when the container was created with index support; numbering
        // starts at 0 from the document's own tree data.
        if (indexSupport) {
            DataPage page = retainPageFor(this);
            try {
                treeNode.numberNodes(0);
            }
            finally {
                releasePage(page);
            }
        }
    }

    final int allocateNodeId() {
        try {
            // A new page is needed once the next id crosses into a page that does not exist yet.
            // With pageCount 2, id 256 maps to page 2 and triggers an allocation.
            if ((nextNodeId >> SEGMENT_SHIFT) >= pageCount) {
                if (pageCount == pageCapacity) {
                    // The array grows by 100 slots at a time, and the copy is swapped in under
                    // lock so readers of pages never see a half-filled array.
                    pageCapacity += 100;
                    synchronized(lock) {
                        DataPage[] newPages = new DataPage[pageCapacity];
                        System.arraycopy(pages, 0, newPages, 0, pageCount);
                        pages = newPages;
                    }
                }
                int segment = nodeSegments.allocate();
                // Segment numbers from 8388608 upward are refused: the document is closed first
                // and then INVALID_STATE_ERR is thrown.
                if (segment >= 8388608) {
                    closeOnError("node id allocation failed (out of ids: ", null);
                    throw new PDOMException(DOMException.INVALID_STATE_ERR, "Node Id Allocation Failed (out of ids");
                }
                // The fresh page is built and its creating reference dropped at once; later
                // accesses find it through the pages array or load it again.
                releasePage(new DataPage(segment, this, false));
                pageCount++;
            }
        }
        catch (DataServerException tooBad) {
            closeOnError("node id allocation failed: ", tooBad);
            throw new PDOMException(DOMException.INVALID_STATE_ERR, "Node Id Allocation Failed");
        }
        catch (IOException tooBad) {
            closeOnError("node id allocation failed: ", tooBad);
            throw new PDOMException(DOMException.INVALID_STATE_ERR, "Node Id Allocation Failed");
        }
        // nextNodeId is part of the header, so each allocation makes the next commit rewrite
        // metadata segment 0.
        headerDirty = true;
        return nextNodeId++;
    }

    final void closeOnError(String reason, Throwable x) {
        // Does nothing once the document is closed, so a repeated failure does not try to close
        // twice.
        if (dataServer != null) {
            PDOM.log.fatal(this, "closing to avoid data loss, reason: "+reason, x);
            try {
                PDOMFactory.close(this, false);
            }
            catch(Exception ex) {
                PDOM.log.error(this, "exception in close", ex);
            }
        }
    }

    public final synchronized void deleteNode(Node value) {
        checkWritable();
        if (value instanceof PNode) {
            PNode node = (PNode)value;
            // The document itself and nodes of another document are ignored rather than raising an
            // error.
            if (node == this) return;
            if (node.ownerDoc != this) return;
            if (node instanceof PAttr) {
                PAttr attr = (PAttr)node;
                if (attr.getOwnerElement() != null) {
                    attr.getOwnerElement().removeAttributeNode(attr);
                }
            }
            else {
                PNodeBase parent = node.findRecord().getParent(this);
                if (parent != null) {
                    parent.removeChild(value);
                }
            }
            deleteSubtree(node);
        }
    }

    final void deleteSubtree(PNode node) {
        DataPage page = retainPageFor(node);
        try {
            // An element's attributes are deleted before its children. An attribute without
            // children is dropped at once, while one with text children falls through to the child
            // loop.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                NamedNodeMap attrs = node.getAttributes();
                for(int i = 0; i < attrs.getLength(); i++) {
                    deleteSubtree((PAttr)attrs.item(i));
                }
            }
            else if ((node.getNodeType() == Node.ATTRIBUTE_NODE) && (((ChildContainer)node.treeNode).count == 0)) {
                page.removeNode(node);
                return;
            }
            Node next;
            // The next sibling is read before recursing, so the walk continues from a link taken
            // before the child is deleted.
            for(Node child = node.getFirstChild(); child != null; child = next) {
                next = child.getNextSibling();
                deleteSubtree((PNode)child);
            }
            page.removeNode(node);
        }
        finally {
            releaseDirtyPage(page);
        }
    }

    // XSource

    public Document getOwnerDocument() {
        // Per DOM, a document has no owner document.
        return null;
    }

    public XNodeIterator xsiblings(long node, boolean preceding, boolean self) {
        // The document is the root of its XSource tree, so it has no siblings, no parent and is
        // its own root and document.
        return XNodeIterator.EMPTY;
    }

    public boolean acceptSiblingVisitor(long node, XNodeVisitor visitor, boolean preceding, boolean self) {
        return false;
    }

    public XNode xparent() {
        return null;
    }

    public boolean xIsRoot() {
        return true;
    }

    public XNode xroot() {
        return this;
    }

    public XNode xdocument() {
        return this;
    }

    public boolean xIsTreeMember() {
        return false;
    }

    public String getNodeName() {
        return "#document";
    }

    public short getNodeType() {
        return DOCUMENT_NODE;
    }

    public DocumentType getDoctype() {
        // The first DocumentType child found is cached in doctype for later calls.
        if (doctype != null) return doctype;
        for(Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof DocumentType) return doctype = (PDocTypeNode)child;
        }
        return null;
    }

    public DOMImplementation getImplementation() {
        return implementation;
    }

    public synchronized Element getDocumentElement() {
        for(Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) return (Element)child;
        }
        return null;
    }

    public Node insertBefore(Node newChild, Node refChild) {
        // As DOM requires, a null reference child means append at the end.
        if (refChild == null) return appendChild(newChild);
        insertBeforeInternal(this, newChild, refChild);
        return newChild;
    }

    public synchronized Attr createAttribute(String name) {
        checkWritable();
        // The new attribute is not owned by any element; its value starts empty and it counts as
        // specified.
        return addAttributeNode(null, null, name, "", false, true);
    }

    public synchronized Attr createAttributeNS(String namespaceUri, String qualifiedName) throws DOMException {
        checkWritable();
        String prefix = null;
        // The same prefix rules as addAttribute, including the split at the last colon and the
        // reserved xml and xmlns namespaces.
        int colon = qualifiedName.lastIndexOf(':');
        if (colon >= 0) {
            if (namespaceUri == null || colon == 0) throwNamespaceError();
            prefix = qualifiedName.substring(0, colon);
            if ("xml".equals(prefix)) {
                if (!"http://www.w3.org/XML/1998/namespace".equals(namespaceUri)) {
                    throwNamespaceError();
                }
            }
            else if ("xmlns".equals(prefix)) {
                if (!"http://www.w3.org/2000/xmlns/".equals(namespaceUri)) {
                    throwNamespaceError();
                }
            }
            qualifiedName = qualifiedName.substring(colon + 1);
            if (qualifiedName.length() == 0) throwNamespaceError();
        }
        else if ("xmlns".equals(qualifiedName) && !"http://www.w3.org/2000/xmlns/".equals(namespaceUri)) {
            throwNamespaceError();
        }
        return addAttributeNode(namespaceUri, prefix, qualifiedName, "", true, true);
    }

    final PAttr addAttributeNode(String namespaceUri, String prefix, String localName, String value, boolean ns, boolean specified) {
        // Names are interned before the node is built. A null prefix or namespace maps to id 0,
        // and new strings are added to the tables.
        int prefixId = lookupPrefix(prefix, true);
        return addAttributeNode(lookupNamespaceUri(namespaceUri, true), prefixId, lookupAttrName(localName, true), value, ns, specified);
    }

    final PAttr addAttributeNode(int namespaceId, int prefixId, int nameId, String value, boolean ns, boolean specified) {
        int id = allocateNodeId();
        String name = attrNames[nameId];
        PAttr attr;
        // Namespace-aware attributes become AttributeNode with prefix and namespace ids; plain
        // ones become PAttr with only a name id.
        if (ns) {
            attr = new AttributeNode(this, id, nameId, prefixId, namespaceId, value, specified, name, namespaceUris[namespaceId]);
        }
        else {
            attr = new PAttr(this, id, nameId, value, specified, name);
        }
        setNodeAt(attr, id);
        return attr;
    }

    public synchronized Element createElement(String tagName) throws DOMException {
        checkWritable();
        int tagId = lookupTagName(tagName, true);
        int id = allocateNodeId();
        PElementNode element = new PElementNode(this, id, new PElement(tagId), tagNames[tagId]);
        setNodeAt(element, id);
        // When a doctype is present, its defaults for this tag are applied, which can add
        // attributes to the new element.
        if (doctype != null) {
            doctype.applyDefaults(element, tagId);
        }
        return element;
    }

    public synchronized Element createElementNS(String namespaceUri, String qualifiedName) throws DOMException {
        checkWritable();
        int colon = qualifiedName.lastIndexOf(':');
        // Prefix id 0 means no prefix, matching entry 0 of the prefix table.
        int prefixId = 0;
        int tagId;
        if (colon >= 0) {
            if (namespaceUri == null || colon == 0) throwNamespaceError();
            String prefix = qualifiedName.substring(0, colon);
            if ("xml".equals(prefix) && !"http://www.w3.org/XML/1998/namespace".equals(namespaceUri)) {
                throwNamespaceError();
            }
            prefixId = lookupPrefix(prefix, true);
            tagId = lookupTagName(qualifiedName.substring(colon + 1), true);
        }
        else {
            tagId = lookupTagName(qualifiedName, true);
        }
        int namespaceId = lookupNamespaceUri(namespaceUri, true);
        int id = allocateNodeId();
        PElementNS element = new PElementNS(this, id, new ElementName(tagId, prefixId, namespaceId), tagNames[tagId], namespaceUris[namespaceId]);
        setNodeAt(element, id);
        if (doctype != null) {
            // For prefixed names, defaults are looked up under the full qualified name without
            // adding it, so -1 is passed when it was never stored as a tag.
            if (colon >= 0) {
                tagId = lookupTagName(qualifiedName, false);
            }
            doctype.applyDefaults(element, tagId);
        }
        return element;
    }

    final PElementNode appendElementNS(PNodeBase node, String namespaceUri, String localName, String qualifiedName) {
        // An empty namespace URI is treated the same as none, so it maps to id 0.
        if (namespaceUri != null && namespaceUri.length() == 0) {
            namespaceUri = null;
        }
        int prefixId = 0;
        // The names are compared by reference. When the caller passes the same string object for
        // both, no prefix is split off; "x:item" otherwise yields prefix "x" and local name
        // "item".
        if (localName != qualifiedName) {
            QName splitName = QName.get(qualifiedName);
            String prefix = splitName.prefix;
            if (prefix != null) {
                if (namespaceUri == null) throwNamespaceError();
                // A prefix of "xml" forces the XML namespace whatever URI was passed in.
                if ("xml" == prefix) {
                    namespaceUri = "http://www.w3.org/XML/1998/namespace";
                }
                prefixId = lookupPrefix(prefix, true);
            }
            localName = splitName.localName;
        }
        int tagId = lookupTagName(localName, true);
        int namespaceId = lookupNamespaceUri(namespaceUri, true);
        int id = allocateNodeId();
        PElementNS elem = new PElementNS(this, id, new ElementName(tagId, prefixId, namespaceId), tagNames[tagId], namespaceUris[namespaceId]);
        // The builder's private addChild appends directly to the parent's data, with no DOM checks
        // and no page reference.
        addChild(node, elem, id);
        return elem;
    }

    final PElementNode appendElement(PNodeBase node, String tagName) {
        int id = allocateNodeId();
        int tagId = lookupTagName(tagName, true);
        PElementNode elem = new PElementNode(this, id, new PElement(tagId), tagNames[tagId]);
        addChild(node, elem, id);
        return elem;
    }

    final void appendAttributeNS(PElementNode element, String namespaceUri, String localName, String qualifiedName, String value, boolean specified) {
        if (namespaceUri != null && namespaceUri.length() == 0) {
            namespaceUri = null;
        }
        int prefixId = 0;
        if (localName != qualifiedName) {
            QName splitName = QName.get(qualifiedName);
            String prefix = splitName.prefix;
            if (prefix != null) {
                // The reserved prefixes force their fixed namespaces, and any other prefix
                // requires a namespace URI.
                if ("xml" == prefix) {
                    namespaceUri = "http://www.w3.org/XML/1998/namespace";
                }
                else if ("xmlns" == prefix) {
                    namespaceUri = "http://www.w3.org/2000/xmlns/";
                }
                else if (namespaceUri == null) {
                    throwNamespaceError();
                }
                prefixId = lookupPrefix(prefix, true);
            }
            localName = splitName.localName;
        }
        // An attribute named exactly "xmlns" always goes into the xmlns namespace.
        if ("xmlns".equals(qualifiedName)) {
            namespaceUri = "http://www.w3.org/2000/xmlns/";
        }
        int nameId = lookupAttrName(localName, true);
        int namespaceId = lookupNamespaceUri(namespaceUri, true);
        int id = allocateNodeId();
        appendAttributeNode(element, new AttributeNode(this, id, nameId, prefixId, namespaceId, value, specified, attrNames[nameId], namespaceUris[namespaceId]), id);
    }

    // not namespace aware, no prefix
    final void appendAttribute(PElementNode element, String name, String value, boolean specified) {
        int nameId = lookupAttrName(name, true);
        int id = allocateNodeId();
        appendAttributeNode(element, new PAttr(this, id, nameId, value, specified, attrNames[nameId]), id);
    }

    final void appendAttributeNode(PElementNode element, PAttr attr, int id) {
        PElement elementData = (PElement)element.treeNode;
        // Attributes are stored as pairs in entries: name id at 2n and node id at 2n+1. For example,
        // the third attribute uses slots 4 and 5.
        int i = (elementData.attributeCount++) << 1;
        elementData.entries[i] = attr.nameId;
        elementData.entries[i + 1] = id;
        TreeNode attrData = attr.treeNode;
        attrData.setParentId(element.index);
        if (indexSupport) {
            attrData.number = id;
            // With index support, the attribute's number is its id, and the element's mask gains
            // the attribute name's signature bits.
            elementData.mask |= getAttrSignatureAt(attr.nameId);
        }
        setNodeAt(attr, id);
    }

    public synchronized CDATASection createCDATASection(String value) throws DOMException {
        checkWritable();
        int id = allocateNodeId();
        PCDATASection node = new PCDATASection(this, id, new PCharacterData.StringValue(value));
        setNodeAt(node, id);
        return node;
    }

    final void appendCDATASection(PNodeBase node, String data) throws DOMException {
        int id = allocateNodeId();
        addChild(node, new PCDATASection(this, id, new PCharacterData.StringValue(data)), id);
    }

    private final void addChild(PNodeBase node, PNode child, int id) {
        TreeNode childData = child.treeNode;
        childData.setParentId(node.index);
        // The child's sibling index is the position returned by the append. The parent id is
        // stored through setParentId.
        childData.order = ((ChildContainer)node.treeNode).appendIndex(id);
        // With index support, an appended node's number is simply its id; updateIndex renumbers
        // later.
        if (indexSupport) {
            childData.number = id;
        }
        setNodeAt(child, id);
    }

    public synchronized Comment createComment(String data) {
        checkWritable();
        int id = allocateNodeId();
        PComment node = new PComment(this, id, new PCharacterData.StringValue(data));
        setNodeAt(node, id);
        return node;
    }

    final void appendComment(PNodeBase node, String data) {
        int id = allocateNodeId();
        addChild(node, new PComment(this, id, new PCharacterData.StringValue(data)), id);
    }

    public synchronized DocumentFragment createDocumentFragment() {
        checkWritable();
        int id = allocateNodeId();
        FragmentNode fragment = new FragmentNode(this, id, new ChildContainer());
        setNodeAt(fragment, id);
        return fragment;
    }

    public synchronized EntityReference createEntityReference(String name) throws DOMException {
        checkWritable();
        // Entity reference names must be valid XML names; otherwise INVALID_CHARACTER_ERR is
        // thrown before an id is allocated.
        if (!XmlNames.isName(name)) {
            throw new PDOMException(DOMException.INVALID_CHARACTER_ERR, "");
        }
        int id = allocateNodeId();
        PEntityReference entityRef = new PEntityReference(this, id, new PEntityReference.EntityName(name));
        setNodeAt(entityRef, id);
        return entityRef;
    }

    final PEntityReference appendEntityReference(PNodeBase node, String name) throws DOMException {
        if (!XmlNames.isName(name)) {
            throw new PDOMException(DOMException.INVALID_CHARACTER_ERR, "");
        }
        int id = allocateNodeId();
        PEntityReference ref = new PEntityReference(this, id, new PEntityReference.EntityName(name));
        addChild(node, ref, id);
        return ref;
    }

    public synchronized ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
        checkWritable();
        if (!XmlNames.isName(target)) {
            throw new PDOMException(DOMException.INVALID_CHARACTER_ERR, "");
        }
        int id = allocateNodeId();
        PProcessingInstruction pi = new PProcessingInstruction(this, id, new PProcessingInstruction.PiData(target, data));
        setNodeAt(pi, id);
        return pi;
    }

    final void appendProcessingInstruction(PNodeBase node, String target, String data) throws DOMException {
        // Unlike the other append builders, this one checks writability before validating the
        // target name.
        checkWritable();
        if (!XmlNames.isName(target)) {
            throw new PDOMException(DOMException.INVALID_CHARACTER_ERR, "");
        }
        int id = allocateNodeId();
        addChild(node, new PProcessingInstruction(this, id, new PProcessingInstruction.PiData(target, data)), id);
    }

    public synchronized Text createTextNode(String value) {
        checkWritable();
        int id = allocateNodeId();
        PText text = new PText(this, id, new PCharacterData.StringValue(value));
        setNodeAt(text, id);
        return text;
    }

    final void appendText(PNodeBase node, String data) throws DOMException {
        int id = allocateNodeId();
        addChild(node, new PText(this, id, new PCharacterData.StringValue(data)), id);
    }

    synchronized PNotation createNotation(String name, String publicId, String systemId) {
        checkWritable();
        int id = allocateNodeId();
        PNotation notation = new PNotation(this, id, name, publicId, systemId);
        setNodeAt(notation, id);
        return notation;
    }

    final void appendNotation(PNodeBase node, String name, String publicId, String systemId) {
        int id = allocateNodeId();
        addChild(node, new PNotation(this, id, name, publicId, systemId), id);
    }

    synchronized EntityNode createEntity(String name, String publicId, String systemId, String notationName) {
        checkWritable();
        int id = allocateNodeId();
        EntityNode node = new EntityNode(this, id, name, publicId, systemId, notationName);
        setNodeAt(node, id);
        return node;
    }

    final void appendEntity(PNodeBase node, String name, String publicId, String systemId, String notationName) {
        int id = allocateNodeId();
        addChild(node, new EntityNode(this, id, name, publicId, systemId, notationName), id);
    }

    /**
     * Gives the doctype a new id and attaches it through the DOM appendChild path, so the
     * document's child checks apply.
     */
    synchronized void setDoctype(PDocTypeNode doctype) {
        this.doctype = doctype;
        int id = allocateNodeId();
        doctype.index = id;
        doctype.ownerDoc = this;
        setNodeAt(doctype, id);
        appendChild(doctype);
    }

    /**
     * Builder variant: assigns the id and appends through the private addChild, without the DOM
     * checks.
     */
    void appendDoctype(PDocTypeNode doctype) {
        this.doctype = doctype;
        int id = allocateNodeId();
        doctype.index = id;
        doctype.ownerDoc = this;
        addChild(this, doctype, id);
    }

    public synchronized NodeList getElementsByTagName(String name) {
        return LiveNodeList.byTagName(this, this, name);
    }

    /**
     * Identity equality. hashCode below uses the identity hash to stay consistent with it.
     */
    public boolean equals(Object other) {
        return other == this;
    }

    // import/clone

    final synchronized PNode getNodeForImport(Node node, boolean deep) {
        checkWritable();
        return (PNode)NodeImporter.importNode(this, node, deep);
    }

    // signatures

    final long getElementSignature(int tagId) {
        // An out-of-range tag id triggers the catch, which extends the cache up to the current tag
        // count. With 5 cached and 8 tags, a request for 6 computes entries 5 to 7.
        try {
            return elementSignatures[tagId];
        }
        catch(Exception ex) {
            int count = stringCounts[KIND_TAG];
            long[] signatures = new long[count];
            System.arraycopy(elementSignatures, 0, signatures, 0, elementSignatures.length);
            for(int j = elementSignatures.length; j < count; j++) {
                signatures[j] = Signature.forElementName(tagNames[j]);
            }
            elementSignatures = signatures;
            return elementSignatures[tagId];
        }
    }

    /**
     * Same lazy extension as getElementSignature, using the attribute name table.
     */
    final long getAttrSignatureAt(int attrId) {
        try {
            return attrSignatures[attrId];
        }
        catch(Exception ex) {
            int count = stringCounts[KIND_ATTR];
            long[] signatures = new long[count];
            System.arraycopy(attrSignatures, 0, signatures, 0, attrSignatures.length);
            for(int j = attrSignatures.length; j < count; j++) {
                signatures[j] = Signature.forAttributeName(attrNames[j]);
            }
            attrSignatures = signatures;
            return attrSignatures[attrId];
        }
    }

    final void clearPageFlags() {
        // Only the first pageCount slots are checked, since later slots of the grown array were
        // never filled.
        for(int i = 0; i < pageCount; i++) {
            DataPage page = pages[i];
            if (page != null) {
                page.writable = false;
                page.modified = false;
            }
        }
    }

    final synchronized void closeOrDelete(boolean delete) throws DataServerException {
        if (dataServer != null) {
            DataServerException closeException = null;
            synchronized(lock) {
                try {
                    if (delete) {
                        dataServer.delete();
                    }
                    else {
                        dataServer.close();
                    }
                }
                catch(IllegalDataServerAccessException irrecoverableError) {
                    throw irrecoverableError;
                }
                catch(DataServerException e) {
                    closeException = e;
                }
                // Clears the modified and writable flags so that pages released after closing are not
                // written back.
                clearPageFlags();
            }
            // Marking the document invalid makes checkNotClosed reject further access; with
            // dataServer left set, its message reads as the prepared state.
            invalid = true;
            if (closeException != null) {
                throw closeException;
            }
            if (PDOM.log.logInfo()) {
                PDOM.log.info(this, (delete ? "deleted" : "closed"), null);
            }
        }
    }

    final void commit() throws DataServerException {
        commitAndDefragment(false);
    }

    final synchronized void prepareToCommit() throws DataServerException {
        // A pending deferred index update is applied before pages are written, so the saved
        // numbers are current.
        if (deferredUpdate) {
            updateIndex();
            deferredUpdate = false;
        }

        synchronized(lock) {
            try {
                for(int i = 0; i < pageCount; i++) { // iterate actual size not alloc'ed size
                    DataPage page = pages[i];
                    if (page != null && page.modified) {
                        page.writePage(this);
                    }
                }
                writeHeader();
                writeStrings();
                dataServer.prepareToCommit();
                // After preparing, the document rejects access until a commit clears invalid
                // again.
                invalid = true;
            }
            catch (IOException ex) {
                throw new RuntimeException("PrepareToCommit failed (Internal Write Error) "+ex);
            }
        }
    }

    private final synchronized void commitAndDefragment(boolean defrag) throws DataServerException {
        if (deferredUpdate) {
            updateIndex();
            deferredUpdate = false;
        }

        synchronized(lock) {
            try {
                for(int i = 0; i < pageCount; i++) { // iterate actual size not alloc'ed size
                    DataPage page = pages[i];
                    if (page != null && page.modified) {
                        page.writePage(this);
                    }
                }
                writeHeader();
                writeStrings();
                // Pages, header and strings are written first so that dataServer.commit sees the
                // complete state.
                dataServer.commit();
                if (defrag) {
                    dataServer.defragment(false);
                }
                // A successful commit also lifts the invalid state set by prepareToCommit.
                invalid = false;
            }
            catch (IOException ex) {
                throw new RuntimeException("commit/defragment failed: (Internal Write Error)"+ex);
            }
        }
    }

    final synchronized void setDeferredUpdate(boolean deferredUpdate) {
        // Switching deferred updates off renumbers the index immediately, so any batch made while
        // it was on becomes visible.
        if (this.deferredUpdate && !deferredUpdate) {
            checkWritable();
            updateIndex();
        }
        this.deferredUpdate = deferredUpdate;
    }

    final String describe() {
        return dataServer == null ? "?" : "pdom:"+dataServer.getURI();
    }

    final void rehashString(int id) {
        // Zero marks an empty slot and is skipped, which lets a growing table be rebuilt by
        // passing every old slot.
        if (id == 0) return;
        stringHashCount++;
        int tableSize = stringHashTable.length;
        // The low two bits give the kind and the rest gives entry + 1; id 13 is kind 1, entry 2.
        int kind = id & 3;
        String string = strings[kind][(id >>> 2) - 1];
        int hash;
        if (string == null) {
            hash = Math.abs(kind * 7) % tableSize;
        }
        else {
            // The same hash as findString, so entries land where lookups start probing. A null
            // entry, such as entry 0 of the prefix table, hashes by kind only.
            hash = Math.abs(string.hashCode() + kind * 7) % tableSize;
        }
        int pos = hash;
        for(; pos < tableSize; pos++) {
            if (stringHashTable[pos] == 0) {
                stringHashTable[pos] = id;
                return;
            }
        }
        // Linear probing wraps from the end of the table back to slot 0 and stops before the
        // starting slot.
        for(pos = 0; pos < hash; pos++) {
            if (stringHashTable[pos] == 0) {
                stringHashTable[pos] = id;
                return;
            }
        }
    }

    final int addString(int slot, int kind, String string) throws DOMException {
        // Namespace URIs are stored as given; other names must be valid XML names, and prefixes
        // must not contain a colon.
        if (kind != KIND_NAMESPACE) {
            if (!XmlNames.isName(string)) {
                throwInvalidCharacter();
            }
            else if (kind == KIND_PREFIX && string.indexOf(':') >= 0) {
                throw new PDOMException(DOMException.NAMESPACE_ERR, "");
            }
        }

        String[] stringArray = strings[kind];
        String[] stringArrayCopy;
        // A full table grows to 1 + n + n / 3 slots, so 16 slots become 22 and 1 slot becomes 2.
        if (stringCounts[kind] == stringArray.length) {
            stringArrayCopy = new String[1 + stringArray.length + (stringArray.length / 3)];
            System.arraycopy(stringArray, 0, stringArrayCopy, 0, stringArray.length);
            strings[kind] = stringArrayCopy;
            stringArray = stringArrayCopy;
            switch(kind) {
                case KIND_TAG: tagNames = stringArray; break;
                case KIND_ATTR: attrNames = stringArray; break;
                case KIND_PREFIX: prefixes = stringArray; break;
                case KIND_NAMESPACE: namespaceUris = stringArray; break;
            }
        }
        int idPart = stringCounts[kind]++;
        stringArray[idPart] = string.intern();

        // slot is the empty position where findString stopped probing, so the new id goes exactly
        // where a later lookup will find it.
        stringHashTable[slot] = (idPart << 2) + kind + 4;

        int tableSize = stringHashTable.length;
        // The table is rebuilt once it is over two-thirds full. A 43-slot table grows to 43 * 3 +
        // 4 = 133 slots, with the count reset and rebuilt by rehashString.
        if (++stringHashCount * 3 > tableSize * 2) {
            int[] oldTable = stringHashTable;
            stringHashTable = new int[tableSize * 3 + 4];
            stringHashCount = 0;
            for(int i = 0; i < tableSize; i++) {
                rehashString(oldTable[i]);
            }
        }

        stringsDirty = true;
        return idPart;
    }

    final int findString(int kind, String string, boolean addOnMiss) throws DOMException {
        int tableSize = stringHashTable.length;
        // Kinds are mixed into the hash, so the same text under two kinds usually starts at
        // different slots.
        int hash = Math.abs(string.hashCode() + kind * 7) % tableSize;
        String[] stringArray = strings[kind];
        int pos = hash, id, nameKind, idPart;
        for(; pos < tableSize; pos++) {
            id = stringHashTable[pos];
            // Reaching an empty slot proves the string is absent, since insertion would have
            // filled the first empty slot on this probe path.
            if (id == 0) { // empty entry encountered
                return addOnMiss ? addString(pos, kind, string) : -1;
            }
            nameKind = id & 3;
            idPart = (id >>> 2) - 1;
            if (kind == nameKind && string.equals(stringArray[idPart])) {
                return idPart;
            }
        }
        for(pos = 0; pos < hash; pos++) {
            id = stringHashTable[pos];
            if (id == 0) { // empty entry encountered
                return addOnMiss ? addString(pos, kind, string) : -1;
            }
            nameKind = id & 3;
            idPart = (id >>> 2) - 1;
            if (kind == nameKind && string.equals(stringArray[idPart])) {
                return idPart;
            }
        }
        // Reached only when every slot is full and no match was found.
        return -1;
    }

    final int lookupAttrName(String name, boolean addOnMiss) {
        return findString(KIND_ATTR, name, addOnMiss);
    }

    final int lookupTagName(String name, boolean addOnMiss) {
        return findString(KIND_TAG, name, addOnMiss);
    }

    final int lookupPrefix(String prefix, boolean addOnMiss) {
        // Null maps to entry 0, the stored "none" entry, without touching the hash table.
        if (prefix == null) return 0;
        return findString(KIND_PREFIX, prefix, addOnMiss);
    }

    final int lookupNamespaceUri(String uri, boolean addOnMiss) {
        if (uri == null) return 0;
        return findString(KIND_NAMESPACE, uri, addOnMiss);
    }

    final Input readPageInput(int pageIndex) throws DataServerException, IOException {
        return nodeSegments.read(pageIndex);
    }

    final DataPage loadPage(int pageIndex) {
        try {
            // Any read failure is logged as fatal and rethrown unchecked, so callers of loadPage
            // need no checked exception handling.
            return new DataPage(pageIndex, this, true);
        }
        catch(Exception ex) {
            PDOM.log.fatal(this, "readPage failed", ex);
            throw new RuntimeException("readPage failed", ex);
        }
    }

    final void writePage(int pageIndex, Output output) throws DataServerException, IOException {
        nodeSegments.write(pageIndex, output);
    }

    protected final int computeLastNodeId() {
        // Follows last children down to the deepest last node and caches its id. A document with
        // no children gives 0, which is never cached.
        if (cachedLastNodeId > 0) return cachedLastNodeId;

        Node node = this;
        for(Node last = getLastChild(); last != null; last = last.getLastChild()) {
            node = last;
        }
        return cachedLastNodeId = ((PNode)node).index;
    }

    final synchronized DataServer getDataServer() {
        return dataServer;
    }

    public final synchronized boolean getReadOnly() {
        return readOnly;
    }

    final Node importNodeCopy(Node node, boolean deep) {
        Node newNode = null;
        switch(node.getNodeType()) {
            case Node.ELEMENT_NODE: {
                String localName = node.getLocalName();
                String nodeName = node.getNodeName();
                Element element = localName == null ?
                        createElement(nodeName) :
                        createElementNS(node.getNamespaceURI(), nodeName);
                NamedNodeMap attrs = node.getAttributes();
                if (attrs != null) {
                    for(int i = 0, length = attrs.getLength(); i < length; i++) {
                        Attr attr = (Attr)attrs.item(i);
                        // Only specified attributes are copied, so defaults come from this
                        // document's own doctype when the element is created.
                        if (attr.getSpecified()) {
                            attr = (Attr)importNodeCopy(attr, true);
                            if (attr.getLocalName() == null) {
                                element.setAttributeNode(attr);
                            }
                            else {
                                element.setAttributeNodeNS(attr);
                            }
                        }
                    }
                }
                newNode = element;
                break;
            }
            case Node.ATTRIBUTE_NODE: {
                String localName = node.getLocalName();
                String nodeName = node.getNodeName();
                Attr newAttr = localName == null ?
                        createAttribute(nodeName) :
                        createAttributeNS(node.getNamespaceURI(), nodeName);
                Node child = node.getFirstChild();
                if (child != null) {
                    Node nextChild = child.getNextSibling();
                    // A single text child becomes the plain value. Other child lists are rebuilt
                    // as text nodes and entity references in order.
                    if (nextChild == null && child.getNodeType() == Node.TEXT_NODE) {
                        newAttr.setValue(child.getNodeValue());
                    }
                    else {
                        while(child != null) {
                            if (child.getNodeType() == Node.TEXT_NODE) {
                                newAttr.appendChild(createTextNode(child.getNodeValue()));
                            }
                            else {
                                newAttr.appendChild(createEntityReference(child.getNodeName()));
                            }
                            child = nextChild;
                            if (nextChild != null) {
                                nextChild = nextChild.getNextSibling();
                            }
                        }
                    }
                }
                return newAttr;
            }
            case Node.TEXT_NODE:
                return createTextNode(node.getNodeValue());
            case Node.CDATA_SECTION_NODE:
                return createCDATASection(node.getNodeValue());
            case Node.ENTITY_REFERENCE_NODE:
                return createEntityReference(node.getNodeName());
            case Node.ENTITY_NODE: {
                Entity entity = (Entity)node;
                newNode = createEntity(entity.getNodeName(), entity.getPublicId(), entity.getSystemId(), entity.getNotationName());
                break;
            }
            case Node.PROCESSING_INSTRUCTION_NODE: {
                ProcessingInstruction pi = (ProcessingInstruction)node;
                return createProcessingInstruction(pi.getTarget(), pi.getData());
            }
            case Node.COMMENT_NODE:
                return createComment(node.getNodeValue());
            case Node.DOCUMENT_FRAGMENT_NODE:
                newNode = createDocumentFragment();
                break;
            case Node.NOTATION_NODE: {
                Notation notation = (Notation)node;
                return createNotation(notation.getNodeName(), notation.getPublicId(), notation.getSystemId());
            }
            default:
                break;
        }
        // Only element, entity and fragment cases reach this point; the other cases return
        // directly and copy no children.
        if (deep) {
            for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                newNode.appendChild(importNodeCopy(child, true));
            }
        }
        return newNode;
    }

    public Node importNode(Node node, boolean deep) throws DOMException {
        checkWritable();
        if (node == null) return null;
        // Documents and doctypes cannot be imported; other types are copied by importNodeCopy.
        switch(node.getNodeType()) {
            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_TYPE_NODE:
                throw new PDOMException(DOMException.NOT_SUPPORTED_ERR, "");
            default: return importNodeCopy(node, deep);
        }
    }

    public NodeList getElementsByTagNameNS(String namespaceUri, String localName) {
        return LiveNodeList.byTagNameNS(this, this, namespaceUri, localName);
    }

    public synchronized Element getElementById(String elementId) {
        if (doctype == null) return null;
        return findElementById(this, elementId);
    }

    final Element findElementById(PNode node, String elementId) {
        // Each element is tested against its tag's ID attribute as declared in the doctype, in
        // pre-order, so the first match in document order is returned.
        if (node.isElement()) {
            PElementNode elem = (PElementNode) node;
            int attrId = doctype.getIdAttribute(lookupTagName(elem.getTagName(), false));
            if (attrId >= 0 && elem.getAttribute(attrNames[attrId]).equals(elementId)) {
                return elem;
            }
        }
        for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            Element elem = findElementById((PNode)child, elementId);
            if (elem != null) return elem;
        }
        return null;
    }

    final synchronized XNode getXNode(int id) {
        // Ids outside the allocated range yield null instead of loading a page.
        if (id < 0 || id >= nextNodeId) {
            return null;
        }
        return getNode(id);
    }

    static void dumpTree(PNode node, int depth, PrintStream out) {
        for(int i = 0; i < depth; i++) {
            out.print(" ");
        }
        // Nodes with child data also print their data description; other nodes print their type
        // number and id.
        if (node instanceof PNodeBase) {
            out.println(node.getNodeName()+" "+node.index+" "+node.describeData());
        }
        else {
            out.println(node.getNodeType()+" "+node.index);
        }
        for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            dumpTree((PNode)child, depth + 1, out);
        }
    }

    public int hashCode() {
        return System.identityHashCode(this);
    }

    final void checkWritable() {
        if (readOnly) {
            throw new PDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "PDOM has been opened readonly");
        }
        checkNotClosed();
        // Each writable check also records a modification, so the next nextToken call hands out a
        // new token.
        markModified();
    }

    final void checkNotClosed() {
        if (invalid) {
            // The message tells a closed document, whose dataServer is null, apart from one
            // waiting in the prepared-to-commit state.
            throw new PDOMException(DOMException.INVALID_STATE_ERR, (dataServer == null ? "PDOM has been closed" : "PDOM is in 'prepared to commit' state"));
        }
    }

    // collection stuff

    final void setCollection(Object pdomCollection, String collectionName, int collectionId) {
        // Records the owning collection; the id feeds orderBase and getPDOMCollectionId.
        collectionOwner = pdomCollection;
        this.collectionName = collectionName;
        this.collectionId = collectionId;
    }

    public final int getPDOMCollectionId() {
        return collectionId;
    }

    // basics

    public String toString() {
        return "PDocument("+description+")";
    }

    String debugDescription() {
        // Returns null unless debug logging is on, so the string is only built when it will be
        // logged.
        if (!PDOM.log.logDebug()) return null;
        String s = "dataserver="+dataServer;
        if (readOnly) {
            s += ";readonly";
        }
        if (indexSupport) {
            s += ";index-support";
        }
        if (invalid) {
            s += ";invalid";
        }
        if (deferredUpdate) {
            s += ";deferred-update";
        }
        if (!DOM_CHECKS) {
            s += ";no-dom-checks";
        }
        if (closing) {
            s += ";is-closing";
        }
        return s;
    }


    // DOM Level 3

    public Node adoptNode(Node source) throws DOMException {
        // The DOM Level 3 methods below either report fixed values or throw NOT_SUPPORTED_ERR.
        throw new PDOMException(DOMException.NOT_SUPPORTED_ERR, "adoptNode");
    }

    public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException {
        throw new PDOMException(DOMException.NOT_SUPPORTED_ERR, "renameNode");
    }

    public DOMConfiguration getDomConfig() {
        return null;
    }

    public void normalizeDocument() {
        throw new PDOMException(DOMException.NOT_SUPPORTED_ERR, "normalizeDocument");
    }

    public String getInputEncoding() {
        return null;
    }

    public String getXmlEncoding() {
        return null;
    }

    public boolean getXmlStandalone() {
        return false;
    }

    public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
        throw new PDOMException(DOMException.NOT_SUPPORTED_ERR, "setXmlStandalone");
    }

    public String getXmlVersion() {
        return "1.0";
    }

    public void setXmlVersion(String xmlVersion) throws DOMException {
        throw new PDOMException(DOMException.NOT_SUPPORTED_ERR, "setXmlVersion");
    }

    public boolean getStrictErrorChecking() {
        return true;
    }

    public void setStrictErrorChecking(boolean strictErrorChecking) {
        throw new PDOMException(DOMException.NOT_SUPPORTED_ERR, "setStrictErrorChecking");
    }

    public String getDocumentURI() {
        return null;
    }

    public void setDocumentURI(String documentURI) {
        throw new PDOMException(DOMException.NOT_SUPPORTED_ERR, "setDocumentURI");
    }
}
