package com.britelin.pdom;

import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.Attributes2Impl;

/**
 * Parses XML into the document of a PDOM, e.g. one just made by
 * {@link PDOMFactory#create}. The caller commits the PDOM afterwards.
 * Instances are made by {@link PDOMParserFactory#newParser}.
 */
public class PDOMParser {

    /** Whitespace policy: keep all whitespace. */
    public final static String PRESERVE_ALL_WS = SAX2PDOM.PRESERVE_ALL_WS;

    /** Whitespace policy: drop ignorable whitespace and whitespace-only text. */
    public final static String SKIP_ALL_WS = SAX2PDOM.SKIP_ALL_WS;

    /** Whitespace policy: drop ignorable whitespace only. */
    public final static String SKIP_IGNOREABLE_WS = SAX2PDOM.SKIP_IGNOREABLE_WS;

    /**
     * These settings are copied into every handler made by createHandler.
     */
    final SAXParser saxParser;
    final String whitespacePolicy;
    final boolean createDTDNodes;
    final boolean createEntityReferenceNodes;

    PDOMParser(PDOMParserFactory factory, SAXParser saxParser, String whitespacePolicy,
               boolean createDTDNodes, boolean createEntityReferenceNodes) {
        this.saxParser = saxParser;
        this.whitespacePolicy = whitespacePolicy;
        this.createDTDNodes = createDTDNodes;
        this.createEntityReferenceNodes = createEntityReferenceNodes;
    }

    /** Parses the input into the (empty) document of the target PDOM. */
    public void parse(InputSource input, PDOM target) throws SAXException, IOException {
        parse(null, input, target);
    }

    /**
     * Parses a StreamSource or SAXSource (with its own XMLReader, if set) into the
     * (empty) document of the target PDOM; the nodes of a DOMSource are copied;
     * other sources are copied through an identity transformation.
     */
    public void parse(Source source, PDOM target) throws SAXException, IOException, TransformerException {
        // sourceToInputSource returns null for sources it cannot turn into a stream or reader,
        // such as a DOMSource. Those sources fall through to the branches below.
        InputSource input = SAXSource.sourceToInputSource(source);
        if (input != null) {
            // Only a SAXSource can bring its own XMLReader; a null reader means the configured
            // parser's reader is used.
            parse(source instanceof SAXSource ? ((SAXSource) source).getXMLReader() : null, input, target);
        }
        else if (source instanceof DOMSource) {
            // The JDK's identity transformation reports text that follows a CDATA section
            // as part of that section, so the DOM is walked here instead.
            SAX2PDOM handler = createHandler(target);
            // walk emits no document events itself, so they are sent here exactly once, also when
            // the source node is only an element.
            handler.startDocument();
            walk(((DOMSource) source).getNode(), handler);
            handler.endDocument();
        }
        else {
            SAX2PDOM handler = createHandler(target);
            SAXResult result = new SAXResult(handler);
            // Without the lexical handler, comments and CDATA boundaries would not reach the PDOM.
            result.setLexicalHandler(handler);
            TransformerFactory.newInstance().newTransformer().transform(source, result);
        }
    }

    final void parse(XMLReader reader, InputSource input, PDOM target) throws SAXException, IOException {
        if (reader == null) {
            // This is the reader of the configured SAXParser.
            reader = saxParser.getXMLReader();
        }
        SAX2PDOM handler = createHandler(target);
        // The handler is attached to the reader before parsing starts, so it receives every event
        // of the parse.
        handler.initialize(reader);
        reader.parse(input);
    }

    /** Reports a DOM subtree to the handler as SAX events; a DocumentType is left out. */
    static void walk(Node node, SAX2PDOM handler) throws SAXException {
        // The value is read once for all node types. It is null for elements, documents and entity
        // references, which do not use it.
        String value = node.getNodeValue();
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                NamedNodeMap map = node.getAttributes();
                // Attributes2Impl lets the specified flag of each attribute pass through, so
                // defaulted attributes stay marked as such.
                Attributes2Impl atts = new Attributes2Impl();
                for (int i = 0; i < map.getLength(); i++) {
                    Attr a = (Attr) map.item(i);
                    atts.addAttribute(uriOf(a), localNameOf(a), a.getName(), "CDATA", a.getValue());
                    // Index i matches the attribute just added, because addAttribute appends in
                    // loop order.
                    atts.setSpecified(i, a.getSpecified());
                }
                // Nodes without namespace or local name get "" rather than null, as SAX expects.
                handler.startElement(uriOf(node), localNameOf(node), node.getNodeName(), atts);
                walkChildren(node, handler);
                handler.endElement(uriOf(node), localNameOf(node), node.getNodeName());
                break;
            case Node.TEXT_NODE:
                handler.characters(value.toCharArray(), 0, value.length());
                break;
            case Node.CDATA_SECTION_NODE:
                handler.startCDATA();
                handler.characters(value.toCharArray(), 0, value.length());
                handler.endCDATA();
                break;
            case Node.COMMENT_NODE:
                handler.comment(value.toCharArray(), 0, value.length());
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                handler.processingInstruction(node.getNodeName(), value);
                break;
            case Node.ENTITY_REFERENCE_NODE:
                // Children of an entity reference are reported between startEntity and endEntity,
                // so the handler knows they came from the entity.
                handler.startEntity(node.getNodeName());
                walkChildren(node, handler);
                handler.endEntity(node.getNodeName());
                break;
            // Document and fragment nodes add only their children. Node types not listed here,
            // such as DocumentType, produce no event.
            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
                walkChildren(node, handler);
                break;
        }
    }

    static void walkChildren(Node node, SAX2PDOM handler) throws SAXException {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            walk(child, handler);
        }
    }

    static String uriOf(Node node) {
        String uri = node.getNamespaceURI();
        return uri == null ? "" : uri;
    }

    static String localNameOf(Node node) {
        String localName = node.getLocalName();
        return localName == null ? "" : localName;
    }

    final SAX2PDOM createHandler(PDOM target) {
        SAX2PDOM handler = new SAX2PDOM(target.getDocument());
        handler.setWhitespacePolicy(whitespacePolicy);
        handler.setCreateDTDNode(createDTDNodes);
        handler.setCreateEntityReferenceNodes(createEntityReferenceNodes);
        // Namespace handling follows the SAX parser's namespace awareness.
        handler.setNamespaceSupport(saxParser.isNamespaceAware());
        return handler;
    }
}
