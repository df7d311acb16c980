/*
 * Parses one fixed XML text into new PDOM files and checks what is read back after reopening. The
 * text has an internal DTD, default and prefixed namespaces, mixed content, an entity reference,
 * CDATA, a processing instruction and a comment. The parse helper creates a file, parses into it,
 * commits, releases and reopens it, returning the reopened document. Most checks serialize the
 * document element with the JDK identity transformer and compare it with a namespace-aware JDK DOM
 * of the same text; others cover the whitespace policies and the optional DTD and entity-reference
 * nodes.
 */
package com.britelin.pdom;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class PDOMParserTest {

    /**
     * The ID declaration on book makes getElementById("b1") work, and the declared element-only
     * content of lib is what lets SKIP_IGNOREABLE_WS drop the whitespace between lib's children.
     * x:book holds only two spaces, which is what distinguishes the whitespace policies.
     */
    static final String XML = "<?xml version='1.0'?>\n"
        + "<!DOCTYPE lib [\n"
        + "  <!ELEMENT lib (book)*>\n"
        + "  <!ELEMENT book (#PCDATA|em)*>\n"
        + "  <!ELEMENT em (#PCDATA)>\n"
        + "  <!ATTLIST book id ID #IMPLIED>\n"
        + "  <!ENTITY pub 'Blue Press'>\n"
        + "  <!NOTATION gif SYSTEM 'image/gif'>\n"
        + "]>\n"
        + "<lib xmlns='urn:lib' xmlns:x='urn:x'>\n"
        + "  <book id='b1' x:rank='1'>Mixed <em>text</em> by &pub;<![CDATA[<raw>]]></book>\n"
        + "  <?note keep?>\n"
        + "  <x:book id='b2'>  </x:book>\n"
        + "  <!-- end -->\n"
        + "</lib>";

    @TempDir
    File dir;

    Document parse(PDOMParserFactory factory, Source source) throws Exception {
        // createTempFile gives every call its own file, since whitespacePolicies parses three
        // times in one test.
        File file = File.createTempFile("doc", ".pdom", dir);
        PDOM pdom = new PDOMFactory(null).create(file);
        // A null source selects the InputSource overload of parse.
        if (source == null) {
            factory.newParser().parse(new InputSource(new StringReader(XML)), pdom);
        } else {
            factory.newParser().parse(source, pdom);
        }
        pdom.commit();
        pdom.release();
        // The reopened PDOM is not released; only its document is returned.
        return new PDOMFactory(null).open(file).getDocument();
    }

    static String serialize(Node node) throws Exception {
        StringWriter out = new StringWriter();
        // Only the node passed in is serialized; the tests pass the document element, so the
        // DOCTYPE and the prolog are not part of the comparison.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }

    static Document jdkDocument() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(XML)));
    }

    @Test
    void parsedDocumentSerializesLikeTheJdkDom() throws Exception {
        Document doc = parse(new PDOMParserFactory(), null);
        assertEquals(serialize(jdkDocument().getDocumentElement()), serialize(doc.getDocumentElement()));
        Element book = (Element) doc.getElementsByTagNameNS("urn:lib", "book").item(0);
        // The attribute lives in a namespace other than its element's default namespace.
        assertEquals("1", book.getAttributeNS("urn:x", "rank"));
    }

    @Test
    void everyKindOfSourceParses() throws Exception {
        String expected = serialize(jdkDocument().getDocumentElement());
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        // The four sources exercise the branches of PDOMParser.parse(Source, PDOM): a stream and a
        // reader-less SAXSource become an InputSource parsed with the factory's reader, a
        // SAXSource with its own XMLReader uses that reader, and a DOMSource is walked node by
        // node.
        Source[] sources = {
            new StreamSource(new StringReader(XML)),
            new SAXSource(new InputSource(new StringReader(XML))),
            new SAXSource(spf.newSAXParser().getXMLReader(), new InputSource(new StringReader(XML))),
            new DOMSource(jdkDocument()),
        };
        for (Source source : sources) {
            // The source's class name is the failure message, so a mismatch names the branch that
            // failed.
            assertEquals(expected, serialize(parse(new PDOMParserFactory(), source).getDocumentElement()),
                source.getClass().getSimpleName());
        }
    }

    @Test
    void whitespacePolicies() throws Exception {
        PDOMParserFactory factory = new PDOMParserFactory();
        factory.setWhitespacePolicy(PDOMParser.PRESERVE_ALL_WS);
        Element lib = parse(factory, null).getDocumentElement();
        // With PRESERVE_ALL_WS, the newline and indent before the first book remain as a text
        // node.
        assertEquals(Node.TEXT_NODE, lib.getFirstChild().getNodeType());
        assertEquals("  ", lib.getElementsByTagNameNS("urn:x", "book").item(0).getTextContent());

        factory.setWhitespacePolicy(PDOMParser.SKIP_IGNOREABLE_WS);
        lib = parse(factory, null).getDocumentElement();
        // SKIP_IGNOREABLE_WS drops the whitespace between lib's children but keeps the two spaces
        // inside x:book.
        assertEquals("book", lib.getFirstChild().getLocalName());
        assertEquals("  ", lib.getElementsByTagNameNS("urn:x", "book").item(0).getTextContent());

        factory.setWhitespacePolicy(PDOMParser.SKIP_ALL_WS);
        lib = parse(factory, null).getDocumentElement();
        assertEquals("book", lib.getFirstChild().getLocalName());
        // SKIP_ALL_WS also drops whitespace-only text, leaving x:book with no children.
        assertFalse(lib.getElementsByTagNameNS("urn:x", "book").item(0).hasChildNodes());
    }

    @Test
    void dtdAndEntityReferenceNodesAreKeptOnlyWhenAsked() throws Exception {
        Document plain = parse(new PDOMParserFactory(), null);
        // By default no DOCTYPE node is kept and the entity reference is expanded, giving the flat
        // text "Mixed text by Blue Press<raw>".
        assertNull(plain.getDoctype());
        assertEquals("Mixed text by Blue Press<raw>", plain.getElementsByTagNameNS("*", "book").item(0).getTextContent());

        PDOMParserFactory factory = new PDOMParserFactory();
        factory.setCreateDTDNodes(true);
        factory.setCreateEntityReferenceNodes(true);
        Document doc = parse(factory, null);
        DocumentType doctype = doc.getDoctype();
        assertEquals("lib", doctype.getName());
        assertEquals(Node.ENTITY_NODE, doctype.getEntities().getNamedItem("pub").getNodeType());
        assertNotNull(doctype.getNotations().getNamedItem("gif"));
        assertEquals("book", doc.getElementById("b1").getLocalName());
        // With entity references kept, b1's children are "Mixed ", em, " by ", the pub reference
        // and the CDATA section, so position 3 is the reference.
        Node ref = doc.getElementById("b1").getChildNodes().item(3);
        assertEquals(Node.ENTITY_REFERENCE_NODE, ref.getNodeType());
        assertEquals("pub", ref.getNodeName());
    }
}
