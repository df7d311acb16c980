/*
 * Represents a document's DOCTYPE in the paged DOM: a DocumentType node whose DocTypeData record
 * holds the root name, the public and system identifiers, and per-element declarations of
 * attributes, defaults and ID attributes, keyed by integer tag and attribute keys. Declarations go
 * in through registerIdAttribute and addAttribute, which resolve names to keys through the owning
 * document. They come out through applyDefaults, getDefault and getIdAttribute. Entities and
 * notations are added through the owning document and found again by the read-only DocTypeNodeMap,
 * which walks the document's nodes from this one on every call.
 */
package com.britelin.pdom;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PDocTypeNode extends PNodeBase implements DocumentType {

    /**
     * DOC_FLAG_1 is the byte written before an optional string (public id, system id, attribute
     * default); on reading, any other byte means the string is absent and the field stays null.
     */
    static final int DOC_FLAG_1 = 1;
    static final int DOC_FLAG_2 = 2;
    static final int DOC_FLAG_4 = 4;
    static final int DOC_FLAG_8 = 8;

    /**
     * Wraps an existing record, such as one read back by DocTypeData's stream constructor.
     */
    PDocTypeNode(final PDocument ownerDocument, final int id, final DocTypeData data) {
        super(ownerDocument, id, data);
    }

    /**
     * Builds a fresh record with no element declarations; null identifiers are allowed and are
     * written as absent.
     */
    PDocTypeNode(final PDocument ownerDocument, final int id, final String rootName, final String publicId, final String systemId) {
        super(ownerDocument, id, new DocTypeData(rootName, publicId, systemId));
    }

    /**
     * Builds a node not yet bound to a document: owner null and id -1. Methods that dereference
     * ownerDoc, such as registerIdAttribute or addEntity, fail on such a node.
     */
    PDocTypeNode(final String name, final String publicId, final String systemId) {
        this(null, -1, name, publicId, systemId);
    }

    /**
     * Delegates to the declaration for nameKey; an element whose tag was never declared gets
     * nothing added.
     */
    void applyDefaults(final PElementNode element, final int nameKey) {
        ((DocTypeData)getData()).applyDefaults(element, nameKey);
    }

    String getDefault(final int tagKey, final int attrKey) {
        return ((DocTypeData)getData()).getDefault(tagKey, attrKey); 
    }

    /**
     * Names are resolved to keys through ownerDoc, so the node must be bound to a document; the
     * record is written through treeNode directly rather than through getData.
     */
    void registerIdAttribute(final String tagName, final String attrName) {
        final PDocument doc = ownerDoc;
        final int tagKey = doc.lookupTagName(tagName, true);
        final int attrKey = doc.lookupAttrName(attrName, true);
        ((DocTypeData)treeNode).setIdAttribute(tagKey, attrKey);
    }

    /**
     * Returns the attribute key registered for tagKey, or -1 when the tag has no declaration or no
     * ID attribute.
     */
    int getIdAttribute(final int tagKey) {
        final PDocument doc = ownerDoc;
        // Locking the document and retaining the page keeps the node data resident while the ID
        // attribute is read; the page is released even if the lookup throws.
        synchronized (doc) {
            final DataPage page = doc.retainPageFor(this);
            try {
                return ((DocTypeData)treeNode).getIdAttribute(tagKey);
            } finally {
                doc.releasePage(page);
            } 
        }
    }

    /**
     * Creates the element entry when absent; a null dflt declares the attribute without a default,
     * which applyDefaults then skips.
     */
    void addAttribute(final String tagName, final String attrName, final String dflt, final int type) {
        final PDocument doc = ownerDoc;
        final int tagKey = doc.lookupTagName(tagName, true);
        final int attrKey = doc.lookupAttrName(attrName, true);
        ((DocTypeData)treeNode).addAttribute(tagKey, attrKey, dflt, type);
    }

    /**
     * Only Entity and Notation nodes pass; every other node type, elements and text included,
     * yields false.
     */
    boolean isNodeTypeSupported(final Node aNode) {
        switch (aNode.getNodeType()) {
        case ENTITY_NODE:
        case NOTATION_NODE:
            return true;
        }
        return false;
    }
    // XNode methods
    @Override
    public short getNodeType() {
        return DOCUMENT_TYPE_NODE;
    }
    @Override
    public String getNodeName() {
        return ((DocTypeData) getData()).rootName;
    }
    // end XNode methods
    @Override
    public Node getFirstChild() {
        return null;
    }
    @Override
    public Node getLastChild() {
        return null;
    }
    @Override
    public boolean hasChildNodes() {
        return false;
    }
    @Override
    public NodeList getChildNodes() {
        return PNode.EMPTY_NODES;
    }

    /**
     * An unbound node has no document to look its record up through, so it answers from the
     * treeNode it was built with; a bound node goes through findRecord.
     */
    TreeNode getData() {
        if (ownerDoc == null) {
            return treeNode;
        }
        return findRecord();
    }

    // DocumentType methods
    @Override
    public NamedNodeMap getEntities() {
        // Each call builds a new view that caches nothing, so every query reflects the document's
        // nodes at that moment.
        return new DocTypeNodeMap(this, ENTITY_NODE);
    }

    @Override
    public NamedNodeMap getNotations() {
        return new DocTypeNodeMap(this, NOTATION_NODE);
    }

    @Override
    public String getInternalSubset() {
        return null;
    }

    @Override
    public String getName() {
        return ((DocTypeData) getData()).rootName;
    }

    @Override
    public String getPublicId() {
        return ((DocTypeData) getData()).publicId;
    }

    @Override
    public String getSystemId() {
        return ((DocTypeData) getData()).systemId;
    }

    final void addEntity(final String entityName, final String pubId, final String sysId, final String notation) {
        // Requires a bound node, since the work is done by the owning document; addNotation below
        // follows the same rule.
        ownerDoc.appendEntity(this, entityName, pubId, sysId, notation);
    }

    final void addNotation(final String notationName, final String pubId, final String sysId) {
        ownerDoc.appendNotation(this, notationName, pubId, sysId);
    }

    /**
     * Read-only NamedNodeMap over nodes of one type, found by walking the document from the owning
     * doctype; every query rescans under the document's lock after checking the document is still
     * open, so its cost grows with the number of nodes walked.
     */
    static class DocTypeNodeMap implements NamedNodeMap {

        PDocTypeNode owner;
        short nodeType;

        DocTypeNodeMap(final PDocTypeNode owner, final short nodeType) {
            this.owner = owner;
            this.nodeType = nodeType;
        }

        // NamedNodeMap Methods
        @Override
        public Node getNamedItem(final String name) {
            final PDocument doc = owner.ownerDoc;
            synchronized (doc) {
                doc.checkNotClosed();
                // The first node in walk order with a matching type and name wins; a later node
                // with the same name is never returned.
                for (PNode node = doc.nextNode(owner, true); node != null; node = doc.nextNode(node, true)) {
                    if (node.getNodeType() == nodeType && node.getNodeName().equals(name)) {
                        return node;
                    }
                }
            }
            return null;
        }

        @Override
        public Node getNamedItemNS(final String uri, final String localName) {
            // The namespace URI is ignored; only localName is matched against node names.
            return getNamedItem(localName);
        }
        @Override
        public Node setNamedItem(final Node node) throws DOMException {
            // All four mutators refuse with NO_MODIFICATION_ALLOWED_ERR; entities and notations
            // are added through addEntity and addNotation instead.
            throw new PDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR);
        }
        @Override
        public Node setNamedItemNS(final Node node) throws DOMException {
            throw new PDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR);
        }
        @Override
        public Node removeNamedItem(final String name) throws DOMException {
            throw new PDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR);
        }
        @Override
        public Node removeNamedItemNS(final String namespaceUri, final String localName) throws DOMException {
            throw new PDOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR);
        }
        @Override
        public Node item(final int index) {
            final PDocument doc = owner.ownerDoc;
            synchronized (doc) {
                doc.checkNotClosed();
                // Positions count only nodes of the map's type. Example for ENTITY_NODE with walk
                // order entity A, notation N, entity B: item(1) passes A (count becomes 1), skips
                // N, and returns B. A negative index, or one at or past the length, returns null.
                int count = 0;
                for (PNode node = doc.nextNode(owner, true); node != null; node = doc.nextNode(node, true)) {
                    if (node.getNodeType() == nodeType) {
                        if (count == index) {
                            return node;
                        }
                        count++;
                    }
                }
            }
            return null;
        }
        @Override
        public int getLength() {
            final PDocument doc = owner.ownerDoc;
            synchronized (doc) {
                doc.checkNotClosed();
                // Same walk and filter as item, so getLength and item agree while no nodes are
                // added between the calls.
                int count = 0;
                for (PNode node = doc.nextNode(owner, true); node != null; node = doc.nextNode(node, true)) {
                    if (node.getNodeType() == nodeType) {
                        count++;
                    }
                }
                return count;
            }
        }
    }

    /**
     * Stored doctype record: the identifiers plus one ElementDecl per declared tag, serialized
     * after the ChildContainer part.
     */
    static class DocTypeData extends ChildContainer {

        String rootName;
        String publicId;
        String systemId;

        /**
         * Reusable probe for findElement; its elementKey is overwritten on each lookup, so no key
         * object is allocated per lookup.
         */
        final ElementDecl searchKey = new ElementDecl(0);

        /**
         * Each declaration maps to itself, so a get with the probe returns the stored instance
         * along with its attributes and ID attribute.
         */
        HashMap<ElementDecl,ElementDecl> elements = new HashMap<ElementDecl,ElementDecl>();

        DocTypeData(final String root, final String pub, final String sys) {
            rootName = root;
            publicId = pub;
            systemId = sys;
        }

        DocTypeData(final DataPage page, final Input in, final boolean keepNumbers) throws IOException {
            // The container part comes first, as in writeTo, then the identifiers and the
            // declarations.
            super(page, in, keepNumbers);
            rootName = in.readString();
            if (in.read() == DOC_FLAG_1) {
                publicId = in.readString();
            }
            if (in.read() == DOC_FLAG_1) {
                systemId = in.readString();
            }

            final int numElements = in.readUInt();
            for (int i = 0; i < numElements; i++) {
                final int tagKey = in.readUInt();
                final ElementDecl edecl = new ElementDecl(tagKey);
                // Undo the plus-one shift applied by writeTo, so a stored 0 comes back as -1,
                // meaning no ID attribute was registered.
                edecl.idAttribute = in.readUInt() - 1;
                final int numAttributes = in.readUInt();
                for (int j = 0; j < numAttributes; j++) {
                    final int attrKey = in.readUInt();
                    final int type = in.read();
                    String defValue = null;
                    if (in.read() == DOC_FLAG_1) {
                        defValue = in.readString();
                    }
                    final AttrDecl adecl = new AttrDecl(attrKey, type, defValue);
                    edecl.attributes.add(adecl);
                }
                elements.put(edecl, edecl);
            }
        }

        @Override
        void writeTo(final Output os, final boolean keepNumbers) throws IOException {
            super.writeTo(os, keepNumbers);
            os.writeString(rootName);
            if (publicId != null) {
                os.write(DOC_FLAG_1);
                os.writeString(publicId);
            } else {
                os.writeByte(0);
            }
            if (systemId != null) {
                os.write(DOC_FLAG_1);
                os.writeString(systemId);
            } else {
                os.write(0);
            }

            // Layout per element: tag key, ID attribute plus one, attribute count, then for each
            // attribute its key, type byte, a presence byte and the default string when present.
            // The constructor reads fields in this same order.
            os.writeUInt(elements.size());
            // HashMap iteration order is unspecified, so declarations may be written in any order;
            // the reader rebuilds a map, so order does not affect the result.
            Iterator<ElementDecl> edecls = elements.keySet().iterator();
            while (edecls.hasNext()) {
                ElementDecl edecl = edecls.next();
                os.writeUInt(edecl.elementKey);
                // The ID attribute is stored plus one so that the default of -1 (none set) encodes
                // as 0 and fits an unsigned integer; the reader subtracts one again.
                os.writeUInt(edecl.idAttribute + 1);
                ArrayList<AttrDecl> attributes = edecl.attributes;
                int numAttributes = attributes.size();
                os.writeUInt(numAttributes);
                for (int i = 0; i < numAttributes; i++) {
                    AttrDecl adecl = attributes.get(i);
                    os.writeUInt(adecl.attrKey);
                    os.write(adecl.type);
                    // A null default is written as a 0 byte with no string and is read back as
                    // null.
                    os.write((adecl.dflt == null) ? 0 : DOC_FLAG_1);
                    if (adecl.dflt != null) {
                        os.writeString(adecl.dflt);
                    }
                }
            }
        }

        final ElementDecl findElement(final int tagKey) {
            // The probe lookup works because equals and hashCode look only at elementKey.
            searchKey.elementKey = tagKey;
            return elements.get(searchKey);
        }

        final void applyDefaults(final PElementNode elem, final int tagKey) {
            final ElementDecl decl = findElement(tagKey);
            if (decl != null) {
                decl.applyDefaults(elem);
            }
        }

        String getDefault(final int tagKey, final int key) {
            final ElementDecl decl = findElement(tagKey);
            // An undeclared element has no defaults, like a declared element without that
            // attribute (null from ElementDecl.getDefault).
            return (decl != null) ? decl.getDefault(key) : null;
        }

        void setIdAttribute(final int tagKey, final int nameKey) {
            ElementDecl edecl = findElement(tagKey);
            if (edecl == null) {
                edecl = new ElementDecl(tagKey);
                elements.put(edecl, edecl);
            }
            // Registering again for the same tag overwrites the earlier ID attribute rather than
            // adding a second declaration.
            edecl.idAttribute = nameKey;
        }

        int getIdAttribute(final int tagKey) {
            final ElementDecl decl = findElement(tagKey);
            return (decl == null) ? -1 : decl.idAttribute;
        }

        void addAttribute(final int tagKey, final int nameKey, final String dflt, final int type) {
            ElementDecl edecl = findElement(tagKey);
            if (edecl == null) {
                edecl = new ElementDecl(tagKey);
                elements.put(edecl, edecl);
            }
            // Duplicates are not checked here: adding key 7 with default "a" and then key 7 with
            // "b" keeps both entries, getDefault(7) returns "a", and applyDefaults adds an
            // attribute for each.
            edecl.attributes.add(new AttrDecl(nameKey, type, dflt));
        }
    }

    /**
     * Declaration for one tag key: its ID attribute key (-1 for none) and its declared attributes
     * in insertion order.
     */
    static class ElementDecl {
        int elementKey;
        int idAttribute;
        ArrayList<AttrDecl> attributes;

        ElementDecl(final int elem) {
            attributes = new ArrayList<AttrDecl>(3);
            idAttribute = -1;
            elementKey = elem;
        }

        /**
         * Equality considers only elementKey; idAttribute and attributes are ignored, which is what lets
         * the shared search key find a declaration. Comparing against a non-ElementDecl throws
         * ClassCastException.
         */
        @Override
        public boolean equals(final Object o) {
            return elementKey == ((ElementDecl)o).elementKey;
        }

        @Override
        public int hashCode() {
            return elementKey;
        }

        /**
         * Holds the element's page for the whole loop, so the element stays resident while
         * attribute nodes are created and appended; the page is released even if adding fails.
         */
        final void applyDefaults(final PElementNode elem) {
            final int len = attributes.size();
            // An element with no declared attributes never retains the page.
            if (len > 0) {
                final PDocument doc = elem.ownerDoc;
                final DataPage page = doc.retainPageFor(elem);
                try {
                    final PElement pelem = elem.attributeList();
                    for (int i = 0; i < len; i++) {
                        final AttrDecl adecl = attributes.get(i);
                        // A declaration without a default adds nothing; each one with a default
                        // becomes a new attribute node carrying the element's namespaced flag,
                        // appended to the attribute list at elem.index.
                        if (adecl.dflt != null) {
                            final PAttr attr = doc.addAttributeNode(
                                    0,
                                    0,
                                    adecl.attrKey, 
                                    adecl.dflt, 
                                    elem.isNamespaced(),
                                    false
                                    );
                            pelem.appendChild(elem.index, attr);
                        }
                    }
                } finally {
                    doc.releasePage(page);
                }
            }
        }

        String getDefault(final int attrKey) {
            final int count = attributes.size();
            if (count > 0) {
                // Linear scan in which the first declaration with attrKey wins; a declared
                // attribute without a default also yields null, so the result cannot tell it from
                // an undeclared one.
                for (int i = 0; i < count; i++) {
                    final AttrDecl adecl = attributes.get(i);
                    if (adecl.attrKey == attrKey) {
                        return adecl.dflt;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Declared attribute: its name key, a type code written with os.write and read back with
     * in.read, and its default, null when none.
     */
    static class AttrDecl {
        int attrKey;
        int type;
        String dflt;

        AttrDecl(final int nameKey, final int type, final String dflt) {
            this.attrKey = nameKey;
            this.type = type;
            this.dflt = dflt;
        }

        @Override
        public boolean equals(final Object o) {
            return attrKey == ((AttrDecl)o).attrKey;
        }

        @Override
        public int hashCode() {
            return attrKey;
        }

    }

}
