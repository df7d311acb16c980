/*
 * Checks queries against data and full-text indices created with the argument forms the command
 * line passes. Two documents exist before the indices and a third is added after, so both building
 * over existing documents and updating on add are covered. books walks each hit up to its book and
 * returns the sorted ids, duplicates included; keys returns an index's keys in the index's own
 * order. The tests cover string, int and double single-value indices, a case-folding multi-value
 * index, namespaced documents, full-text words, and index upkeep when documents are replaced or
 * removed.
 */
package com.britelin.pdom.collection;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Queries on the data and full-text indices that the command line defines. */
class CollectionQueryTest {

    @TempDir
    File tmp;

    PDOMCollection collection;

    static InputSource xml(String text) {
        return new InputSource(new StringReader(text));
    }

    static String book(String id, int price, String title, String author, String text) {
        return "<book id='" + id + "' price='" + price + "'><title>" + title + "</title><author>" + author
            + "</author>" + text + "</book>";
    }

    /**
     * Kept as a constant because the replace test adds "two" again; its lower-case author shares a
     * key with "Ann Lee" in the case-folding index.
     */
    static final String TWO = "<books>" + book("b3", 30, "Green Hill", "ann lee", "Sky high") + "</books>";

    /**
     * The collection is closed after each test; the third document's title, "Blue Moon", gives a
     * second full-text match for "blue".
     */
    @BeforeEach
    void build() throws Exception {
        collection = new PDOMCollectionFactory().create(new File(tmp, "coll"));
        collection.addDocument("one", xml("<books>" + book("b1", 12, "Blue Sky", "Ann Lee", "A story of the sky")
            + book("b2", 9, "Red Sea", "Bob Ray", "Waves and sand") + "</books>"));
        collection.addDocument("two", xml(TWO));
        // the arguments that the command line passes
        collection.addSVDataIndex("byid", "String", (short) 128, "book", "*", "@id", "*");
        collection.addMVDataIndex("byauthor", "string", (short) 128, (short) 256, "book", "*", "author", "*");
        collection.addSVDataIndex("byprice", "int", (short) 128, "book", "*", "@price", "*");
        collection.addFulltextIndex("words", (short) 128, (short) 256, "", "", "default", "", "*");
        collection.addDocument("three", xml("<books>" + book("b4", 100, "Blue Moon", "Cy Fox", "Night sky") + "</books>"));
    }

    @AfterEach
    void close() {
        collection.close();
    }

    /** The ids of the books (or the parent book of the text nodes) that a query gives, sorted. */
    List<String> books(String index, int op, Object key1, Object key2) {
        List<String> ids = new ArrayList<>();
        // A hit that is already a book ends the walk at once; no de-duplication is done, so one
        // book with two matching text nodes is counted twice.
        collection.acceptNodesFromIndex(index, op, key1, key2, (source, nid) -> {
            Node node = source.getNode(nid);
            while (!"book".equals(node.getNodeName())) node = node.getParentNode();
            ids.add(((Element) node).getAttribute("id"));
        });
        Collections.sort(ids);
        return ids;
    }

    /**
     * The result is not sorted, so the assertions also check the order in which the index yields
     * keys.
     */
    List<Object> keys(String index, Object from, Object to) {
        List<Object> keys = new ArrayList<>();
        collection.acceptKeysFromIndex(index, from, to, keys::add);
        return keys;
    }

    @Test
    void singleValueIndexByString() {
        assertEquals(List.of("b2"), books("byid", Index.OP_EQ, "b2", null));
        // The byid index keeps case, so "B2" finds nothing.
        assertEquals(List.of(), books("byid", Index.OP_EQ, "B2", null));
        assertEquals(List.of("b1", "b2", "b3", "b4"), books("byid", Index.OP_STARTS_WITH, "b", null));
        assertEquals(List.of("b1", "b2", "b3", "b4"), keys("byid", null, null));
    }

    @Test
    void intIndexOrdersKeysAsNumbers() {
        // The keys come back as numbers in numeric order; in text order, 100 would come before 12.
        assertEquals(List.of(9, 12, 30, 100), keys("byprice", null, null));
        // The bound "12" is given as a String and compared as the number 12.
        assertEquals(List.of("b2"), books("byprice", Index.OP_LT, "12", null));
        assertEquals(List.of("b1", "b2"), books("byprice", Index.OP_LTEQ, "12", null));
        assertEquals(List.of("b3", "b4"), books("byprice", Index.OP_GT, "12", null));
        assertEquals(List.of("b1", "b3", "b4"), books("byprice", Index.OP_GTEQ, "12", null));
        // OP_BETWEEN 9 and 30 includes both ends, so b2 and b3 match.
        assertEquals(List.of("b1", "b2", "b3"), books("byprice", Index.OP_BETWEEN, "9", "30"));
        assertEquals(List.of("b4"), books("byprice", Index.OP_EQ, 100, null));
        // Text that is not a number, or an unknown index name, yields no hits rather than an
        // exception.
        assertEquals(List.of(), books("byprice", Index.OP_EQ, "cheap", null));
        assertEquals(List.of(), books("nosuchindex", Index.OP_EQ, "b1", null));
    }

    @Test
    void doubleIndexTakesInfiniteBounds() throws Exception {
        collection.addSVDataIndex("bycost", "double", (short) 128, "book", "*", "@price", "*");
        List<String> all = List.of("b1", "b2", "b3", "b4");
        // The preemptive timeout fails the test instead of letting it hang if a query with an
        // infinite bound does not end; "Infinity" is valid text for Double.parseDouble.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            assertEquals(all, books("bycost", Index.OP_LT, "Infinity", null));
            assertEquals(all, books("bycost", Index.OP_GT, Double.NEGATIVE_INFINITY, null));
        });
    }

    @Test
    void multiValueIndexFoldsCase() {
        // "Ann Lee" and "ann lee" fold into one lower-case key, so three keys stand for four
        // books.
        assertEquals(List.of("ann lee", "bob ray", "cy fox"), keys("byauthor", null, null));
        // The upper-case query is folded as well, so it matches b1 and b3.
        assertEquals(List.of("b1", "b3"), books("byauthor", Index.OP_EQ, "ANN LEE", null));
        assertEquals(List.of("b2", "b4"), books("byauthor", Index.OP_GT, "ann lee", null));
    }

    @Test
    void childKeysAreFoundInAnyNamespace() throws Exception {
        // The books here are in the default namespace urn:b, yet the index defined with plain
        // "book" and "author" still finds them.
        collection.addDocument("ns", xml("<books xmlns='urn:b'>" + book("b9", 7, "Gold", "Ed Wu", "") + "</books>"));
        assertEquals(List.of("b9"), books("byauthor", Index.OP_EQ, "ed wu", null));
    }

    @Test
    void fullTextIndexFindsWords() {
        // b1 matches twice, once in its title text and once in "A story of the sky"; the word
        // matches in any case.
        assertEquals(List.of("b1", "b1", "b3", "b4"), books("words", Index.OP_EQ, "Sky", null));
        assertEquals(List.of("b1", "b4"), books("words", Index.OP_EQ, "blue", null));
        // "hil" is a prefix of the word "Hill" in b3's title.
        assertEquals(List.of("b3"), books("words", Index.OP_STARTS_WITH, "hil", null));
    }

    @Test
    void indicesFollowRemovedAndReplacedDocuments() throws Exception {
        // Adding "two" again replaces it, so b3 still appears only once.
        collection.addDocument("two", xml(TWO));
        assertEquals(List.of("b3"), books("byid", Index.OP_EQ, "b3", null));
        collection.removeDocument("one");
        assertEquals(List.of("b3", "b4"), keys("byid", null, null));
        assertEquals(List.of("b3"), books("byauthor", Index.OP_EQ, "ann lee", null));
        assertEquals(List.of("b4"), books("words", Index.OP_EQ, "blue", null));
        // Replacing "three" removes b4's price 100 and its word "moon" from the indices.
        collection.addDocument("three", xml("<books>" + book("b5", 5, "Gold", "Di Ho", "") + "</books>"));
        assertEquals(List.of(5, 30), keys("byprice", null, null));
        assertEquals(List.of(), books("words", Index.OP_EQ, "moon", null));
        collection.removeIndex("byprice");
        assertFalse(collection.getIndexNames().contains("byprice"));
    }
}
