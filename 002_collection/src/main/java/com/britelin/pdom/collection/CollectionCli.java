/*
 * Command-line front end that manages a PDOM collection directory: `run` picks a command from
 * args[0], and each command checks its argument count and then acts on the collection. Every
 * command except `create` goes through `openCollection`, which configures the file data server and
 * parser factories and attaches a `ConsoleListener` before returning. Progress and errors from
 * collection operations reach the console through that listener. The process ends through
 * `printUsage`, `fail` or `succeed`, which all call `System.exit`, or by returning normally from
 * `run`.
 */
package com.britelin.pdom.collection;

import com.britelin.ds.DataServerException;
import com.britelin.ds.fds.FileDataServerFactory;
import com.britelin.ds.index.btree.BTreeCache;
import com.britelin.pdom.PDOMParserFactory;

import java.io.File;
import java.io.PrintStream;
import java.util.Vector;

public class CollectionCli {
  
  // sets the B-tree cache size used for the index files
  static {
    // Runs once when the class is loaded, so the cache size is set before any command opens a
    // collection and its index files.
    BTreeCache.setSize(1013); 
  }

  // ------------------------------------------------------------------------
  // Factory methods
  // ------------------------------------------------------------------------
  
  static void createCollection(String[] args) {
    // `printUsage` exits the process, so the code below only runs with exactly the command name
    // and a directory.
    if (args.length != 2) printUsage();
    
    String path = args[1]; 
    try {
      PDOMCollection pc = new PDOMCollectionFactory().create(new File(path));
      // `fail` exits with status 1, so `succeed` is reached only with a non-null collection and a
      // `DataServerException`-free create.
      if (pc == null)
        fail("Creation of PDOMCollection failed!");
      succeed("Created PDOMCollection: " + path);
    
    } catch (DataServerException e) {
      fail("Creation of PDOMCollection '" + path + "'failed: " + e);
    }
  }
  
  /**
   * Because `fail` exits the process, callers never receive null from this method and use the
   * result without checking it.
   */
  static PDOMCollection openCollection(String path) {
    try {
      PDOMCollection pc = new PDOMCollectionFactory().open(new File(path));
      if (pc == null)
        fail("PDOMCollection directory not found/valid: " + path);
      
      // initialize here the parameters of the factories/modules that are used
      // or will be used by the collection
      FileDataServerFactory fdsf = pc.getFileDataServerFactory();
      // These settings are applied on every open, before the caller performs any document or index
      // operation on the returned collection.
      fdsf.setAutoDefragmentationThreshold(40);
      fdsf.setCacheFileData(true);
      
      PDOMParserFactory pdomPf = pc.getPDOMParserFactory();
      // DTD and entity reference nodes are not created, and the "skip-all-ws" whitespace policy is
      // set, for documents parsed through this collection.
      pdomPf.setCreateDTDNodes(false);
      pdomPf.setCreateEntityReferenceNodes(false);
      pdomPf.setWhitespacePolicy("skip-all-ws");
      
      // This interval is passed to the collection before the listener is registered, and the
      // listener below then receives the progress events it governs.
      pc.setListenerProgressNotificationTime(5000);
      pc.addPDOMCollectionListener(new ConsoleListener());
      return pc;
  
    } catch (DataServerException e) {
      fail("Opening PDOMCollection '" + path + "'failed: " + e);
    }
    return null;
  }
  
  // ------------------------------------------------------------------------
  // Document operations
  // ------------------------------------------------------------------------

  static void addDocument(String[] args) {
    // With three arguments the source file alone is passed; with four, args[2] is the
    // collection-name given in the usage text and args[3] the source file.
    if (args.length != 3 && args.length != 4) printUsage();
    
    PDOMCollection pc = openCollection(args[1]);
    if (args.length == 3) 
      pc.addDocument(new File(args[2]));
    else
      pc.addDocument(args[2], new File(args[3]));
  }
  
  static void removeDocument(String[] args) {
    if (args.length != 3) printUsage();
    
    PDOMCollection pc = openCollection(args[1]);
    // No success line is printed here; output comes only from the listener's start and done
    // messages, or from `fail` on an error event.
    pc.removeDocument(args[2]);
  }
  
  static void renameDocument(String[] args) {
    if (args.length != 4) printUsage();
    
    PDOMCollection pc = openCollection(args[1]);
    String oldName = args[2];
    String newName = args[3];
    
    // The boolean result chooses the exit status: true exits 0 through `succeed`, false exits 1
    // through `fail`.
    if (pc.renameDocument(oldName, newName))
      succeed("Renamed document '" + oldName + "' to '" + newName + "'");
    else
      fail("Renaming document '" + oldName + "' to '" + newName + "' failed!");
  }
  
  static void listDocuments(String[] args) {
    if (args.length != 2) printUsage();
    
    String path = args[1]; 
    PDOMCollection coll = openCollection(path);
    // Each element of the returned `Vector` is printed through string concatenation, one indented
    // name per line.
    Vector names = coll.getDocumentNames();
    
    System.out.println("Documents in PDOMCollection " + path);
    for (int i=0; i<names.size(); i++)
      System.out.println("  " + names.elementAt(i));
  }
  
  // ------------------------------------------------------------------------
  // Index operations
  // ------------------------------------------------------------------------

  static void addSvIndex(String[] args) {
    if (args.length != 6) printUsage();
    
    PDOMCollection pc = openCollection(args[1]);
    String indexName = args[2];
    String type = args[3];
    int keysPerPage = 128;
    String domain = args[4];
    String domainUri = "*";
    String key = args[5];
    String keyUri = "*";
    
    try {
      // Keys per page are fixed at 128 and both namespace URIs at "*"; the short cast is lossless
      // for 128.
      pc.addSVDataIndex(
        indexName, type, (short) keysPerPage,
        domain, domainUri,
        key, keyUri);
    
    } catch (DataServerException dse) {
      fail("Creation of index failed: " + dse);    
    }
  }
  
  static void addMvIndex(String[] args) {
    if (args.length != 6) printUsage();
    
    PDOMCollection pc = openCollection(args[1]);
    String indexName = args[2];
    String type = args[3];
    int keysPerPage = 128;
    // Both page sizes fit in a short, so the casts below keep their values unchanged.
    int nodesPerPage = 256;
    String domain = args[4];
    String domainUri = "*";
    String key = args[5];
    String keyUri = "*";
    
    try {
      pc.addMVDataIndex(
        indexName, type, (short) keysPerPage, (short) nodesPerPage,
        domain, domainUri,
        key, keyUri);
    
    } catch (DataServerException dse) {
      fail("Creation of index failed: " + dse);    
    }
  }
  
  static void addFtIndex(String[] args) {
    if (args.length != 3) printUsage();
    
    PDOMCollection pc = openCollection(args[1]);
    String indexName = args[2];
    // 128 and 256 both fit in a short, so the casts below keep their values.
    int wordsPerPage = 128;
    int nodesPerPage = 256;
    String language = "";
    String country = "";
    String wordIterator = "default";
    String domain = "";
    String domainUri = "*";
        
    try {
      // Empty language, country and domain strings and the "default" word iterator are passed as
      // they are; the usage text says words are split with the default Java locale.
      pc.addFulltextIndex(
        indexName, (short) wordsPerPage, (short) nodesPerPage,
        language, country, wordIterator, domain,
        domainUri);
    
    } catch (DataServerException dse) {
      fail("Creation of index failed: " + dse);    
    }  
  }
  
  static void removeIndex(String[] args) {
    if (args.length != 3) printUsage();
    
    PDOMCollection pc = openCollection(args[1]);
    // As with document removal, output comes only from the listener's start and done messages for
    // the index operation.
    pc.removeIndex(args[2]);
  }
  
  static void listIndices(String[] args) {
    if (args.length != 2) printUsage();
    
    String path = args[1]; 
    PDOMCollection pc = openCollection(path);
    Vector names = pc.getIndexNames();
    
    System.out.println("Indices in PDOMCollection " + path);
    for (int i=0; i<names.size(); i++)
      System.out.println("  " + names.elementAt(i));
  }
  
  // ------------------------------------------------------------------------
  // Listeners
  // ------------------------------------------------------------------------

  // operation codes: 0 adding document, 1 removing document,
  // 2 traversing document, 3 adding index, 4 removing index
  static class ConsoleListener implements PDOMCollectionListener {
    void print(String s) {
      System.out.println(s);
    }
    
    /**
     * Only the five listed operation codes print a line; any other code falls through the switch
     * silently.
     */
    public void notifyStart(PDOMCollectionEvent notification) {
      String name = notification.getCurrentDocument();
      
      switch (notification.getOperation()) {
        case PDOMCollectionEvent.OP_DOCUMENT_CREATE:
          print("Adding document: " + name); break;
        case PDOMCollectionEvent.OP_DOCUMENT_REMOVE:
          print("Removing document: " + name); break;
        case PDOMCollectionEvent.OP_DOCUMENT_TRAVERSAL:
          print("  Starting traversal of: " + name); break;
        case PDOMCollectionEvent.OP_INDEX_CREATE:
          print("Adding index: " + notification.getCurrentIndex()); break;
        case PDOMCollectionEvent.OP_INDEX_REMOVE:
          print("Removing index: " + notification.getCurrentIndex()); break;
      }
    }

    public void notifyProgress(PDOMCollectionEvent notification) {
      String name = notification.getCurrentDocument();
      long processed = notification.getProcessed();
      long total = notification.getTotalToProcess();
      // Replacing a zero total with 1 keeps the percentage and thousands divisions from dividing
      // by zero.
      if (total == 0) total = 1;
      
      switch (notification.getOperation()) {
        case PDOMCollectionEvent.OP_DOCUMENT_CREATE:
          // Parse progress is shown only once a document name is known and some work is done, e.g.
          // processed 250, total 1000 prints "Parsed 25%"; multiplying before dividing keeps
          // integer precision.
          if (name != null && processed > 0)
            print("  Parsed " + (processed*100)/total + "%"); 
          break;
          
        case PDOMCollectionEvent.OP_DOCUMENT_TRAVERSAL:
          // Traversal counts are shown in thousands with integer division, e.g. processed 12500 of
          // total 40000 prints "12' of 40'"; values above the total are not printed.
          if (processed > 0 && processed <= total)
            print("  Traversed " + (processed/1000) + 
              "' of " + (total/1000) + "' nodes");
          break;
      }
    }

    public void notifyError(PDOMCollectionEvent notification) {
      // Any error event ends the whole process with status 1 through `fail`, in the middle of the
      // running operation.
      fail(notification.getError());
    }

    public void notifyDone(PDOMCollectionEvent notification) {
      String name = notification.getCurrentDocument();
      // Adding 500 before dividing by 1000 rounds half up instead of truncating, e.g. 1499 gives 1
      // and 1500 gives 2.
      long time = (notification.getElapsedTime()+500) / 1000;
      
      switch (notification.getOperation()) {
        case PDOMCollectionEvent.OP_DOCUMENT_CREATE:
          print("Added document '" + name + "' in " + time + " seconds"); break;
        case PDOMCollectionEvent.OP_DOCUMENT_REMOVE:
          print("Removed document '" + name + "' in " + time+" seconds"); break;
        case PDOMCollectionEvent.OP_DOCUMENT_TRAVERSAL:
          print("  Traversed '" + name +"' in " + time + " seconds"); break;
        case PDOMCollectionEvent.OP_INDEX_CREATE:
          print("Added index '" + notification.getCurrentIndex() + 
                "' in " + time + " seconds"); break;
        case PDOMCollectionEvent.OP_INDEX_REMOVE:
          // Unlike the other completed operations, index removal prints no elapsed time.
          print("Removed index '" + notification.getCurrentIndex() + "'"); break;
      }
    }
  }

  // ------------------------------------------------------------------------
  // Main dispatch
  // ------------------------------------------------------------------------

  /** dispatches the command given in args[0] */
  public static void run(String[] args) {
    // `printUsage` exits, so args[0] below is only read when at least one argument exists.
    if (args.length == 0) printUsage();
    // Interning makes the string equal to the interned literal of the same text, so the `==`
    // comparisons below match command names.
    String command = args[0].intern();
      
         if (command == "create")          createCollection(args);
    else if (command == "add-document")    addDocument(args);
    else if (command == "remove-document") removeDocument(args);
    else if (command == "rename-document") renameDocument(args);
    else if (command == "documents")       listDocuments(args);
    else if (command == "add-sv-index")    addSvIndex(args);
    else if (command == "add-mv-index")    addMvIndex(args);
    else if (command == "add-ft-index")    addFtIndex(args);
    else if (command == "remove-index")    removeIndex(args);
    else if (command == "indices")         listIndices(args);

    else printUsage();
  }

  /**
   * Writes to standard error and exits with status 1; code after any call to it never runs.
   */
  static void fail(String message) {
    System.err.println("error encountered:\n  " + message);
    System.exit(1);
  }

  /**
   * Writes to standard output and exits with status 0, so a successful create or rename ends the
   * process at once.
   */
  static void succeed(String message) {
    System.out.println("success:\n  " + message);
    System.exit(0);
  }

  static void printUsage() {
    // Usage goes to standard output even though the exit status below is 1.
    PrintStream out = System.out;   
    out.println("usage: java com.britelin.pdom.collection.Main command arguments");
    out.println("command:");
    out.println("  create  collection-directory");
    out.println("       creates a new PDOM collection in the given directory");
    out.println("  add-document  collection-directory  source-file");
    out.println("  add-document  collection-directory  collection-name  source-file");
    out.println("      adds an XML/PDOM source as new document to the given collection");
    out.println("  remove-document  collection-directory name");
    out.println("      removes a document identified by its name from the given collection");
    out.println("  rename-document  collection-directory  old-name  new-name");
    out.println("      renames a document in the given collection");
    out.println("  documents  collection-directory");
    out.println("      returns the names of documents in the given collection");
    
    
    out.println("  add-sv-index  collection-dir  index-name  key-type  domain  key-extractor");
    out.println("      adds a data-index to the collection which maps keys of");
    out.println("      the given type onto a single node. domain identifies the nodes");
    out.println("      to index and keys are taken from key-extractor");
    out.println("  add-mv-index  collection-dir  index-name  key-type  domain  key-extractor");
    out.println("      adds a data-index to the collection which maps keys of");
    out.println("      the given type onto node-sets. domain identifies the nodes");
    out.println("      to index and keys are taken from key-extractor");
    out.println("  add-ft-index  collection-directory  index-name");
    out.println("      adds a fulltext-index to the collection which maps words onto");
    out.println("      node-sets. Words are extracted by using the default Java locale");
    out.println("  remove-index  collection-directory  name");
    out.println("      removes an index identified by its name from the given collection");
    out.println("  indices  collection-directory");
    out.println("      shows the indices defined in the given collection");

    // Usage is printed on every bad invocation, which exits with status 1 like a failure.
    System.exit(1);
  }
}
