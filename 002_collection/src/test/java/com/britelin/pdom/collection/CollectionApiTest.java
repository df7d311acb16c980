/*
 * Exercises the collection's library API on a collection that is rebuilt in a temporary folder
 * before each test. Each build holds two documents, a titles index over book titles with the
 * suffix-index option and a single-valued int index over prices. The helpers titles and keys run
 * an index query and sort what it yields, so the assertions do not depend on the order of visits.
 * The tests cover exact, range, wildcard and similarity queries, document and index changes and
 * whether they survive a close and reopen, export to stream, DOM and SAX results, lookups from a
 * node back to its document, listeners and progress reports, and the lock that an open view holds.
 */
package com.britelin.pdom.collection;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import com.britelin.pdom.PDOM;

/** XPath-defined indices and the rest of the collection's library API. */
class CollectionApiTest {

    /**
     * JUnit supplies a fresh directory for each test, so every build starts from an empty folder.
     */
    @TempDir
    File tmp;

    /**
     * Kept apart from the collection so that tests can reopen the same folder and build
     * pdom-collection URIs from it.
     */
    File dir;
    PDOMCollection collection;

    /**
     * Matches b:book elements in urn:b and keys them by the text of their b:title child; the
     * wildcard patterns that start with '*' in the suffix test run against this index.
     */
    static final String TITLES = "<index xmlns:xs='http://www.w3.org/2001/XMLSchema' name='titles'"
        + " match='b:book' use='b:title' as='xs:string' optimizations='suffix-index' xmlns:b='urn:b'/>";
    /**
     * Keys are xs:int, so they order as numbers (9, 12, 30) rather than as text, where "30" would
     * come before "9".
     */
    static final String PRICES = "<index xmlns:xs='http://www.w3.org/2001/XMLSchema' name='prices'"
        + " match='b:book' use='@price' as='xs:int' single-valued='yes' xmlns:b='urn:b'/>";

    static InputSource xml(String text) {
        return new InputSource(new StringReader(text));
    }

    /**
     * The indices are added after the documents, so every query here depends on addIndex indexing
     * documents that already exist.
     */
    @BeforeEach
    void build() throws Exception {
        dir = new File(tmp, "coll");
        collection = new PDOMCollectionFactory().create(dir);
        // The titles are chosen so that the prefix "Blue" matches two books in different documents
        // and the suffix "Sky" matches two books in one document.
        collection.addDocument("blue", xml("<shelf xmlns='urn:b'><book price='12'><title>Blue Sky</title></book>"
            + "<book price='9'><title>Red Sky</title></book></shelf>"));
        collection.addDocument("red", xml("<shelf xmlns='urn:b'><book price='30'><title>Blueberry Hill</title></book></shelf>"));
        collection.addIndex(new StreamSource(new StringReader(TITLES)));
        collection.addIndex(new StreamSource(new StringReader(PRICES)));
    }

    /**
     * For both indices the visited node is a book, so its first child is the title element and its
     * text is the title; sorting makes the result independent of visit order.
     */
    List<String> titles(String index, int op, Object key1, Object key2) {
        List<String> found = new ArrayList<>();
        collection.acceptNodesFromIndex(index, op, key1, key2,
            (source, nid) -> found.add(source.getNode(nid).getFirstChild().getTextContent()));
        Collections.sort(found);
        return found;
    }

    /**
     * "like" takes a wildcard pattern, "similar" takes a string and a distance of 1, and any other
     * value lists every key because both bounds are null.
     */
    List<Object> keys(String how, String index, Object arg) {
        List<Object> keys = new ArrayList<>();
        if (how.equals("like")) collection.acceptKeysFromIndexLike(index, (String) arg, keys::add);
        else if (how.equals("similar")) collection.acceptKeysFromIndexSimilar(index, (String) arg, 1, keys::add);
        else collection.acceptKeysFromIndex(index, null, null, keys::add);
        // The raw List lets Collections.sort run on List<Object>; this works because all keys of
        // one index share one comparable type, Integer for prices and String for titles.
        Collections.sort((List) keys);
        return keys;
    }

    @Test
    void xpathIndexAnswersExactRangePatternAndSimilarQueries() throws Exception {
        assertEquals(List.of("Blue Sky"), titles("titles", Index.OP_EQ, "Blue Sky", null));
        assertEquals(List.of("Blue Sky", "Blueberry Hill"), titles("titles", Index.OP_STARTS_WITH, "Blue", null));
        assertEquals(List.of("Blue Sky", "Red Sky"), titles("titles", Index.OP_ENDS_WITH, "Sky", null));
        // OP_LT 12 leaves only price 9, the Red Sky book; the key is passed as an Integer rather
        // than a String.
        assertEquals(List.of("Red Sky"), titles("prices", Index.OP_LT, 12, null));
        // OP_BETWEEN 10 and 30 yields 12 and 30, so the upper bound counts as a match.
        assertEquals(List.of("Blue Sky", "Blueberry Hill"), titles("prices", Index.OP_BETWEEN, 10, 30));
        assertEquals(List.of(9, 12, 30), keys("all", "prices", null));
        assertEquals(List.of("Blue Sky", "Blueberry Hill"), keys("like", "titles", "Blue*"));
        assertEquals(List.of("Blueberry Hill"), keys("like", "titles", "*Hill"));
        // "Red Skx" is one character away from "Red Sky", while every other title is further away
        // than the distance of 1.
        assertEquals(List.of("Red Sky"), keys("similar", "titles", "Red Skx"));

        collection.addDocument("green", xml("<shelf xmlns='urn:b'><book price='5'><title>Green</title></book></shelf>"));
        // Removing "blue" drops both of its titles, so only Blueberry Hill and the new Green
        // remain as keys.
        collection.removeDocument("blue");
        assertEquals(List.of("Blueberry Hill", "Green"), keys("all", "titles", null));
        collection.close();
        // Reopening the same directory checks that the document changes and both indices were
        // written to disk.
        collection = new PDOMCollectionFactory().open(dir);
        // OP_LTEQ 5 includes the key that equals the bound.
        assertEquals(List.of("Green"), titles("prices", Index.OP_LTEQ, 5, null));
        assertEquals(List.of("Blueberry Hill"), keys("like", "titles", "*Hill"));
    }

    @Test
    void suffixIndexFindsSubstringsAndSharedKeys() throws Exception {
        assertEquals(List.of("Blue Sky", "Red Sky"), keys("like", "titles", "*Sky*"));
        assertEquals(List.of("Blue Sky", "Red Sky"), titles("titles", Index.OP_WILDCARDMATCH, "*Sky*", null));
        // "green" adds a second book titled "Blue Sky", so after "blue" is removed the key must
        // remain because another document still uses it.
        collection.addDocument("green", xml("<shelf xmlns='urn:b'><book price='5'><title>Blue Sky</title></book></shelf>"));
        collection.removeDocument("blue");
        assertEquals(List.of("Blue Sky"), keys("like", "titles", "*Sky"));
        assertEquals(List.of("Blue Sky"), titles("titles", Index.OP_ENDS_WITH, "Sky", null));
    }

    @Test
    void documentsAreExportedListedAndFoundFromTheirNodes() throws Exception {
        StringWriter text = new StringWriter();
        // The same document is exported three ways: as text to a stream, into a DOM tree, and as
        // SAX events.
        collection.copy("red", new StreamResult(text));
        assertTrue(text.toString().contains("<title>Blueberry Hill</title>"), text.toString());
        Document target = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        collection.copy("blue", new DOMResult(target));
        assertEquals(2, target.getElementsByTagNameNS("urn:b", "book").getLength());
        List<String> elements = new ArrayList<>();
        collection.copy("blue", new SAXResult(new DefaultHandler() {
            public void startElement(String uri, String local, String qName, Attributes atts) {
                elements.add(local);
            }
        }));
        // startElement reports local names in document order; the shelf of "blue" holds two books,
        // each with a title.
        assertEquals(List.of("shelf", "book", "title", "book", "title"), elements);

        List<String> names = new ArrayList<>();
        collection.acceptDocuments((source, name) -> names.add(name));
        collection.acceptDocuments("re", (source, name) -> names.add(name));
        // The one-string form with "re" yields only red, and the form with both strings set to
        // "blue" yields only blue; the expected list also fixes the order of the calls.
        collection.acceptDocuments("blue", "blue", (source, name) -> names.add(name));
        assertEquals(List.of("blue", "red", "red", "blue"), names);

        PDOM pdom = collection.getPDOM("red");
        Element shelf = pdom.getDocument().getDocumentElement();
        assertEquals("red", collection.getDocumentName(shelf));
        assertEquals(collection, PDOMCollection.getPDOMCollection(shelf));
        // The unsigned shift keeps the high 32 bits of the node id, and these must equal the
        // document id.
        assertEquals(PDOMCollection.getDocumentId(shelf), PDOMCollection.getNodeId(shelf) >>> 32);
        assertNull(collection.getPDOM("nothere"));

        // "#" plus a document name resolves to a DOMSource whose node is the whole Document; an
        // unknown name resolves to null.
        Source source = new PDOMCollectionURIResolver().resolveURI("pdom-collection:" + dir + "#red", null);
        assertEquals("shelf", ((Document) ((DOMSource) source).getNode()).getDocumentElement().getLocalName());
        // The int cast keeps the low 32 bits of the node id, which a second "#" in the URI uses to
        // pick out that node.
        int id = (int) PDOMCollection.getNodeId(shelf.getFirstChild());
        Node book = ((DOMSource) new PDOMCollectionURIResolver().resolveURI("pdom-collection:" + dir + "#red#" + id, null)).getNode();
        assertEquals("30", ((Element) book).getAttribute("price"));
        assertNull(new PDOMCollectionURIResolver().resolveURI("pdom-collection:" + dir + "#nothere", null));
    }

    @Test
    void nodesNameTheirDocumentAfterARenameOrRemoval() throws Exception {
        Node[] found = new Node[1];
        // The visitor stores the last node it visited in a one-element array, because a lambda can
        // only capture effectively final locals.
        Index.NodeVisitor keep = (source, nid) -> found[0] = source.getNode(nid);
        collection.acceptNodesFromIndex("titles", Index.OP_EQ, "Blueberry Hill", null, keep);
        assertEquals("red", collection.getDocumentName(found[0]));
        assertTrue(collection.renameDocument("red", "crimson"));
        // The query runs again after the rename, so the node it finds must report the new name.
        collection.acceptNodesFromIndex("titles", Index.OP_EQ, "Blueberry Hill", null, keep);
        assertEquals("crimson", collection.getDocumentName(found[0]));
        collection.removeDocument("crimson");
        // A document added after a removal must report its own name, not the name of the removed
        // document.
        collection.addDocument("green", xml("<shelf xmlns='urn:b'><book price='5'><title>Green</title></book></shelf>"));
        collection.acceptNodesFromIndex("titles", Index.OP_EQ, "Green", null, keep);
        assertEquals("green", collection.getDocumentName(found[0]));
    }

    @Test
    void renameDefragmentAndListen() throws Exception {
        assertTrue(collection.renameIndex("titles", "names"));
        // Renaming a name that no longer exists returns false and does not throw.
        assertFalse(collection.renameIndex("titles", "other"));
        List<String> events = new ArrayList<>();
        collection.addPDOMCollectionListener(new PDOMCollection.DefaultListener() {
            public void notifyStart(PDOMCollectionEvent e) { events.add("start " + e.getOperation()); }
            public void notifyDone(PDOMCollectionEvent e) { events.add("done " + e.getOperation()); }
        });
        collection.addDocument("green", xml("<shelf xmlns='urn:b'><book price='5'><title>Green</title></book></shelf>"));
        assertTrue(events.contains("start " + PDOMCollectionEvent.OP_DOCUMENT_CREATE), events.toString());
        assertTrue(events.contains("done " + PDOMCollectionEvent.OP_DOCUMENT_CREATE), events.toString());
        collection.defragment();
        collection.defragment(false);
        // The wait means close only runs after the defragmentation started by defragment(false)
        // has ended.
        collection.waitUntilDefragmentationFinished();
        collection.close();

        collection = new PDOMCollectionFactory().open(dir);
        // After reopening, the index answers under its new name and the old name is gone.
        assertEquals(List.of("Green"), titles("names", Index.OP_EQ, "Green", null));
        assertFalse(collection.getIndexNames().contains("titles"));
    }

    @Test
    void failedIndexBuildStopsTheProgressReports() throws Exception {
        // A synchronized list, because notifyProgress may be called from a progress thread rather
        // than from the test thread.
        List<String> progress = Collections.synchronizedList(new ArrayList<>());
        collection.setListenerProgressNotificationTime(10);
        collection.addPDOMCollectionListener(new PDOMCollection.DefaultListener() {
            public void notifyProgress(PDOMCollectionEvent e) { progress.add(e.getCurrentDocument()); }
        });
        // "$title" in the use expression makes the index build throw; the listener was registered
        // first, so reports could already have started.
        assertThrows(RuntimeException.class, () -> collection.addIndex(new StreamSource(new StringReader(
            TITLES.replace("'titles'", "'bad'").replace("b:title", "$title")))));
        // The first pause lets any report already in progress finish; the count then has to stay
        // unchanged over the second pause.
        Thread.sleep(100);
        int reported = progress.size();
        Thread.sleep(100);
        assertEquals(reported, progress.size());
    }

    @Test
    void aViewKeepsTheDocumentLockAfterAFailedSave() throws Exception {
        File bad = new File(tmp, "bad.xml");
        // An unclosed root element, so saving this file has to fail.
        Files.writeString(bad.toPath(), "<shelf>");
        DocumentCollection view = collection.impl.createSource();
        assertThrows(PDOMCollectionException.class, () -> view.saveDocument("bad", bad));
        view.close();
        // The first view is already closed; this second view stays open while the rename runs.
        DocumentCollection other = collection.impl.createSource();
        Thread rename = new Thread(() -> collection.renameDocument("red", "crimson"));
        rename.start();
        rename.join(300);
        // join(300) returns after 300 ms while the rename is still blocked by the open view.
        assertTrue(rename.isAlive(), "an open view holds off the rename");
        other.close();
        // Without a timeout, this join only returns once closing the view lets the rename finish.
        rename.join();
    }
}
