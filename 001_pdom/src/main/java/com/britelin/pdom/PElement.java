/*
 * Stores an element's attributes and children in a paged node store and converts them to and from
 * compact stream records. The pair table in entries is saved by writeTo and read back by the
 * stream constructor. writeTree and readTree handle a whole subtree in preorder slot order:
 * readTree rebuilds node objects into dataPage.nodes, and all recursive calls share one counter
 * for document-order numbers. The attribute edit methods keep pairs, parent links, numbers and the
 * signature mask in step while indexSupport is on and updates are not deferred. Pages are retained
 * or acquired before node data is touched and released in finally blocks.
 */
package com.britelin.pdom;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XNodeIterator;
import org.w3c.dom.Node;

import java.io.IOException;

/**
 * Element record that keeps its attributes in a flat pair table, entries[2*i] holding the
 * attribute name index and entries[2*i+1] the attribute node id, with attributeCount pairs in use.
 */
class PElement extends ChildContainer {
    /**
     * Index into the document's tag-name table; readTree resolves it through tagNames and
     * computeMask turns it into this element's own signature bits.
     */
    final int nameId;
    // pairs of (attribute name index, attribute node id)
    int[] entries;
    /**
     * Number of attribute pairs in use; entries may be longer than attributeCount * 2 after growth.
     */
    int attributeCount;

    /**
     * Starts with no attributes; entries points at the shared emptyIndices array until appendChild
     * finds the next pair offset equal to its length and allocates a new one.
     */
    PElement(DataPage page, int nameId) {
        super(page);
        this.nameId = nameId;
        this.entries = emptyIndices;
    }

    /**
     * Reads what writeTo writes: the superclass fields, then nameId and the pair count, then all
     * name indices followed by all node ids, so pairs travel as two columns rather than
     * interleaved.
     */
    PElement(DataPage page, Input input, boolean withNumber) throws IOException {
        super(page, input, withNumber);
        this.nameId = input.readUInt();
        this.attributeCount = input.readUInt();
        if (this.attributeCount > 0) {
            int length = this.attributeCount * 2;
            this.entries = new int[length];
            for (int i = 0; i < length; i += 2) {
                this.entries[i] = input.readUInt();
            }
            for (int i = 1; i < length; i += 2) {
                this.entries[i] = input.readUInt();
            }
        } else {
            // With zero pairs nothing more follows in the stream, and the shared empty array is
            // used.
            this.entries = emptyIndices;
        }
    }

    boolean isSimple() {
        return false;
    }

    /**
     * Used by readTree: index holds the parent's node id plus one, order is the position among the
     * parent's children, and number is the document-order number taken from the shared counter.
     */
    PElement(DataPage dataPage, int index, int order, int number, int nameId) {
        super(dataPage);
        this.index = index;
        this.order = order;
        this.number = number;
        this.nameId = nameId;
        this.entries = emptyIndices;
    }

    /**
     * Same as the previous constructor except that number is not set.
     */
    PElement(DataPage page, int index, int order, int nameId) {
        super(page);
        this.index = index;
        this.order = order;
        this.nameId = nameId;
        this.entries = emptyIndices;
    }

    @Override
    void writeTo(Output output, boolean withNumber) throws IOException {
        super.writeTo(output, withNumber);
        output.writeUInt(this.nameId);
        output.writeUInt(this.attributeCount);
        if (this.attributeCount > 0) {
            int length = this.attributeCount * 2;
            for (int i = 0; i < length; i += 2) {
                output.writeUInt(this.entries[i]);
            }
            for (int i = 1; i < length; i += 2) {
                output.writeUInt(this.entries[i]);
            }
        }
    }

    PElement(int nameId) {
        this.nameId = nameId;
        this.entries = emptyIndices;
    }

    /**
     * nameId is final and set only by constructors, so only index, order and the optional number
     * are read here.
     */
    void readFields(Input input, boolean withNumber) throws IOException {
        this.index = input.readUInt();
        this.order = input.readUInt();
        if (withNumber) {
            this.number = input.readUInt();
        }
    }

    void writeFields(Output output, boolean withNumber) throws IOException {
        output.writeUInt(this.nameId);
        output.writeUInt(this.index);
        output.writeUInt(this.order);
        if (withNumber) {
            output.writeUInt(this.number);
        }
    }

    /**
     * position is this element's own slot; each attribute and child advances it by one, and a
     * nested element's call returns the slot of its last descendant, so the subtree must occupy
     * consecutive slots in dataPage.nodes. Returns the last slot written, and readTree consumes
     * exactly this layout.
     */
    final int writeTree(DataPage dataPage, Output output, int position) throws IOException {
        // One namespaced attribute switches the whole list to the wider format, because readTree
        // picks one decoding per element from the header's low bit.
        boolean hasNamespaced = false;
        for (int i = 0; i < this.attributeCount; ++i) {
            if (!dataPage.getNode(this.getChildNodeId(i)).isNamespaced()) continue;
            hasNamespaced = true;
            break;
        }
        if (hasNamespaced) {
            // Header example: 3 attributes including a namespaced one give 3<<1|1 = 7; 3 plain
            // ones give 6; zero attributes give 0, which readTree treats as no attribute list.
            output.writeUInt(this.attributeCount << 1 | 1);
            for (int i = 0; i < this.attributeCount; ++i) {
                ++position;
                PNode pNode = dataPage.getNode(this.getChildNodeId(i));
                int nameIndex = this.getChildNameIndex(i);
                if (pNode.isNamespaced()) {
                    // Wide flags: name index shifted by two, bit 1 marks a namespaced entry
                    // followed by prefix and URI indices, bit 0 the specified state; name index 5,
                    // namespaced and specified, gives 20+2+1 = 23.
                    output.writeUInt((nameIndex << 2) + 2 + (((PAttr.AttributeData)pNode.treeNode).specified ? 1 : 0));
                    output.writeUInt(((PAttr.AttributeData)pNode.treeNode).getPrefixIndex());
                    output.writeUInt(((PAttr.AttributeData)pNode.treeNode).getUriIndex());
                } else {
                    // Plain attributes in a wide list keep bit 1 clear, so readTree skips the
                    // prefix and URI reads for them.
                    output.writeUInt((nameIndex << 2) + (((PAttr.AttributeData)pNode.treeNode).specified ? 1 : 0));
                }
                output.writeString(((PAttr.AttributeData)pNode.treeNode).value);
            }
        } else {
            output.writeUInt(this.attributeCount << 1);
            for (int i = 0; i < this.attributeCount; ++i) {
                ++position;
                PAttr.AttributeData attributeData = (PAttr.AttributeData)dataPage.getNodeData(this.getChildNodeId(i));
                // In the all-plain format the name index is shifted by only one; index 5 with
                // specified set gives 11.
                output.writeUInt((this.getChildNameIndex(i) << 1) + (attributeData.specified ? 1 : 0));
                output.writeString(attributeData.value);
            }
        }
        // The child count is written before the children, so readTree can size indices and knows
        // when a single child is stored inline.
        int childCount = this.childCount();
        output.writeUInt(childCount);
        PNode[] nodes = dataPage.nodes;
        for (int i = 0; i < childCount; ++i) {
            ++position;
            // Children are taken by slot, not through the child index list, which again depends on
            // the preorder slot layout.
            PNode child = nodes[position];
            TreeNode treeNode = child.treeNode;
            short nodeType = child.getNodeType();
            if (nodeType == Node.ELEMENT_NODE) {
                PElement element = (PElement)treeNode;
                // The compact form applies only to an element with no attributes and a single
                // child whose next slot holds a text node; that text slot is consumed here so the
                // loop does not emit it again.
                if (element.attributeCount == 0 && element.isSingle() && nodes[position + 1].getNodeType() == Node.TEXT_NODE) {
                    // compact record: attribute-less element together with its following text node
                    DataPage.writeNodeHeader(child.isNamespaced(), output, DataPage.NODE_REF_TEXT, treeNode);
                    output.writeUInt(element.nameId);
                    output.writeByteString(((PCharacterData.StringValue)nodes[position + 1].treeNode).rawData);
                    ++position;
                    continue;
                }
                DataPage.writeNodeHeader(child.isNamespaced(), output, DataPage.NODE_RANGE, treeNode);
                output.writeUInt(element.nameId);
                // The recursion returns the last slot of the nested subtree, so the loop resumes
                // right after it.
                position = element.writeTree(dataPage, output, position);
                continue;
            }
            // Non-element children are written as their node type byte followed by raw data, with
            // no namespace flag or indices.
            output.writeByte(nodeType);
            ((PCharacterData.StringValue)treeNode).writeRawData(output);
        }
        return position;
    }

    /**
     * Rebuilds attributes and children from the writeTree layout, filling consecutive slots after
     * position and returning the last slot filled. counter[0] is the next document-order number
     * and is shared by every recursive call, so numbers follow preorder across the whole subtree.
     */
    final int readTree(DataPage dataPage, PDocument pDocument, Input input, int position, int[] counter) throws IOException {
        boolean indexSupport = pDocument.indexSupport;
        String[] tagNames = pDocument.tagNames;
        String[] attrNames = pDocument.attrNames;
        String[] namespaceUris = pDocument.namespaceUris;
        PNode[] nodes = dataPage.nodes;
        // Node ids are pageIndex * 128 + slot; for example, page 3, slot 5 gives id 389, so a
        // page holds at most 128 slots.
        int pageBase = dataPage.pageIndex << DataPage.PAGE_SHIFT;
        // This element's node id; every attribute and child record built below uses it as its
        // parent id.
        int ownId = pageBase + position;
        long signatures = 0L;
        int header = input.readUInt();
        if (header > 0) {
            // Low bit set selects the wide format, where bit 1 of each entry's flags marks a
            // namespaced entry and the name index sits above two flag bits.
            if ((header & 1) == 1) {
                int attrCount = header >>> 1;
                this.entries = new int[attrCount * 2];
                this.attributeCount = attrCount;
                for (int i = 0; i < attrCount; ++i) {
                    ++position;
                    int flags = input.readUInt();
                    PNode attrNode;
                    if ((flags & 2) == 2) {
                        int prefixIndex = input.readUInt();
                        int uriIndex = input.readUInt();
                        String value = input.readString();
                        this.entries[i << 1] = flags >>> 2;
                        int nameIndex = this.entries[i << 1];
                        // An attribute's node id is its slot on this page, kept as the second half
                        // of the pair.
                        this.entries[1 + (i << 1)] = pageBase + position;
                        attrNode = new AttributeNode(pDocument, this.entries[1 + (i << 1)], new AttributeNode.AttributeData(dataPage, nameIndex, value, (flags & 1) == 1, prefixIndex, uriIndex), attrNames[nameIndex], namespaceUris[uriIndex]);
                    } else {
                        String value = input.readString();
                        this.entries[i << 1] = flags >>> 2;
                        int nameIndex = this.entries[i << 1];
                        this.entries[1 + (i << 1)] = pageBase + position;
                        attrNode = new PAttr(pDocument, this.entries[1 + (i << 1)], new PAttr.AttributeData(dataPage, nameIndex, value, (flags & 1) == 1), attrNames[nameIndex]);
                    }
                    // Attributes take numbers before any child, so they come before the children
                    // in document order.
                    attrNode.treeNode.number = counter[0]++;
                    attrNode.treeNode.setParentId(ownId);
                    nodes[position] = attrNode;
                    // Each attribute adds its name's signature bits to the mask being built.
                    signatures |= pDocument.getAttrSignatureAt(flags >>> 2);
                }
            } else {
                int attrCount = header >>> 1;
                this.entries = new int[attrCount * 2];
                this.attributeCount = attrCount;
                for (int i = 0; i < attrCount; ++i) {
                    ++position;
                    int flags = input.readUInt();
                    String value = input.readString();
                    // In the all-plain format the name index sits above a single flag bit,
                    // matching writeTree.
                    this.entries[i << 1] = flags >>> 1;
                    int nameIndex = this.entries[i << 1];
                    this.entries[1 + (i << 1)] = pageBase + position;
                    PNode attrNode = new PAttr(pDocument, this.entries[1 + (i << 1)], new PAttr.AttributeData(dataPage, nameIndex, value, (flags & 1) == 1), attrNames[nameIndex]);
                    attrNode.treeNode.number = counter[0]++;
                    attrNode.treeNode.setParentId(ownId);
                    nodes[position] = attrNode;
                    signatures |= pDocument.getAttrSignatureAt(flags >>> 1);
                }
            }
        } else {
            this.entries = emptyIndices;
        }
        // count doubles as storage: with exactly one child it is overwritten with that child's id
        // negated, and indices is allocated only for other counts. A child id lies at least one
        // slot past the element, so the stored value is negative; child id 390 leaves count at
        // -390.
        int childCount = this.count = input.readUInt();
        if (childCount != 1) {
            this.indices = new int[childCount];
        }
        // Read only for namespaced kinds and consumed by the element constructors in the same
        // iteration.
        int prefixIndex = 0;
        int uriIndex = 0;
        for (int i = 0; i < childCount; ++i) {
            ++position;
            int nodeId = pageBase + position;
            if (childCount == 1) {
                this.count = -nodeId;
            } else {
                this.indices[i] = nodeId;
            }
            // The low five bits select the record type; namespaced records follow the byte with
            // prefix and URI indices.
            int kind = input.read();
            boolean namespaced = (kind & DataPage.FLAG_NAMESPACE) == DataPage.FLAG_NAMESPACE;
            String namespaceUri = null;
            if (namespaced) {
                prefixIndex = input.readUInt();
                uriIndex = input.readUInt();
                namespaceUri = namespaceUris[uriIndex];
            }
            switch (kind & 0x1F) {
                case Node.TEXT_NODE: {
                    nodes[position] = new PText(pDocument, nodeId, new PCharacterData.StringValue(dataPage, input, ownId, i, counter[0]++));
                    break;
                }
                case Node.CDATA_SECTION_NODE: {
                    nodes[position] = new PCDATASection(pDocument, nodeId, new PCharacterData.StringValue(dataPage, input, ownId, i, counter[0]++));
                    break;
                }
                case Node.COMMENT_NODE: {
                    nodes[position] = new PComment(pDocument, nodeId, new PCharacterData.StringValue(dataPage, input, ownId, i, counter[0]++));
                    break;
                }
                // Compact record: an element with one text child, placed in the very next slot
                // with id nodeId+1 and registered through setSingleIndex.
                case DataPage.NODE_REF_TEXT: {
                    int tagIndex = input.readUInt();
                    String tagName = tagNames[tagIndex];
                    PElement element;
                    if (namespaced) {
                        // The element's index is ownId+1, the parent id plus one, and its order is
                        // i, its position among this element's children.
                        element = new ElementName(dataPage, ownId + 1, i, counter[0]++, tagIndex, prefixIndex, uriIndex);
                    } else {
                        element = new PElement(dataPage, ownId + 1, i, counter[0]++, tagIndex);
                    }
                    PElementNode elementNode;
                    if (namespaced) {
                        elementNode = new PElementNS(pDocument, nodeId, element, tagName, namespaceUri);
                    } else {
                        elementNode = new PElementNode(pDocument, nodeId, element, tagName);
                    }
                    nodes[position++] = elementNode;
                    element.setSingleIndex(nodeId + 1);
                    // The text child takes a number only when index support is on; otherwise it
                    // gets zero and the counter is left unchanged.
                    nodes[position] = new PText(pDocument, nodeId + 1, new PCharacterData.StringValue(dataPage, input, nodeId, 0, indexSupport ? counter[0]++ : 0));
                    // A compact element has no attributes or nested elements, so only its tag
                    // signature is added.
                    signatures |= pDocument.getElementSignature(tagIndex);
                    break;
                }
                case DataPage.NODE_RANGE: {
                    int tagIndex = input.readUInt();
                    String tagName = tagNames[tagIndex];
                    PElement element;
                    if (namespaced) {
                        element = new ElementName(dataPage, ownId + 1, i, counter[0]++, tagIndex, prefixIndex, uriIndex);
                    } else {
                        element = new PElement(dataPage, ownId + 1, i, counter[0]++, tagIndex);
                    }
                    if (namespaced) {
                        nodes[position] = new PElementNS(pDocument, nodeId, element, tagName, namespaceUri);
                    } else {
                        nodes[position] = new PElementNode(pDocument, nodeId, element, tagName);
                    }
                    // The nested call fills the whole subtree's slots and returns the last one;
                    // its mask already holds its descendants' signatures.
                    position = element.readTree(dataPage, pDocument, input, position, counter);
                    signatures |= element.mask | pDocument.getElementSignature(tagIndex);
                    break;
                }
                default: {
                    // Any other kind value rejects the stream.
                    throw new IOException("Should not happen");
                }
            }
        }
        // The stored mask covers attributes and descendants but not this element's own tag, which
        // computeMask adds.
        this.mask = signatures;
        return position;
    }

    @Override
    long computeMask(PDocument pDocument) {
        return this.mask | pDocument.getElementSignature(this.nameId);
    }

    @Override
    int lastNumber(PDocument pDocument) {
        // Returns the last number in this subtree: the children's last when any exist, else the
        // last attribute's, else the element's own number.
        if (this.childCount() > 0) {
            return super.lastNumber(pDocument);
        }
        if (this.attributeCount == 0) {
            return this.number;
        }
        int nodeId = this.getChildNodeId(this.attributeCount - 1);
        // The attribute may sit on another page, so that page is retained for the read and
        // released in finally.
        DataPage dataPage = pDocument.retainPage(nodeId);
        try {
            return dataPage.getNodeData(nodeId).lastNumber(pDocument);
        }
        finally {
            pDocument.releasePage(dataPage);
        }
    }

    @Override
    int assignNumbers(PDocument pDocument, int nextNumber, int fromOrder) {
        // With fromOrder zero the attributes are renumbered first, right after this element and
        // before its children, the order readTree uses; a nonzero fromOrder leaves attributes
        // alone and renumbers children from that order on. An element numbered 10 gives its first
        // attribute 11.
        if (fromOrder == 0) {
            for (int i = 0; i < this.attributeCount; ++i) {
                DataPage dataPage = pDocument.retainPage(this.getChildNodeId(i));
                try {
                    ChildContainer childContainer = (ChildContainer)dataPage.getNodeData(this.getChildNodeId(i));
                    int oldNumber = childContainer.number;
                    childContainer.number = nextNumber++;
                    nextNumber = childContainer.assignNumbers(pDocument, nextNumber, 0);
                    // The page is flagged modified only when a number actually changed.
                    if (oldNumber != childContainer.number) {
                        dataPage.modified = true;
                    }
                }
                finally {
                    pDocument.releasePage(dataPage);
                }
            }
        }
        return super.assignNumbers(pDocument, nextNumber, fromOrder);
    }

    final PAttr findChild(String namespaceUri, String name, boolean namespaceAware) {
        return namespaceAware ? this.findChildNS(namespaceUri, name) : this.findChildByName(name);
    }

    /**
     * Returns the removed attribute, or null when none matches.
     */
    final PAttr removeChild(int ownerIndex, String namespaceUri, String name, boolean namespaceAware) {
        PAttr pAttr = namespaceAware ? this.findChildNS(namespaceUri, name) : this.findChildByName(name);
        if (pAttr != null) {
            this.removeChild(ownerIndex, this.indexOf(pAttr), pAttr);
        }
        return pAttr;
    }

    final PAttr removeChild(int ownerIndex, PAttr pAttr) {
        int position = this.indexOf(pAttr);
        // Returns null without changes when pAttr is not one of this element's attributes.
        if (position < 0) {
            return null;
        }
        this.removeChild(ownerIndex, position, pAttr);
        return pAttr;
    }

    /**
     * Detaches pAttr, closes the gap in entries, re-adds a declared doctype default, then, while
     * indexing is live, renumbers and recomputes the mask; the attribute's page is released dirty
     * in every case.
     */
    private void removeChild(int ownerIndex, int position, PAttr pAttr) {
        PDocument pDocument = pAttr.ownerDoc;
        DataPage dataPage = pDocument.retainPageFor(pAttr);
        try {
            pAttr.treeNode.clearParent();
            // Decrementing first makes remaining count only the pairs after the removed one; the
            // vacated last pair stays in the array but lies beyond attributeCount.
            --this.attributeCount;
            int remaining = this.attributeCount - position;
            if (remaining > 0) {
                // This shifts the later pairs down by one. For example, with attributeCount going from 3
                // to 2 and position 0, 4 ints are copied from slot 2 to slot 0.
                System.arraycopy(this.entries, position + 1 << 1, this.entries, position << 1, remaining << 1);
            }
            if (pDocument.doctype != null) {
                int attrNameIndex = pDocument.lookupAttrName(pAttr.getName(), false);
                // A negative name index skips the default lookup.
                if (attrNameIndex >= 0) {
                    String defaultValue = pDocument.doctype.getDefault(this.nameId, attrNameIndex);
                    if (defaultValue != null) {
                        // the doctype declares a default, so the attribute comes back with it
                        this.appendChild(ownerIndex, pDocument.addAttributeNode(pAttr.treeNode.getUriIndex(), pAttr.treeNode.getPrefixIndex(), pAttr.nameId, defaultValue, pAttr.isNamespaced(), false));
                    }
                }
            }
            if (pDocument.indexSupport && !pDocument.deferredUpdate) {
                // Renumbering covers this element's subtree, then climbs each ancestor and
                // renumbers its children from the one after the node just handled, so every later
                // node in document order gets consecutive numbers.
                int nextNumber = this.assignNumbers(pDocument, this.number + 1, 0);
                PNode parent = this.getParent(pDocument);
                int nextOrder = this.order + 1;
                while (parent != null) {
                    DataPage parentPage = pDocument.retainPageFor(parent);
                    try {
                        ChildContainer childContainer = (ChildContainer)parent.treeNode;
                        nextNumber = childContainer.assignNumbers(pDocument, nextNumber, nextOrder);
                        nextOrder = childContainer.order + 1;
                        parent = childContainer.getParent(pDocument);
                    }
                    finally {
                        pDocument.releasePage(parentPage);
                    }
                }
                long oldMask = this.mask;
                // Keeps the low 48 bits, clears the top 16, then ORs back the signatures of the
                // attributes still present.
                this.mask &= 0xFFFFFFFFFFFFL;
                for (int i = 0; i < this.attributeCount; ++i) {
                    this.mask |= pDocument.getAttrSignatureAt(this.getChildNameIndex(i));
                }
                // index holds the parent id plus one, so zero means no parent and index-1 is the
                // parent's node id; the parent refreshes only when this mask changed.
                if (this.mask != oldMask && this.index > 0) {
                    int parentId = this.index - 1;
                    DataPage parentPage = pDocument.retainPage(parentId);
                    try {
                        ((ChildContainer)parentPage.getNodeData(parentId)).refreshMask(pDocument);
                    }
                    finally {
                        pDocument.releasePage(parentPage);
                    }
                }
            }
        }
        finally {
            pDocument.releaseDirtyPage(dataPage);
        }
    }

    final PAttr setAttribute(int ownerIndex, String namespaceUri, String prefix, String localName, String value, boolean namespaceAware, boolean specified) {
        // Updates a matching attribute in place or appends a new one; returns the attribute that
        // existed before, or null when a new one was appended.
        PAttr pAttr = namespaceAware ? this.findChildNS(namespaceUri, localName) : this.findChildByName(localName);
        PDocument pDocument = this.owner.document;
        if (pAttr == null) {
            this.appendChild(ownerIndex, pDocument.addAttributeNode(namespaceUri, prefix, localName, value, namespaceAware, specified));
        } else {
            DataPage dataPage = pDocument.retainPageFor(pAttr);
            try {
                pAttr.assignValue(value, specified);
                if (pAttr.isNamespaced()) {
                    // The existing node is kept; for a namespaced one only the prefix index is
                    // looked up from the given prefix and stored.
                    int prefixIndex = pDocument.lookupPrefix(prefix, true);
                    ((AttributeNode.AttributeData)pAttr.treeNode).prefixIndex = prefixIndex;
                }
            }
            finally {
                pDocument.releaseDirtyPage(dataPage);
            }
        }
        return pAttr;
    }

    final PAttr addAttribute(int ownerIndex, String namespaceUri, String prefix, String localName, String value, boolean namespaceAware, boolean specified) {
        // No lookup happens first, so a same-named attribute already present stays alongside the
        // new one.
        PAttr pAttr = this.owner.document.addAttributeNode(namespaceUri, prefix, localName, value, namespaceAware, specified);
        this.appendChild(ownerIndex, pAttr);
        return pAttr;
    }

    final PAttr replaceChild(int ownerIndex, PAttr pAttr, boolean namespaceAware) {
        // Finds the attribute pAttr would replace, swaps pAttr into that pair slot and returns the
        // replaced one; when nothing matches, pAttr is appended and null returned.
        PAttr existing = null;
        PDocument pDocument = pAttr.ownerDoc;
        if (namespaceAware) {
            // In namespace-aware mode a plain attribute replaces only a plain one with the same
            // qualified name; existing is reset to null on each miss so it ends null when none
            // fits.
            if (!pAttr.isNamespaced()) {
                int i = 0;
                while (i < this.attributeCount && ((existing = this.getChildAt(pDocument, i)).isNamespaced()
                        || !existing.getName().equals(pAttr.getName()))) {
                    existing = null;
                    ++i;
                }
            } else {
                existing = this.findChildNS(pAttr.getNamespaceURI(), pAttr.getLocalName());
            }
        } else {
            existing = this.findChildByName(pAttr.getName());
        }
        if (existing == null) {
            this.appendChild(ownerIndex, pAttr);
        } else {
            // The replacement keeps the old pair's position, and this path leaves numbers and mask
            // unchanged.
            int position = this.indexOf(existing);
            // Each attribute's page is retained only for its parent-link change and released dirty
            // at once.
            DataPage dataPage = pDocument.retainPageFor(existing);
            existing.treeNode.clearParent();
            pDocument.releaseDirtyPage(dataPage);
            dataPage = pDocument.retainPageFor(pAttr);
            pAttr.treeNode.setParentId(ownerIndex);
            pDocument.releaseDirtyPage(dataPage);
            this.entries[position << 1] = pAttr.nameId;
            this.entries[1 + (position << 1)] = pAttr.index;
        }
        return existing;
    }

    final void appendChild(int ownerIndex, PAttr pAttr) {
        // Growth happens only when the next pair would start at the array's end; the new length is
        // max(4, offset*3/4*2), so 4 grows to 6 and 6 to 8, always even so pairs stay aligned.
        int offset = this.attributeCount++ << 1;
        if (offset == this.entries.length) {
            int[] grown = new int[Math.max(4, offset * 3 / 4 << 1)];
            System.arraycopy(this.entries, 0, grown, 0, offset);
            this.entries = grown;
        }
        this.entries[offset] = pAttr.nameId;
        this.entries[1 + offset] = pAttr.index;
        // The attribute's page is acquired before its parent link is set and released dirty
        // afterwards.
        DataPage dataPage = this.owner.acquireFor(pAttr);
        try {
            PDocument pDocument = this.owner.document;
            pAttr.treeNode.setParentId(ownerIndex);
            if (pDocument.indexSupport && !pDocument.deferredUpdate) {
                // Renumbers this element's attributes and children from number+1 and hands the
                // next free number to renumber; the parent is updated only if the new attribute
                // added signature bits.
                this.renumber(pDocument, this.assignNumbers(pDocument, this.number + 1, 0));
                long oldMask = this.mask;
                this.mask |= pDocument.getAttrSignatureAt(pAttr.nameId);
                if (oldMask != this.mask) {
                    this.updateParent(pDocument);
                }
            }
        }
        finally {
            this.owner.releaseDirty(dataPage);
        }
    }

    final PAttr getChild(int position) {
        // Out-of-range positions give null rather than an exception.
        if (position >= 0 && position < this.attributeCount) {
            return this.getChildAt(this.owner.document, position);
        }
        return null;
    }

    final PAttr findChildByName(String name) {
        PDocument pDocument = this.owner.document;
        // A name with a colon is compared with each attribute's full name; otherwise name indices
        // are compared first, and a namespaced attribute matches only when it has no prefix.
        if (name.indexOf(':') >= 0) {
            for (int i = 0; i < this.attributeCount; ++i) {
                PAttr pAttr = this.getChildAt(pDocument, i);
                if (!pAttr.getName().equals(name)) continue;
                return pAttr;
            }
        } else {
            int nameIndex = pDocument.lookupAttrName(name, false);
            for (int i = 0; i < this.attributeCount; ++i) {
                if (this.getChildNameIndex(i) != nameIndex) continue;
                PAttr pAttr = this.getChildAt(pDocument, i);
                if (!pAttr.isNamespaced()) {
                    return pAttr;
                }
                if (pAttr.getPrefix() != null) continue;
                return pAttr;
            }
        }
        return null;
    }

    final PNode findChildByNamespace(String namespaceUri, String localName) {
        if (this.attributeCount == 0) {
            return null;
        }
        PDocument pDocument = this.owner.document;
        String[] attrNames = pDocument.attrNames;
        for (int i = 0; i < this.attributeCount; ++i) {
            // names are interned, so identity comparison is sufficient
            if (attrNames[this.getChildNameIndex(i)] != localName) continue;
            PAttr pAttr = this.getChildAt(pDocument, i);
            // The local name matched; the URI test decides among attributes sharing it.
            if (!pAttr.xHasNamespaceURI(namespaceUri)) continue;
            return pAttr;
        }
        return null;
    }

    final XNodeIterator childIterator() {
        // Every iterator ends by returning null. The one-attribute iterator yields the attribute
        // captured at creation once; the general one reads attributeCount on each call, so it sees
        // pairs added or removed while iterating.
        if (this.attributeCount == 0) {
            return XNodeIterator.EMPTY;
        }
        PDocument pDocument = this.owner.document;
        if (this.attributeCount == 1) {
            PAttr pAttr = this.getChildAt(pDocument, 0);
            return new XNodeIterator(){
                XNode pending = pAttr;

                public XNode next() {
                    try {
                        return this.pending;
                    }
                    finally {
                        this.pending = null;
                    }
                }
            };
        }
        return new XNodeIterator(){
            int position = 0;

            public XNode next() {
                return this.position < PElement.this.attributeCount ? PElement.this.getChildAt(pDocument, this.position++) : null;
            }
        };
    }

    final PAttr findChildNS(String namespaceUri, String localName) {
        // Interning lets the loop compare URIs by identity; a null URI matches only namespaced
        // attributes whose URI is null.
        String internedUri = namespaceUri == null ? null : namespaceUri.intern();
        PDocument pDocument = this.owner.document;
        int nameIndex = pDocument.lookupAttrName(localName, false);
        for (int i = 0; i < this.attributeCount; ++i) {
            if (this.getChildNameIndex(i) != nameIndex) continue;
            PAttr pAttr = this.getChildAt(pDocument, i);
            if (!pAttr.isNamespaced() || pAttr.getNamespaceURI() != internedUri) continue;
            return pAttr;
        }
        return null;
    }

    final int indexOf(PAttr pAttr) {
        // Matches by node id rather than name, so it finds this exact attribute's position, or -1
        // when pAttr is not attached here.
        int nodeId = pAttr.index;
        for (int i = 0; i < this.attributeCount; ++i) {
            if (this.getChildNodeId(i) != nodeId) continue;
            return i;
        }
        return -1;
    }

    @Override
    long getOwnMask() {
        // Only attribute signatures; unlike computeMask it adds neither the tag nor any descendant
        // bits.
        long signatures = 0L;
        PDocument pDocument = this.owner.document;
        for (int i = 0; i < this.attributeCount; ++i) {
            signatures |= pDocument.getAttrSignatureAt(this.getChildNameIndex(i));
        }
        return signatures;
    }

    final int getChildNameIndex(int position) {
        // Pairs start at 2*position; position 3 reads entries[6] for the name index and entries[7]
        // for the node id.
        return this.entries[position << 1];
    }

    final int getChildNodeId(int position) {
        return this.entries[1 + (position << 1)];
    }

    final PAttr getChildAt(PDocument pDocument, int position) {
        // Unlike getChild, no range check is made; the node is fetched from the document by its
        // id.
        return (PAttr)pDocument.getNode(this.entries[1 + (position << 1)]);
    }
}
