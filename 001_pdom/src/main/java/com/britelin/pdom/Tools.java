/*
 * Provides command-line checks and upgrades for PDOM files. Verification opens a file through
 * PDOMFactory, then runs its checks while holding the document lock. It scans every node page for
 * used and free slots and walks the tree to check parent and child links. When the document keeps
 * a structure index, it also checks document-order numbers and the signature bitmasks. Problems
 * collect in a shared static report through recordError, and a RuntimeException ends the run so
 * the catch block can print that report. The upgrade path rewrites every page of a format older
 * than 2, commits with deferredUpdate set, and then defragments the file.
 */
package com.britelin.pdom;

import com.britelin.ds.DataServerException;
import com.britelin.ds.fds.FileDataServerFactory;
import com.britelin.util.dom.Signature;

import java.io.File;
import java.io.PrintStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Tools {

    // class is just a container of static utility/tool functions.
    private Tools() {
    }

    /** Verifies the PDOM file indicated by the name.*/
    public static boolean verifyPDOM(String fileName, boolean verbose) {
        return verifyPDOM(new File(fileName), verbose);
    }

    /** Verifies the PDOM file indicated by the file object.*/
    public static boolean verifyPDOM(File file, boolean verbose) {
        // The file is opened writable. If opening fails, the method returns false without any
        // checks. Otherwise the PDOM is released after verification, whatever the result.
        FileDataServerFactory fsFactory = new FileDataServerFactory();
        fsFactory.setOpenFileReadonly(false);

        PDOMFactory factory = new PDOMFactory(fsFactory);
        PDOM pdom;
        try {
            pdom = factory.open(file);
        }
        catch (DataServerException e) {
            System.err.println(
                "Opening '" + file + "' failed:\n  " + e);
            return false;
        }
        if (verbose) {
            System.out.println(
                "\nVerifying PDOM: " + file);
        }
        // The PDOM is released after the verification, as after an update.
        boolean result = verifyPDOM(pdom, verbose, System.out);
        pdom.release();
        return result;
    }

    /**
     * These fields hold the state of one verification run and are shared by recordError and the
     * check methods. This sharing is why the PDOM overload is synchronized on the class.
     */
    static int errorCount;
    static boolean verbose;
    static StringBuffer report;

    /**
     * Adds each message to the report on its own indented line. The throw comes on the eleventh
     * error, because errorCount 11 is the first value above 10. verifyPDOM catches it, prints what
     * was collected so far and returns false.
     */
    private static void recordError(String text) {
        report.append("\n  ").append(text);
        errorCount++;
        // abort the verification after too many errors
        if (errorCount > 10) {
            throw new RuntimeException();
        }
    }

    /** Verifies the PDOM.
     * Returns false and prints a report when inconsistencies are found. */
    public static synchronized boolean verifyPDOM(
        PDOM pdom, boolean verbose, PrintStream log) {

        Tools.verbose = verbose;
        report = new StringBuffer();
        PDocument doc = (PDocument) pdom.getDocument();

        // Holding the document's monitor keeps code that also synchronizes on the document from
        // changing it while pages and the tree are walked.
        synchronized (doc) {
            try {
                errorCount = 0;

                // scan all pages
                if (verbose) {
                    log.print("\tScanning node pages");
                }
                int nodes = 0;
                int free = 0;
                // Page number i shifted left by PAGE_SHIFT gives the id passed to retainPage. Each
                // of the page's PAGE_SIZE slots is counted as used or free. The finally block
                // releases the page even if getNode throws.
                for (int i=0; i<doc.pageCount; i++) {
                    // Progress goes to System.out: one dot per 100 pages and a new line every 5000
                    // pages, which gives 50 dots per line.
                    if (verbose) {
                        if (i % 5000 == 0) {
                            System.out.print("\n\t");
                        }
                        if (i % 100 == 0) {
                            System.out.print('.');
                            System.out.flush();
                        }
                    }
                    DataPage page = doc.retainPage(i << DataPage.PAGE_SHIFT);
                    try {
                        for (int j=0; j<DataPage.PAGE_SIZE; j++) {
                            if (page.getNode(j) == null) {
                                free++;
                            }
                            else {
                                nodes++;
                            }
                        }
                    }
                    finally {
                        doc.releasePage(page);
                    }
                }
                if (verbose) {
                    log.println(
                        "\n\tnode page scan ok, node ids used/free: " +
                        nodes + " / " + free);
                }

                // verify document structure
                if (verbose) {
                    log.print("\tVerifying document tree ... ");
                    log.flush();
                }
                // The tree check starts from each top-level child of the document. nodeCount is a
                // one-element array so the recursive calls add to the same total.
                PNode child = (PNode) doc.getFirstChild();
                int[] nodeCount = { 0 };
                while (child != null) {
                    verifyChild(doc, child, nodeCount);
                    child = (PNode) child.getNextSibling();
                }
                if (verbose) {
                    log.println("finished, reachable nodes: " + nodeCount[0]);
                }

                // The index and signature checks run only when the document keeps the structure
                // index.
                if (doc.indexSupport) {
                    // verify structure index
                    if (verbose) {
                        log.print("\tVerifying structure index ... ");
                        log.flush();
                    }
                    // Numbering starts at 0, which the document node itself must carry.
                    verifyIndex(doc, new int[] { 0 });
                    if (verbose) {
                        log.println("finished");
                        log.print("\tVerifying signatures ... ");
                        log.flush();
                    }

                    // verify Signature values
                    computeSignature(doc);
                    if (verbose) {
                        log.println("finished");
                    }
                }
                // Errors below the abort limit do not throw, so this throw sends any recorded
                // error down the same report-and-return-false path.
                if (errorCount > 0) {
                    throw new RuntimeException();
                }
                if (verbose) {
                    log.println("PDOM OK");
                }
                report = null; // release buffer
                return true;
            }
            catch (RuntimeException e) {
                log.println(report);
                log.println(
                    "PDOM is inconsistent." +
                    "\n1. Please repair the PDOM by invoking:" +
                    "\n   java com.britelin.pdom.Tools update-pdom pdom-file" +
                    "\n2. Please re-verify the PDOM file afterwards." +
                    "\n3. If the problem persists, please" +
                    "\n   send a bug-report to 'support@vendor.example'.");
                report = null; // release buffer
                return false;
            }
    }
    }

    /**
     * The signature is the OR of the children's returned values. The document's key must equal the
     * OR over the whole tree. Each element's key must equal what its subtree and its own
     * attributes contribute. Nodes of other types just pass their children's value upward.
     */
    static long computeSignature(PNode node) {
        long sig = 0;
        PNode child = (PNode) node.getFirstChild();
        while (child != null) {
            sig |= computeSignature(child);
            child = (PNode) child.getNextSibling();
        }
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE:
                if (sig != node.getNodeKey()) {
                    recordError(
                        "signature mismatch: " + node + ", expected:\n" +
                        Long.toBinaryString(sig) + ", real:\n" +
                        Long.toBinaryString(node.getNodeKey()));
                }
                break;
            // Example: in the tree a(x)/b, b has nothing below it, so its key must be 0, and it
            // returns forElementName("b"). The key of a must then equal forElementName("b") |
            // forAttributeName("x").
            case Node.ELEMENT_NODE:
                // add attribute names
                NamedNodeMap atts = node.getAttributes();
                for (int j=0; j<atts.getLength(); j++) {
                    Node a = atts.item(j);
                    sig |= Signature.forAttributeName(a.getNodeName());
                }
                if (sig != node.getNodeKey()) {
                    recordError(
                        "signature mismatch: " + node + "[" + node.index + "]" +
                        ", expected:\n" +
                        Long.toBinaryString(sig) + ", real:\n" +
                        Long.toBinaryString(node.getNodeKey()));
                }
                // The element's own name goes only into the value returned to its parent, never
                // into its own key.
                return sig | Signature.forElementName(node.getNodeName());
        }
        return sig;
    }

    /**
     * counter[0] is the running document-order position, shared across the recursion. Each node,
     * and each attribute right after its element, must carry the next value.
     */
    static void verifyIndex(PNode node, int[] counter) {
        // Example: the document carries 0, its root element 1, a child-less attribute of the root
        // 2, and the root's first child 3.
        if (node.getNumber() != counter[0]) {
            recordError(
                "wrong docindex: " + node.getNumber() +
                ", expected: " + counter[0] +
                ", node=" + node);
        }
        counter[0]++;
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                // recurse through attribute siblings
                NamedNodeMap atts = node.getAttributes();
                for (int i=0; i<atts.getLength(); i++) {
                    PNode a = (PAttr) atts.item(i);
                    // An attribute without children takes one number. An attribute with children
                    // is walked like any node, taking its own number and then numbers for its
                    // children.
                    if (!((ChildContainer) a.findRecord()).hasChildren()) {
                        if (a.getNumber() != counter[0]) {
                            recordError(
                                "wrong docindex: " + a.getNumber() +
                                ", expected: " + counter[0] +
                                ", node=@" + a);
                        }
                        counter[0]++;
                    }
                    else {
                        verifyIndex(a, counter);
                    }
                }
                break;
            case Node.DOCUMENT_TYPE_NODE:
                // the stored entity and notation children, which the DOM does not show, are numbered too
                counter[0] += ((ChildContainer) node.findRecord()).childCount();
                break;
        }
        // recurse over document structure
        PNode child = (PNode) node.getFirstChild();
        while (child != null) {
            verifyIndex(child, counter);
            child = (PNode) child.getNextSibling();
        }
    }

    /**
     * Checks the stored links between one parent and one child, then recurses into the child's
     * children. As a result, every node reachable from the document is visited once, and
     * nodeCount[0] ends as the number of tree nodes and attributes seen.
     */
    static void verifyChild(
        PNodeBase parent, PNode child, int[] nodeCount) {

        nodeCount[0]++;
        ChildContainer parentRecord = (ChildContainer) parent.findRecord();
        TreeNode record = child.findRecord();
        // The parent's child id at the child's order slot must be this child's node id.
        if (parentRecord.indexAt(record.order) != child.index) {
            recordError(
                "parent's child id for childindex does not match childs id" +
                " (parent="+parent+", child="+child+")");
        }
        // The child's record stores its parent's id plus one, so a parent with index 7 needs
        // record.index 8.
        if (parent.index != record.index - 1) {
            recordError(
                "parent's id != childs parent id" +
                " (parent="+parent+", child="+child+")");
        }
        switch (child.getNodeType()) {
            case Node.ELEMENT_NODE:
                // check the parent ids of the attributes
                NamedNodeMap atts = child.getAttributes();
                // Attributes are counted and their parent ids checked here, but they are not
                // recursed into, so attribute children are not visited by this check.
                nodeCount[0] += atts.getLength();
                for (int i=0; i<atts.getLength(); i++) {
                    PNode a = (PAttr) atts.item(i);
                    record = a.findRecord();
                    if (child.index != record.index - 1) {
                        recordError(
                            "parent's id != attributes parent id" +
                            " (parent="+child+", attr="+a+")");
                    }
                }
                break;
        }
        // recurse over document structure
        PNode next = (PNode) child.getFirstChild();
        while (next != null) {
            verifyChild((PNodeBase) child, next, nodeCount);
            next = (PNode) next.getNextSibling();
        }
    }

    /** Updates a PDOMs format version to the newest supported version.
        The <code>fileName</code> indicates the target PDOM file.
        The progress and results are logged to the console.
        @return Indicates whether the Update was successful.*/
    public static boolean updatePDOMVersion(
        String fileName, boolean verbose) {

        return updatePDOMVersion(new File(fileName), verbose);
    }

    /** Updates a PDOMs format version to the newest supported version.
        The <code>file</code> indicates the target PDOM file.
        The progress and results are logged to the console.
        @return Indicates whether the Update was successful.*/
    public static boolean updatePDOMVersion(
        File file, boolean verbose) {

        // The file is opened writable because pages and the header get rewritten. The PDOM is
        // released after updateDocument whether or not the update succeeds.
        FileDataServerFactory fsFactory = new FileDataServerFactory();
        fsFactory.setOpenFileReadonly(false);

        PDOMFactory factory = new PDOMFactory(fsFactory);
        PDOM pdom;
        try {
            pdom = factory.open(file);
        }
        catch (DataServerException e) {
            System.err.println(
                "Opening '" + file + "' failed:\n  " + e);
            return false;
        }

        if (verbose) {
            System.out.println(
                "\nUpdating PDOM Version for: " + file);
        }
        boolean result =  updateDocument(
            pdom, verbose);
        pdom.release();
        return result;
    }

    static boolean updateDocument(PDOM pdom, boolean verbose) {
        PDocument doc = (PDocument) pdom.getDocument();

        // get current format version
        short version = doc.formatVersion;

        // Only formats below 2 are converted. Any newer file goes straight to the up-to-date
        // message and returns true.
        if (version < 2) {

            // process all node pages
            if (verbose) {
                System.out.print("  Processing File");
            }
            for (int i=0; i<doc.pageCount; i++) {
                if (verbose) {
                    if (i % 5000 == 0) {
                        System.out.print("\n  ");
                    }
                    if (i % 100 == 0) {
                        System.out.print('.');
                        System.out.flush();
                    }
                }
                DataPage page;

                // The old version is restored before retainPage so the page is read in its stored
                // format. It is then switched to 2 so writePage encodes the page in the new
                // format. The page is flagged as modified before it is written.
                doc.formatVersion = version;
                page = null;
                try {
                    page = doc.retainPage(i << DataPage.PAGE_SHIFT);
                    doc.formatVersion = 2;
                    try {
                        page.modified = true;
                        page.writePage(doc);
                    }
                    catch (Exception e) {
                        System.err.println(
                            "\nUpdate failed, write error=\n  " + e);
                        return false;
                    }
                }
                finally {
                    // release page
                    if (page != null) {
                        doc.releasePage(page);
                    }
                }
            }

            // switch to new version
            doc.formatVersion = 2;
            // The header is marked dirty so the new format version is stored along with the
            // commit.
            doc.headerDirty = true;

            // commit version upgrade
            if (verbose) {
                System.out.println(
                    "\n  re-creating document order index...");
            }
            // deferredUpdate is set just before the commit, which, as the progress message says,
            // re-creates the document order index.
            doc.deferredUpdate = true;
            try {
                pdom.commit();
            }
            catch (Exception e) {
                System.err.println(
                    "\nUpdate failed, commit error=\n  " + e);
                return false;
            }
            if (verbose) {
                System.out.println(
                    "  Update committed\n  Defragmenting file...");
            }

            // defragment document
            pdom.defragment(false);
        }
        if (verbose) {
            System.out.println(
                "  --- PDOM is up-to-date! ---");
        }
        return true;
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            printUsage();
            return;
        }

        // Lowercasing makes the command case-insensitive, and intern lets == match the string
        // literals below, which Java interns.
        String command = args[0].toLowerCase().intern();
        if (command == "update-pdom") {
            // Each remaining argument is a file, processed in order. The boolean results are not
            // used, so outcomes show only in the console output.
            for (int i=1; i<args.length; i++) {
                Tools.updatePDOMVersion(args[i], true);
            }
        }
        else if (command == "verify-pdom") {
            for (int i=1; i<args.length; i++) {
                Tools.verifyPDOM(args[i], true);
            }
        }
        else {
            printUsage();
        }
    }

    /**
     * Printed to standard error when fewer than two arguments are given or the command is not
     * recognized.
     */
    static private void printUsage() {
        System.err.println(
            "Usage: java com.britelin.pdom.Tools <command> pdom-file ...");
        System.err.println(
            "<command>\n"+
            "  update-pdom  Update PDOM to newest version");
        System.err.println(
            "  verify-pdom  Check PDOM file integrity");
    }

}
