/*
 * Holds one fixed-size page of 128 persistent DOM node slots. The constructor decodes a page's
 * byte stream into PNode wrappers, serialize encodes them back, and writePage or flush hands the
 * bytes to the owning document. Encoding uses compact forms for leaf elements, element-plus-text
 * pairs, inline subtrees and attributes. Callers pin pages through acquire, acquireFor or addRef
 * and let go through releaseDirty, releaseClean or unref; when unref drops the count to zero, the
 * page joins a static LRU list shared by all documents. touchAndTrim hands back the oldest page
 * once that list exceeds its limit, and evict or flush then unregister the page, write it if
 * modified and cut every node off from its data.
 */
package com.britelin.pdom;

import com.britelin.ds.DataServerException;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

import java.io.IOException;
import java.util.ArrayList;

final class DataPage {

    /**
     * A node index splits into page number (index >> 7) and slot (index & 127); for example, node
     * 1000 is page 7, slot 104.
     */
    static final int PAGE_SHIFT = 7;
    static final int PAGE_SIZE = 1 << PAGE_SHIFT;
    static final int PAGE_MASK = PAGE_SIZE - 1;

    //----------------------------------------------------------------------
    //	Node Cache and Cache Strategy
    //----------------------------------------------------------------------

    static final Object LOCK = new Object();
    /**
     * Oldest end of the LRU list of unreferenced pages; each page's prevInLru points one step
     * newer, so walking prevInLru from head reaches tail.
     */
    static DataPage head;
    /**
     * Newest end of the list; its nextInLru points to the next older page and its prevInLru is
     * null.
     */
    static DataPage tail;
    /**
     * Number of pages currently linked into the list, guarded by LOCK.
     */
    static int cachedCount = 0;
    /**
     * Trimming starts once cachedCount would exceed this value.
     */
    static int maxCachedPages = 100;

    // configured size of the shared page cache
    static {
        // LOCK and maxCachedPages are declared above this block, so they are initialised before it
        // runs; the configured value, default 100, goes through the same clamp as later calls.
        setCacheSize(com.britelin.config.Config.getInt("com.britelin.pdom.SharedNodePageCache.Size", 100));
    }

    /**
     * Builds page pageIndex of document, either decoding it from storage when read is true or
     * starting empty and marked modified; either way it registers itself in document.pages and
     * starts with one reference held by the caller.
     */
    DataPage(int pageIndex, PDocument document, boolean read) throws DataServerException, IOException {
        // report page allocations in intervals
        if (sampleCounter-- == 0) {
            // sampleCounter starts at 0, so the first page constructed records; after that, 100
            // calls count down without firing and the next one records, i.e. one in every 101.
            com.britelin.diagnostics.Diagnostics.record(1, 50352137);
            sampleCounter = 100;
        }
        this.document = document;
        this.pageIndex = pageIndex;
        // Slots 0 to 127 form the primary table; nodeCount starts past them, so addNode appends
        // extra wrappers from entry 128 and has four spare entries before the array first grows.
        nodeCount = PAGE_SIZE;
        nodes = new PNode[PAGE_SIZE + 4];
        // The new page is pinned for its creator until released.
        refCount = 1;
        if (read) {
            String[] tagNames = document.tagNames;
            String[] attrNames = document.attrNames;
            String[] namespaceUris = document.namespaceUris;
            boolean keepNumbers = document.indexSupport;
            // Attribute records carry a trailing number only with index support and a format
            // version above 1; serialize applies the same test, so reader and writer agree on the
            // layout.
            boolean writeNumbers = (keepNumbers && document.formatVersion > 1);
            Input in = document.readPageInput(pageIndex);
            PNode[] nodes = this.nodes;
            // For example, page 3 gives base 384, so slot i holds node 384 + i.
            int indexBase = (pageIndex << PAGE_SHIFT);
            int header;
            // One-element array used as a mutable counter that readTree advances while numbering
            // the descendants of an inline subtree.
            int[] number = new int[1];
            boolean hasNamespace;
            String uri = null;
            // These keep values from earlier slots but are read only when the current header has
            // the namespace flag set.
            int prefixIndex = 0;
            int uriIndex = 0;
            for (int index = 0; index < PAGE_SIZE; index++) {
                int nodeIndex = indexBase + index;
                header = in.read();
                // Bit 5 (FLAG_NAMESPACE) sits above the 5-bit type field. When it is set, two
                // unsigned ints follow the header byte and are read here as prefix and URI
                // indices.
                hasNamespace = ((header & FLAG_NAMESPACE) == FLAG_NAMESPACE);
                if (hasNamespace) {
                    prefixIndex = in.readUInt();
                    uriIndex = in.readUInt();
                    uri = namespaceUris[uriIndex];
                }
                // The low five bits hold either a DOM node type or one of the compact codes
                // declared near the end of the class.
                switch (header & 31) {
                    case 0: {
                        // empty slot
                        break;
                    }
                    case Node.ELEMENT_NODE: {
                        if (hasNamespace) {
                            // Namespaced elements read the same fields through ElementName, which
                            // also keeps the prefix and URI indices.
                            PElement state = new ElementName(this, in, keepNumbers, prefixIndex, uriIndex);
                            nodes[index] = new PElementNS(document, nodeIndex, state, tagNames[state.nameId], uri);
                            break;
                        }
                        PElement state = new PElement(this, in, keepNumbers);
                        nodes[index] = new PElementNode(document, nodeIndex, state, tagNames[state.nameId]);
                        break;
                    }
                    case Node.ATTRIBUTE_NODE: {
                        int nameIndex;
                        PAttr.AttributeData state;
                        if (hasNamespace) {
                            state = new AttributeNode.AttributeData(this, in, prefixIndex, uriIndex);
                        } else {
                            state = new PAttr.AttributeData(this, in);
                        }
                        nameIndex = state.nameId;
                        if (hasNamespace) {
                            nodes[index] = new AttributeNode(document, nodeIndex, state, attrNames[nameIndex], uri);
                        } else {
                            nodes[index] = new PAttr(document, nodeIndex, state, attrNames[nameIndex]);
                        }
                        // The trailing number is present only under writeNumbers, matching what
                        // serialize writes after every attribute form.
                        if (writeNumbers) state.number = in.readUInt();
                        break;
                    }
                    case Node.TEXT_NODE:
                    case Node.CDATA_SECTION_NODE:
                    case Node.COMMENT_NODE: {
                        PCharacterData.StringValue state = new PCharacterData.StringValue(this, in, keepNumbers);
                        // the full header byte decides, so a namespace flag leaves the slot empty
                        switch (header) {
                            case Node.TEXT_NODE:
                                nodes[index] = new PText(document, nodeIndex, state);
                                break;
                            case Node.CDATA_SECTION_NODE:
                                nodes[index] = new PCDATASection(document, nodeIndex, state);
                                break;
                            case Node.COMMENT_NODE:
                                nodes[index] = new PComment(document, nodeIndex, state);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case Node.ENTITY_REFERENCE_NODE: {
                        PEntityReference.EntityName entityName = new PEntityReference.EntityName(this, in, keepNumbers);
                        entityName.mask = -1L;
                        nodes[index] = new PEntityReference(document, nodeIndex, entityName);
                        break;
                    }
                    case Node.ENTITY_NODE: {
                        EntityNode.EntityData state = new EntityNode.EntityData(this, in, keepNumbers);
                        nodes[index] = new EntityNode(document, nodeIndex, state);
                        break;
                    }
                    case Node.PROCESSING_INSTRUCTION_NODE: {
                        PProcessingInstruction.PiData state = new PProcessingInstruction.PiData(this, in, keepNumbers);
                        nodes[index] = new PProcessingInstruction(document, nodeIndex, state);
                        break;
                    }
                    case Node.DOCUMENT_NODE: {
                        // The document object itself occupies this slot; its tree data is replaced
                        // by the container read here.
                        nodes[index] = document;
                        document.treeNode = new ChildContainer(this, in, keepNumbers);
                        break;
                    }
                    case Node.DOCUMENT_TYPE_NODE: {
                        nodes[index] = new PDocTypeNode(document, nodeIndex, new PDocTypeNode.DocTypeData(this, in, keepNumbers));
                        break;
                    }
                    case Node.DOCUMENT_FRAGMENT_NODE: {
                        ChildContainer state = new ChildContainer(this, in, keepNumbers);
                        state.mask = -1L;
                        nodes[index] = new FragmentNode(document, nodeIndex, state);
                        break;
                    }
                    case Node.NOTATION_NODE: {
                        PNotation.NotationData state = new PNotation.NotationData(this, in, keepNumbers);
                        nodes[index] = new PNotation(document, nodeIndex, state);
                        break;
                    }
                    // Written for an element with no attributes and no children: the tag index
                    // comes first, then the remaining fields.
                    case NODE_REF: {
                        int tagIndex = in.readUInt();
                        PElement state;
                        if (hasNamespace) {
                            state = new ElementName(this, tagIndex, prefixIndex, uriIndex);
                        } else {
                            state = new PElement(this, tagIndex);
                        }
                        state.readFields(in, keepNumbers);
                        String tag = tagNames[tagIndex];
                        if (hasNamespace) {
                            nodes[index] = new PElementNS(document, nodeIndex, state, tag, uri);
                        } else {
                            nodes[index] = new PElementNode(document, nodeIndex, state, tag);
                        }
                        break;
                    }
                    // Element whose only child is a text node in the next slot: one record covers
                    // both slots, so index is advanced and the loop resumes after the text slot.
                    case NODE_REF_TEXT: {
                        int tagIndex = in.readUInt();
                        String tag = tagNames[tagIndex];
                        PElement state;
                        if (hasNamespace) {
                            state = new ElementName(this, tagIndex, prefixIndex, uriIndex);
                        } else {
                            state = new PElement(this, tagIndex);
                        }
                        state.readFields(in, keepNumbers);
                        // For example, element 266 records node 267 as its single child; the
                        // text's number is the element's plus one, matching the test serialize
                        // uses to pick this form.
                        state.setSingleIndex(nodeIndex + 1);
                        PElementNode node;
                        if (hasNamespace) {
                            node = new PElementNS(document, nodeIndex, state, tag, uri);
                        } else {
                            node = new PElementNode(document, nodeIndex, state, tag);
                        }
                        PCharacterData.StringValue textState = new PCharacterData.StringValue(this, in, nodeIndex, 0, state.number + 1);
                        nodes[index] = node;
                        index++;
                        nodes[index] = new PText(document, nodeIndex + 1, textState);
                        break;
                    }
                    // Element written with its whole subtree inline: tag, parent index, order and,
                    // with index support, the first number; number[0] then starts one above it so
                    // descendants are numbered in sequence.
                    case NODE_RANGE: {
                        int tagIndex = in.readUInt();
                        int parentIndex = in.readUInt();
                        int order = in.readUInt();
                        int firstNumber = 0;
                        if (keepNumbers) {
                            firstNumber = in.readUInt();
                            number[0] = firstNumber + 1;
                        }
                        String tag = tagNames[tagIndex];
                        PElement state;
                        if (hasNamespace) {
                            state = new ElementName(this, parentIndex, order, firstNumber, tagIndex, prefixIndex, uriIndex);
                            nodes[index] = new PElementNS(document, nodeIndex, state, tag, uri);
                        } else {
                            state = new PElement(this, parentIndex, order, firstNumber, tagIndex);
                            nodes[index] = new PElementNode(document, nodeIndex, state, tag);
                        }
                        // readTree returns the last slot it filled, so the loop's increment moves
                        // past the whole subtree.
                        index = state.readTree(this, document, in, index, number);
                        break;
                    }
                    // Attribute not marked specified: its value is written directly, and readState
                    // gets false, matching the serializer's choice of this code for unspecified
                    // attributes.
                    case NODE_TEXT: {
                        PAttr.AttributeData state;
                        if (hasNamespace) {
                            state = new AttributeNode.AttributeData(this, prefixIndex, uriIndex);
                        } else {
                            state = new PAttr.AttributeData(this);
                        }
                        state.readState(in, false);
                        int nameIndex = state.nameId;
                        if (hasNamespace) {
                            nodes[index] = new AttributeNode(document, nodeIndex, state, attrNames[nameIndex], uri);
                        } else {
                            nodes[index] = new PAttr(document, nodeIndex, state, attrNames[nameIndex]);
                        }
                        if (writeNumbers) state.number = in.readUInt();
                        break;
                    }
                    // Specified attribute whose value has no child nodes; readState gets true.
                    case NODE_TEXT_REF: {
                        PAttr.AttributeData state;
                        if (hasNamespace) {
                            state = new AttributeNode.AttributeData(this, prefixIndex, uriIndex);
                        } else {
                            state = new PAttr.AttributeData(this);
                        }
                        state.readState(in, true);
                        int nameIndex = state.nameId;
                        if (hasNamespace) {
                            nodes[index] = new AttributeNode(document, nodeIndex, state, attrNames[nameIndex], uri);
                        } else {
                            nodes[index] = new PAttr(document, nodeIndex, state, attrNames[nameIndex]);
                        }
                        if (writeNumbers) state.number = in.readUInt();
                        break;
                    }
                    default:
                        // Any other code means the bytes do not fit this format; the constructor
                        // fails before the page is registered in document.pages.
                        throw new IOException("Unknown node type ??");
                }
            }
            // The input is closed only after all 128 slots have been decoded.
            in.close();
        } else {
            // new page: mark as modified so it gets written
            modified = true;
        }
        // Registration happens for read and new pages alike; evict and flush undo it.
        document.pages[this.pageIndex] = this;
    }

    /**
     * When the flag is requested, FLAG_NAMESPACE is ORed into the type byte and the prefix and
     * namespace indices follow as two unsigned ints. The reader consumes exactly two ints after any
     * flagged header.
     */
    static void writeNodeHeader(boolean namespaced, Output out, short nodeType, TreeNode tree) throws IOException {
        if (namespaced) {
            out.writeByte(nodeType | FLAG_NAMESPACE);
            out.writeUInt(tree.getPrefixIndex());
            out.writeUInt(tree.getUriIndex());
        } else {
            out.writeByte(nodeType);
        }
    }

    /**
     * modified is cleared only after the document accepts the bytes; an exception from encoding or
     * writing leaves it set.
     */
    final void writePage(PDocument document) throws DataServerException, IOException {
        document.writePage(pageIndex, serialize());
        modified = false;
    }

    /**
     * Encodes the 128 primary slots in order, one record per slot except where a compact form
     * covers several; wrappers beyond slot 127 are not written, and an empty slot becomes a single
     * zero byte.
     */
    private Output serialize() throws IOException {
        Output out = new Output();
        boolean keepNumbers = document.indexSupport;
        boolean writeNumbers = (keepNumbers && document.formatVersion > 1);
        PNode[] nodes = this.nodes;
        int indexBase = (pageIndex << PAGE_SHIFT);
        for (int index = 0; index < PAGE_SIZE; index++) {
            PNode node = nodes[index];
            if (node == null) {
                out.writeByte(0);
            } else {
                boolean namespaced = node.isNamespaced();
                TreeNode tree = node.treeNode;
                switch (node.getNodeType()) {
                    case Node.ELEMENT_NODE: {
                        PElement elem = (PElement) tree;
                        int attributeCount = elem.attributeCount;
                        int count = elem.count;
                        // A leaf element with no attributes or children needs only its fields and
                        // is read back as NODE_REF.
                        if (attributeCount == 0 && count == 0) {
                            writeNodeHeader(namespaced, out, NODE_REF, tree);
                            elem.writeFields(out, keepNumbers);
                        } else
                        if (attributeCount == 0 && count < 0 && index < PAGE_MASK && -count == indexBase + index + 1
                                && nodes[index + 1].getNodeType() == Node.TEXT_NODE
                                && nodes[index + 1].treeNode.number == elem.number + 1) {
                            // Chosen when count is the negative index of the only child, that
                            // child is a text node one slot later on this page (index below 127)
                            // and numbered one above the element, e.g. element 266 in slot 10 with
                            // count -267; the text's raw bytes follow and its slot is skipped.
                            writeNodeHeader(namespaced, out, NODE_REF_TEXT, tree);
                            elem.writeFields(out, keepNumbers);
                            out.writeByteString(((PCharacterData.StringValue) nodes[index + 1].treeNode).rawData);
                            index++;
                        } else
                        if (((PElementNode) node).measureSubtree(this, keepNumbers) >= 0) {
                            writeNodeHeader(namespaced, out, NODE_RANGE, tree);
                            out.writeUInt(elem.nameId);
                            // The reader takes this value as the parent index.
                            out.writeUInt(elem.index);
                            out.writeUInt(elem.order);
                            if (keepNumbers) out.writeUInt(elem.number);
                            index = elem.writeTree(this, out, index);
                        } else {
                            // default to old
                            writeNodeHeader(namespaced, out, Node.ELEMENT_NODE, tree);
                            elem.writeTo(out, keepNumbers);
                        }
                        break;
                    }
                    case Node.ATTRIBUTE_NODE: {
                        PAttr.AttributeData attr = (PAttr.AttributeData) tree;
                        // Unspecified attributes use NODE_TEXT; specified ones use NODE_TEXT_REF
                        // when they have no child nodes and the full attribute record otherwise.
                        if (attr.specified) {
                            if (attr.childCount() == 0) {
                                writeNodeHeader(namespaced, out, NODE_TEXT_REF, tree);
                                attr.writeValue(out);
                            } else {
                                writeNodeHeader(namespaced, out, Node.ATTRIBUTE_NODE, tree);
                                attr.writeTo(out, keepNumbers);
                            }
                        } else {
                            writeNodeHeader(namespaced, out, NODE_TEXT, tree);
                            attr.writeValue(out);
                        }
                        if (writeNumbers) out.writeUInt(attr.number);
                        break;
                    }
                    case Node.DOCUMENT_NODE:
                    case Node.DOCUMENT_FRAGMENT_NODE:
                    case Node.DOCUMENT_TYPE_NODE:
                    case Node.ENTITY_NODE:
                    case Node.PROCESSING_INSTRUCTION_NODE:
                    case Node.COMMENT_NODE:
                    case Node.ENTITY_REFERENCE_NODE:
                    case Node.NOTATION_NODE:
                    case Node.TEXT_NODE:
                    case Node.CDATA_SECTION_NODE: {
                        // These types write the bare type byte, never with the namespace flag,
                        // followed by their own record.
                        out.writeByte(node.getNodeType());
                        node.treeNode.writeTo(out, keepNumbers);
                        break;
                    }
                    default:
                        throw new IOException("Unknown node type ??");
                }
            }
        }
        return out;
    }

    //----------------------------------------------------------------------
    //
    //----------------------------------------------------------------------

    static void release(DataPage page) {
        // Accepts null; evict leaves the page alone while it is referenced or still in the LRU
        // list.
        if (page != null) {
            page.evict();
        }
    }

    // removes unused pages from the table
    private final void evict() {
        // Runs under the document's lock; a page still referenced or in the LRU list is skipped,
        // and an already evicted page (nodes null) returns at once unless the document still maps
        // it.
        synchronized (document.lock) {
            if (inLru || refCount > 0) return;
            if (nodes == null) {
                if (document.pages[pageIndex] == this) {
                    throw new RuntimeException("pages[] still set");
                }
                return;
            }
            // unregister from parent-document
            document.pages[pageIndex] = null;
            // write if necessary (may throw exception)
            try {
                // A write failure closes the document instead of propagating, and the nodes are
                // detached regardless.
                if (modified && writable) {
                    writePage(document);
                    modified = false;
                }
            } catch (DataServerException e) {
                document.closeOnError("Page write failed", e);
            } catch (IOException e) {
                document.closeOnError("Page write failed", e);
            }
            // detach the nodes from their data
            PNode[] nodeTable = nodes;
            // Covers all nodeCount entries, so every PNode of this page, including extra wrappers
            // from addNode, loses its tree data.
            int count = nodeCount;
            while (count > 0) {
                count--;
                PNode node = nodeTable[count];
                if (node != null) node.treeNode = null;
            }
            nodes = null;
        }
    }

    /**
     * Like evict, but a modified, writable page is encoded before the document lock is taken, so
     * only the write happens under the lock; if that early encoding produced nothing, it is
     * encoded again under the lock. NodePageSerializer calls this on its own thread.
     */
    private final void flush() {
        Output out = null;
        if (modified && writable) {
            try {
                out = serialize();
            } catch (IOException e) {
                document.closeOnError("Page write failed", e);
            }
        }
        synchronized (document.lock) {
            if (inLru || refCount > 0) return;
            if (nodes == null) {
                if (document.pages[pageIndex] == this) {
                    throw new RuntimeException("pages[] still set");
                }
                return;
            }
            // unregister from parent-document
            document.pages[pageIndex] = null;
            // write if necessary (may throw exception)
            try {
                if (modified && writable) {
                    if (out == null) {
                        out = serialize();
                    }
                    document.writePage(pageIndex, out);
                    modified = false;
                }
            } catch (DataServerException e) {
                document.closeOnError("Page write failed", e);
            } catch (IOException e) {
                document.closeOnError("Page write failed", e);
            }
            // detach the nodes from their data
            PNode[] nodeTable = nodes;
            int count = nodeCount;
            while (count > 0) {
                count--;
                PNode node = nodeTable[count];
                if (node != null) node.treeNode = null;
            }
            nodes = null;
        }
    }

    /**
     * Drops one reference; only the call that takes the count from 1 to 0 resets stamp and puts
     * the page into the LRU list, returning any page pushed out of it, while other calls return
     * null.
     */
    final DataPage unref() {
        if (refCount-- == 1) {
            stamp = 0;
            return touchAndTrim();
        }
        return null;
    }

    /**
     * Under LOCK, moves the page to the tail of the shared list, adding it if absent, and returns
     * the oldest page, already unlinked and marked not in the list, once the list exceeds
     * maxCachedPages; otherwise null.
     */
    final DataPage touchAndTrim() {
        synchronized (LOCK) {
            if (inLru) {
                // touched page is already the newest
                if (this == tail) return null;
                // remove
                if (this == DataPage.head) {
                    // Removing the head: its newer neighbour becomes the head.
                    DataPage.head = prevInLru;
                    prevInLru.nextInLru = null;
                } else {
                    DataPage p = prevInLru;
                    DataPage n = nextInLru;
                    p.nextInLru = n;
                    n.prevInLru = p;
                }
                // append as new 'tail'
                prevInLru = null;
                nextInLru = tail;
                tail.prevInLru = this;
                tail = this;
                // no need to adjust length
                if (cachedCount <= maxCachedPages) return null;
            } else {
                // not in list
                inLru = true;
                // append as prev to 'tail'
                nextInLru = tail;
                if (tail == null) {
                    // empty list: set head and tail
                    DataPage.head = this;
                    tail = this;
                } else {
                    // append as prev to 'tail'
                    tail.prevInLru = this;
                    tail = this;
                }
                // adjust length
                if (cachedCount++ < maxCachedPages) return null;
            }
            // remove the oldest page ('head') and return it
            cachedCount--;
            // Since the limit is at least 5, the head is never the page just added.
            DataPage oldest = DataPage.head;
            oldest.inLru = false;
            DataPage.head = oldest.prevInLru;
            DataPage.head.nextInLru = null;
            oldest.prevInLru = null;
            return oldest;
        }
    }

    /**
     * Pins the page; evict and flush skip a page with a positive count.
     */
    final void addRef() {
        refCount++;
    }

    /**
     * Empties the shared list under LOCK, then evicts each former member after LOCK is released,
     * so document.lock is never taken while LOCK is held here; pages still referenced drop out of
     * the list but are not evicted.
     */
    static void clearCache() {
        DataPage[] pages;
        synchronized (LOCK) {
            // Sized from cachedCount, one entry per linked page.
            pages = new DataPage[cachedCount];
            int count = 0;
            // Walks from the head via prevInLru, oldest to newest.
            for (DataPage page = DataPage.head; page != null; page = page.prevInLru) {
                pages[count++] = page;
                page.inLru = false;
            }
            tail = null;
            DataPage.head = null;
            cachedCount = 0;
        }
        for (int i = 0; i < pages.length; i++) {
            DataPage page = pages[i];
            page.evict();
        }
    }

    static void setCacheSize(int numPages) {
        synchronized (LOCK) {
            // Values below 5 are raised, e.g. 2 becomes 5.
            maxCachedPages = numPages < 5 ? 5 : numPages;
        }
    }

    //----------------------------------------------------------------------
    //
    //----------------------------------------------------------------------

    PDocument document;
    /**
     * Primary slots 0 to 127 indexed by node slot, then extra wrappers up to nodeCount; null once
     * the page is evicted or flushed.
     */
    PNode[] nodes;
    int pageIndex;
    /**
     * Used entries in nodes, counting the 128 primary slots plus extra wrappers.
     */
    int nodeCount;
    /**
     * Reset to 0 when the last reference is dropped in unref.
     */
    int stamp;
    /**
     * Number of pins; evict and flush do nothing while it is positive.
     */
    int refCount;
    /**
     * Link to the next newer page in the LRU list; null at the tail.
     */
    DataPage prevInLru;
    /**
     * Link to the next older page in the LRU list; null at the head.
     */
    DataPage nextInLru;
    /**
     * Set by releaseDirty, setNode, removeNode and for new pages; cleared after a successful
     * write.
     */
    boolean modified;
    /**
     * When false, evict and flush discard the page without writing it, even if modified.
     */
    boolean writable = true;
    /**
     * Guarded by LOCK; while true, evict and flush leave the page alone.
     */
    boolean inLru;

    /**
     * Pages are reached by node index: for example, node 300 lies in page 2 (300 >> 7) at slot 44
     * (300 & 127). A node on this page only bumps the count here; other pages are retained through
     * the document. Each call must be paired with releaseDirty or releaseClean.
     */
    final DataPage acquire(int nodeIndex) {
        if ((nodeIndex >> PAGE_SHIFT) == pageIndex) {
            refCount++;
            return this;
        }
        return document.retainPage(nodeIndex);
    }

    /**
     * Same as acquire, keyed by the node's own index; a node on another page is retained through
     * retainPageFor.
     */
    final DataPage acquireFor(PNode node) {
        if ((node.index >> PAGE_SHIFT) == pageIndex) {
            refCount++;
            return this;
        }
        return document.retainPageFor(node);
    }

    /**
     * Counterpart for a page obtained from acquire: the local page loses its pin and is marked
     * modified, and any other page goes back through the document as dirty.
     */
    final void releaseDirty(DataPage page) {
        if (this == page) {
            refCount--;
            modified = true;
        } else {
            document.releaseDirtyPage(page);
        }
    }

    /**
     * Same pairing as releaseDirty, without marking anything modified.
     */
    final void releaseClean(DataPage page) {
        if (this == page) {
            refCount--;
        } else {
            document.releasePage(page);
        }
    }

    final PNode getNode(int nodeIndex) {
        // Only the low seven bits are used, so the page part of the index is not checked: 300 and
        // 44 both select slot 44.
        return nodes[nodeIndex & PAGE_MASK];
    }

    final TreeNode getNodeData(int nodeIndex) {
        // An empty slot makes this throw NullPointerException.
        return getNode(nodeIndex).treeNode;
    }

    /**
     * Clears the primary slot and every extra wrapper added by addNode for the same node index,
     * detaching each from its data, then marks the page modified.
     */
    final void removeNode(PNode node) {
        int index = node.index;
        int pos = index & PAGE_MASK;
        if (nodes[pos] != null) {
            nodes[pos].treeNode = null;
            nodes[pos] = null;
        }
        for (int i = PAGE_SIZE; i < nodeCount; i++) {
            if (nodes[i] != null && nodes[i].index == index) {
                nodes[i].treeNode = null;
                nodes[i] = null;
            }
        }
        modified = true;
    }

    final void setNode(PNode node, int pos) {
        nodes[pos] = node;
        // The node's tree data records this page as its owner.
        node.treeNode.owner = this;
        modified = true;
    }

    /**
     * Appends another wrapper for a node whose primary slot is on this page and gives it the
     * primary's tree data; a full table grows by eight entries, e.g. from 132 to 140 on the fifth
     * extra wrapper.
     */
    final TreeNode addNode(PNode node) {
        PNode[] nodes = this.nodes;
        if (nodeCount == nodes.length) {
            PNode[] newNodes = new PNode[nodeCount + 8];
            System.arraycopy(nodes, 0, newNodes, 0, nodeCount);
            nodes = newNodes;
            this.nodes = newNodes;
        }
        nodes[nodeCount++] = node;
        try {
            // If the primary slot is empty, the lookup throws and the exception is turned into a
            // PDOMException with INVALID_STATE_ERR.
            return node.treeNode = nodes[node.index & PAGE_MASK].treeNode;
        } catch (Exception e) {
            throw new PDOMException(DOMException.INVALID_STATE_ERR, "Accessed Node explicitly deleted by PDOM.deleteNode(Node) before.");
        }
    }

    //----------------------------------------------------------------------
    //	NODE TYPES
    //----------------------------------------------------------------------

    static final short NODE_REF = 13;
    /**
     * Codes 13 and up lie above the twelve DOM node types and below FLAG_NAMESPACE, so they fit
     * the five-bit type field.
     */
    static final short NODE_REF_TEXT = 14;
    static final short NODE_RANGE = 15;
    static final short NODE_RANGE_TEXT = 16;
    static final short NODE_TEXT = 17;
    static final short NODE_TEXT_REF = 18;
    /**
     * Bit value 32 is one above 31, the largest five-bit type code.
     */
    static final short FLAG_NAMESPACE = 32;

    //----------------------------------------------------------------------
    //	NODE PAGE SERIALIZER THREAD
    //----------------------------------------------------------------------

    static class NodePageSerializer extends Thread {
        /**
         * Pending pages in arrival order, guarded by this thread's monitor.
         */
        final ArrayList queue = new ArrayList();

        /**
         * Marked as a daemon before starting, so it does not keep the JVM running.
         */
        NodePageSerializer() {
            super("NodePage Serializer");
            setDaemon(true);
            start();
        }

        /**
         * Back-pressure: when more than 10 pages wait, the caller polls every 10 ms, releasing the
         * monitor while waiting, until at most 4 remain; interruptions are ignored.
         */
        synchronized void enqueue(DataPage page) {
            if (queue.size() > 10) {
                do {
                    try {
                        wait(10L);
                    } catch (Exception e) {
                   }
                } while (queue.size() > 4);
            }
            queue.add(page);
            notifyAll();
        }

        /**
         * Blocks until a page is queued and returns the oldest one.
         */
        synchronized DataPage dequeue() {
            while (queue.size() == 0) {
                try {
                    wait();
                } catch (Exception e) {
               }
            }
            return (DataPage) queue.remove(0);
        }

        /**
         * Flushes pages one at a time forever; any Throwable, including errors, is logged and the
         * loop continues.
         */
        public void run() {
            while (true) {
                DataPage page = dequeue();
                try {
                    page.flush();
                } catch (Throwable e) {
                    PDOM.log.error(this, "exception in node-page release", e);
                }
            }
        }
    }

    static final int[] EMPTY_INTS = new int[0];

    static int sampleCounter = 0;

}
