/*
 * Round-trips a PDOM file built through the standard DOM API. build() creates a file of 400 items
 * under a namespaced root, followed by a CDATA section, a comment and a processing instruction,
 * then commits and releases it. Each test reopens that file through a fresh PDOMFactory, reads or
 * changes it, and commits and reopens again to check that structure, attributes and text persist.
 * The last test checks the DOM error codes for hierarchy violations and for writes to a file
 * opened read-only.
 */
package com.britelin.pdom;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import com.britelin.ds.fds.FileDataServerFactory;

class PDOMDocumentTest {

    @TempDir
    File dir;

    /**
     * Each call builds its own FileDataServerFactory, so the read-only flag applies only to files
     * opened through that factory; forbiddenChangesThrowTheirDomCodes relies on this to reopen the
     * same file read-only after releasing the writable handle.
     */
    static PDOMFactory factory(boolean readonly) {
        FileDataServerFactory fds = new FileDataServerFactory();
        fds.setOpenFileReadonly(readonly);
        return new PDOMFactory(fds);
    }

    /** Builds a namespaced tree of 400 items, more than one page holds, and commits it. */
    File build() throws Exception {
        File file = new File(dir, "doc.pdom");
        PDOM pdom = factory(false).create(file);
        Document doc = pdom.getDocument();
        Element root = doc.createElementNS("urn:a", "a:root");
        doc.appendChild(root);
        for (int i = 0; i < 400; i++) {
            // Items are made without a namespace under a namespaced root;
            // getElementsByTagName("item") must still find all 400.
            Element item = doc.createElement("item");
            item.setAttribute("n", String.valueOf(i));
            // Each item gets exactly two attributes, one plain and one namespaced, which is why
            // the reopen test expects an attribute count of 2.
            item.setAttributeNS("urn:b", "b:x", "v" + i);
            item.appendChild(doc.createTextNode("t" + i));
            root.appendChild(item);
        }
        // The content holds markup characters, so reading back "<c&d>" shows it is stored
        // verbatim.
        root.appendChild(doc.createCDATASection("<c&d>"));
        root.appendChild(doc.createComment("note"));
        root.appendChild(doc.createProcessingInstruction("pi", "data"));
        // Commit writes the changes, then release closes the file so the tests can reopen it from
        // disk.
        pdom.commit();
        pdom.release();
        return file;
    }

    @Test
    void treeBuiltThroughTheDomReadsBackAfterReopen() throws Exception {
        PDOM pdom = factory(false).open(build());
        Document doc = pdom.getDocument();
        Element root = doc.getDocumentElement();
        assertEquals("a:root", root.getNodeName());
        assertEquals("root", root.getLocalName());
        assertEquals("urn:a", root.getNamespaceURI());
        assertEquals(1, doc.getElementsByTagNameNS("urn:a", "root").getLength());

        NodeList items = doc.getElementsByTagName("item");
        assertEquals(400, items.getLength());
        // Items were appended in order, so list position 399 is the item with n = 399.
        Element last = (Element) items.item(399);
        assertEquals("399", last.getAttribute("n"));
        assertEquals("v399", last.getAttributeNS("urn:b", "x"));
        assertEquals("b:x", last.getAttributeNodeNS("urn:b", "x").getNodeName());
        assertEquals("t399", last.getTextContent());
        assertEquals("a:root", last.getParentNode().getNodeName());
        assertEquals("398", ((Element) last.getPreviousSibling()).getAttribute("n"));
        assertEquals(2, last.getAttributes().getLength());

        // After the 400 items, root's children follow the append order: CDATA, comment, then the
        // processing instruction, which is the last child.
        Node cdata = last.getNextSibling();
        assertEquals(Node.CDATA_SECTION_NODE, cdata.getNodeType());
        assertEquals("<c&d>", cdata.getNodeValue());
        assertEquals("note", cdata.getNextSibling().getNodeValue());
        Node pi = root.getLastChild();
        assertEquals(Node.PROCESSING_INSTRUCTION_NODE, pi.getNodeType());
        assertEquals("pi", pi.getNodeName());
        assertEquals("data", pi.getNodeValue());
        assertNull(pi.getNextSibling());
        pdom.release();
    }

    @Test
    void changesThroughTheDomLastAfterCommitAndReopen() throws Exception {
        File file = build();
        PDOM pdom = factory(false).open(file);
        Document doc = pdom.getDocument();
        Element root = doc.getDocumentElement();
        NodeList items = doc.getElementsByTagName("item");
        Element first = (Element) items.item(0);
        // References are taken before any change, because inserting and removing children shifts
        // positions in the list; these are the items with n = 2, 3 and 5.
        Node third = items.item(2), fourth = items.item(3), sixth = items.item(5);

        Element added = doc.createElement("added");
        // Inserting before the first item makes "added" root's first child, which the reopen
        // checks rely on.
        root.insertBefore(added, first);
        root.removeChild(third);
        Element replacement = doc.createElementNS("urn:a", "a:replacement");
        root.replaceChild(replacement, fourth);
        first.setAttribute("n", "first");
        first.setAttribute("extra", "e");
        // Setting "n", adding "extra" and then removing "n" should leave only "extra", as asserted
        // after reopen.
        first.removeAttribute("n");
        Text text = (Text) first.getFirstChild();
        text.appendData("-more");
        // "t0" plus "-more" gives "t0-more"; splitting at offset 2 leaves two text children, "t0"
        // and "-more".
        text.splitText(2);

        Document jdk = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element foreign = jdk.createElementNS("urn:c", "c:outer");
        foreign.setAttribute("k", "v");
        foreign.appendChild(jdk.createElement("inner")).appendChild(jdk.createTextNode("x"));
        // A deep import from a JDK document copies the namespaced element, its attribute and its
        // nested text into the PDOM.
        added.appendChild(doc.importNode(foreign, true));
        ((PDocument) doc).deleteNode(sixth);
        pdom.commit();
        pdom.release();

        pdom = factory(false).open(file);
        doc = pdom.getDocument();
        root = doc.getDocumentElement();
        added = (Element) root.getFirstChild();
        assertEquals("added", added.getNodeName());
        Element outer = (Element) added.getFirstChild();
        assertEquals("urn:c", outer.getNamespaceURI());
        assertEquals("v", outer.getAttribute("k"));
        assertEquals("x", outer.getFirstChild().getTextContent());

        first = (Element) added.getNextSibling();
        assertFalse(first.hasAttribute("n"));
        assertEquals("e", first.getAttribute("extra"));
        assertEquals("t0", first.getFirstChild().getNodeValue());
        assertEquals("-more", first.getLastChild().getNodeValue());
        Element second = (Element) first.getNextSibling();
        assertEquals("1", second.getAttribute("n"));
        assertEquals("a:replacement", second.getNextSibling().getNodeName());
        // Expected order: added, first, n = 1, replacement (in place of n = 3, since n = 2 was
        // removed), n = 4.
        Element fifth = (Element) second.getNextSibling().getNextSibling();
        assertEquals("4", fifth.getAttribute("n"));
        assertEquals("6", ((Element) fifth.getNextSibling()).getAttribute("n"));
        // 400 items minus one removed, one replaced and one deleted gives 397.
        assertEquals(397, doc.getElementsByTagName("item").getLength());
        assertTrue(Tools.verifyPDOM(pdom, false, System.out));
        pdom.release();
    }

    @Test
    void attributeChildrenNewPrefixesAndNormalizeLastAfterReopen() throws Exception {
        File file = build();
        PDOM pdom = factory(false).open(file);
        Document doc = pdom.getDocument();
        Element root = doc.getDocumentElement();
        // build() adds no whitespace text, so root's first child is the first item element.
        Element first = (Element) root.getFirstChild();
        Attr kid = doc.createAttribute("kid");
        kid.appendChild(doc.createTextNode("k"));
        // This attribute carries an explicit text child, whose value "k" must survive the reopen.
        first.setAttributeNode(kid);
        first.setAttributeNodeNS(doc.createAttribute("other"));
        // Forty distinct namespace prefixes are added to root; the last one, urn:p39, is read back
        // after reopening.
        for (int i = 0; i < 40; i++) {
            root.setAttributeNS("urn:p" + i, "p" + i + ":a", "x");
        }
        first.appendChild(doc.createTextNode("-a"));
        first.appendChild(doc.createTextNode("-b"));
        // "t0" plus the two appended text nodes merge into one node, so the count goes from 3 to 1
        // and the text reads "t0-a-b".
        root.normalize();
        assertEquals(1, first.getChildNodes().getLength());
        pdom.commit();
        pdom.release();

        pdom = factory(false).open(file);
        doc = pdom.getDocument();
        root = doc.getDocumentElement();
        first = (Element) root.getFirstChild();
        assertEquals("k", first.getAttribute("kid"));
        assertEquals("0", first.getAttribute("n"));
        assertEquals("t0-a-b", first.getTextContent());
        assertEquals("1", ((Element) first.getNextSibling()).getAttribute("n"));
        assertEquals("x", root.getAttributeNS("urn:p39", "a"));
        // After the reopen, a further new prefix can still be added and read back.
        root.setAttributeNS("urn:q", "q:a", "y");
        assertEquals("y", root.getAttributeNS("urn:q", "a"));
        pdom.release();
    }

    @Test
    void forbiddenChangesThrowTheirDomCodes() throws Exception {
        File file = build();
        PDOM pdom = factory(false).open(file);
        Document doc = pdom.getDocument();
        Element root = doc.getDocumentElement();
        // Appending the document itself, and below, appending root under its own child, are both
        // hierarchy violations.
        DOMException e = assertThrows(DOMException.class, () -> root.appendChild(doc));
        assertEquals(DOMException.HIERARCHY_REQUEST_ERR, e.code);
        e = assertThrows(DOMException.class, () -> root.getFirstChild().appendChild(root));
        assertEquals(DOMException.HIERARCHY_REQUEST_ERR, e.code);
        // The writable handle is released before the same file is reopened read-only.
        pdom.release();

        pdom = factory(true).open(file);
        Element item = (Element) pdom.getDocument().getElementsByTagName("item").item(0);
        e = assertThrows(DOMException.class, () -> item.setAttribute("n", "x"));
        assertEquals(DOMException.NO_MODIFICATION_ALLOWED_ERR, e.code);
        // The rejected write leaves the stored value unchanged.
        assertEquals("0", item.getAttribute("n"));
        pdom.release();
    }
}
