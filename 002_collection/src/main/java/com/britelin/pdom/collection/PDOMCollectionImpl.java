/*
 * Stores XML documents in a directory and keeps secondary indexes over them. Each document lives
 * in its own file named pdom_<fileId> and each index in a file named index_<indexId>. A meta store
 * file holds a B-tree from document name to file id in segment "md" slot 0, and the index count
 * with each index's type and id in slot 1. Adding or removing a document, or building an index,
 * writes its new files first, then under writeLock updates the linked indexes through
 * DocumentIndexer, calls saveMetaData and only then deletes superseded files. Reads take
 * documentLock or indexLock in shared or filtered mode. Progress and errors go to a linked list of
 * listeners through notifyStart, notifyProgress, notifyError and notifyDone.
 */
package com.britelin.pdom.collection;

import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerException;
import com.britelin.ds.SegmentArray;
import com.britelin.ds.fds.FileDataServerFactory;
import com.britelin.ds.index.btree.BTreeCache;
import com.britelin.ds.index.btree.BTreeVIndex;
import com.britelin.jaxp.Serializer;
import com.britelin.jaxp.SerializerFactory;
import com.britelin.pdom.PDOM;
import com.britelin.pdom.PDOMFactory;
import com.britelin.pdom.PDOMParserFactory;
import com.britelin.pdom.PDomUtil;
import com.britelin.plugin.Features;
import com.britelin.plugin.PluginRegistry;
import com.britelin.util.Checks;
import com.britelin.util.LockManager;
import com.britelin.util.adt.IntArray;
import com.britelin.util.adt.VType;
import com.britelin.util.adt.Visitor;
import com.britelin.util.dom.XmlNames;
import com.britelin.util.io.CountingInputStream;
import com.britelin.util.io.CountingReader;
import com.britelin.util.io.FileUtil;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;
import com.britelin.util.logging.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Backing implementation of a PDOM collection: a directory holding the
 * PDOM document files, the index files and the collection meta-data.
 */

class PDOMCollectionImpl
{
    static { Checks.init(); } 
	
	/**
	 * Shares the factory's logger, so messages from a collection appear alongside the factory's
	 * own messages.
	 */
	final static Logger logger = PDOMCollectionFactory.logger;
	
    /**
     * Value handed out by getProgressNotificationTime; this class does not read it itself.
     */
    int progressNotificationTime = 1000;
    
    /**
     * Every file this class touches is resolved against this directory: the pdom_ document files,
     * the index_ files and the __pdom_collection__ meta store with its .lock file.
     */
    File directory;
    
    /**
     * Opens and creates every DataServer here. addIndex and the constructor change its cache and
     * compression flags for a moment and set them back afterwards, so other users of the factory
     * see the flags they set.
     */
    FileDataServerFactory dataServerFactory; 
    /**
     * Opens and creates the document files; it is built in the constructor on top of
     * dataServerFactory.
     */
    PDOMFactory pdomFactory;
    /**
     * Supplies a fresh parser for each input in addDocument that is not already in PDOM format.
     */
    PDOMParserFactory parserFactory = new PDOMParserFactory();
    
    //
    // Data-Index
    //
    
    BTreeVIndex documentIndex;
    
    //
    // Subindices
    //
    
    Index indexHead;
    /**
     * Number of nodes in the indexHead list. getIndexes sizes its array by it and saveMetaData
     * writes it before the type/id pairs, so it must change together with every link and unlink.
     */
    int indexCount;
    
    //
    // Meta-Data DataServer
    //
    
    DataServer metaStore;
    
    /**
     * Head of the listener list, guarded by listenerLock. addListener prepends, so listeners are
     * called newest first.
     */
    ListenerNode listenerHead;
    
    /**
     * Serializes the steps that change documentIndex, the index list and the meta store, so two
     * writers never interleave their index updates or their saveMetaData commits.
     */
    final Object writeLock = new Object();
    
    //
    // Counter and pool used to determine file ids for
    // document files.
    //
    
    int fileIdCounter;
    /**
     * Ids of deleted document files, handed out again before fileIdCounter grows. This object is
     * also the monitor for allocateFileId and releaseFileId, which keeps the counter and the pool
     * consistent across threads.
     */
    IntArray freeFileIds = new IntArray();
    
    //
    // Id of the document that is currently being indexed.
    //
    
    final Object currentDocLock = new Object();
    /**
     * File id of the document indexDocument is working on, or -1 when none is. The select methods
     * pass it to each index query. Guarded by currentDocLock.
     */
    int currentDocId = -1;
    
    //
    // Locks for document names.
    //
    
    final LockManager documentLock = new LockManager();
    
    /**
     * When true, getStatusFlags adds ";defragmenting".
     */
    boolean defragmenting = false;
    /**
     * Outer monitor of runDefragmentation, taken before writeLock, so only one defragment start or
     * wait runs at a time.
     */
    Object defragLock = new Object();
    
    //
    // Readable name cache (map keys are objects of type 'Integer').
    //
    
    final Hashtable nameCache = new Hashtable();
    
    //
    // Lock/unlock index names
    //
    
    final LockManager indexLock = new LockManager();
    
    //
    // Inter-process locks
    //
    
    File lockFile;
    /**
     * When true, the constructor takes a lock file next to the meta store and close deletes it
     * again.
     */
    final boolean locking;
    
    /**
     * Copied from the factory's read-only flag at construction. When it is set, checkWritable
     * rejects every call that would change the collection.
     */
    final boolean readOnly;

    int pendingCount;

    /**
     * Guards the listener list. Each notify method holds it for its whole walk, so a listener that
     * blocks also holds up addListener, removeListener and any other notification.
     */
    final Object listenerLock = new Object();
    
    /**
     * Debug-level trace with this collection as the source.
     */
    final void log(String text)
    {
        logger.debug(this, text, null);
    }
    
    /**
     * Returns a file id for a new document file. It reuses a released id from freeFileIds when one
     * exists; otherwise it advances fileIdCounter past every id whose pdom_ file is already on
     * disk. Example: with the counter at 4 and pdom_5 on disk, 5 is skipped and 6 is returned.
     */
    private final int allocateFileId()
    {
        synchronized (freeFileIds) 
        {
            if (freeFileIds.size() == 0)
            {
                // pick the next id without an existing document file
                while (true)
                {
                    // The counter is advanced before the test, so with a fresh counter of 0 the
                    // first id tried is 1.
                    fileIdCounter++;
                    
                    if (!(new File(directory, "pdom_" + fileIdCounter).exists()))
                        return fileIdCounter;
                }
            }
            // Ids enter the pool only after their file was deleted, so they are not checked on
            // disk again here.
            return freeFileIds.pop();
        }
    }
    
    /**
     * Returns an id to the pool. Both callers do this only after pdom.delete succeeded.
     */
    private final void releaseFileId(int fid)
    {
        synchronized (freeFileIds) 
        {
            freeFileIds.binsert(fid);
        }
    }
    
    /**
     * Read under currentDocLock, so a query thread sees the value that an indexing thread set.
     */
    private final int getCurrentDocId() 
    {
        synchronized (currentDocLock)
        {
            return currentDocId;
        }
    }
    
    private final void setCurrentDocId(int v)
    {
        synchronized (currentDocLock)
        {
            currentDocId = v;
        }
    }
    
    /**
     * -1 means that no document is being indexed.
     */
    private final void resetCurrentDocId()
    {
        setCurrentDocId(-1);
    }
    
    /**
     * Points name at its new file id under a per-name lock. Returns the id it replaced, or -1 when
     * the name is new; addDocument uses that return to unindex and delete the old file.
     */
    private final int putDocumentId(String name, int id) 
    {
        documentLock.acquire(new NameIdKey(name, id));
        
        try {
            Integer i = (Integer) documentIndex.get(name);
            documentIndex.put(name, new Integer(id));
            // Clears the in-progress marker again once the name points at the new file.
            resetCurrentDocId();
            
            return (i == null ? -1 : i.intValue());
        } finally {
            documentLock.release();
        }
    }
    
    /**
     * Drops the name from documentIndex under a name/id lock. canAcquire is tested first, and
     * Checks.fail is called when that test says the lock cannot be taken.
     */
    private final void removeDocumentId(String name, int id) {
        NameIdLock lock = new NameIdLock(name, id);
        
        if (!documentLock.canAcquire(lock))
            Checks.fail();
        
        documentLock.acquire(lock);
        
        try {
            documentIndex.remove(name);
            resetCurrentDocId();
        } finally {
            documentLock.release();
        }
    }
    
    
    /**
     * Adds a file under its absolute path as the document name and returns that name. Adding the
     * same file again replaces the earlier document, because the name is the same.
     */
    String addDocumentFile(File file)
    {
        String name = file.getAbsolutePath();
        addDocument(name, file);
        return name;
    }
    
    /**
     * Guard at the top of every method that changes the collection. reason names the operation in
     * both the error log and the exception text.
     */
    final void checkWritable(String reason)
    {
        if (readOnly)
        {
            String msg = "is readonly: " + reason + " failed";
            logger.error(this, msg, null);
            throw new PDOMCollectionException(this + " " + msg);
        }
    }
    
    /**
     * Stores a document from a File, an InputSource or a javax.xml Source, then indexes it. A File
     * that already opens as a PDOM is copied byte for byte; any other input, or a copy that fails,
     * is parsed into a new PDOM file. Only after that file is complete does the method take
     * writeLock, index it, repoint the name, unindex the old file if the name existed, save
     * meta-data and delete the old file.
     */
    void addDocument(String name, Object source)
    {
        checkWritable("addDocument");
        // One id fixes the target file pdom_<id> for both the copy path and the parse path, so a
        // failed copy is followed by a parse into the same file.
        int newFileId = allocateFileId();
        
        PDOMCollectionEvent evt = new PDOMCollectionEvent(getFacade(), PDOMCollectionEvent.OP_DOCUMENT_CREATE);
        
        // At most one of file, is and tsource is non-null, chosen by the runtime type of source.
        File file = (source instanceof File ? (File) source : null);
        InputSource is = (source instanceof InputSource ? (InputSource) source : null);
        Source tsource = (source instanceof Source ? (Source) source : null);
        
        evt.setCurrentDocument(name);
        
        if (file != null) {
            // Only a file gives a known total; events for stream inputs carry no total.
            evt.setTotalToProcess(file.length());
        }
        
        notifyStart(evt);
        
        PDOM pdom = null;
        boolean success = false;
        // Handed to the progress threads and set on every exit path below, so those threads are
        // told the work is over whether the add worked or not.
        final boolean[] finished = new boolean[1];
        
        if (file != null)
        {
            try
            {
                // the file is copied directly if it already is in PDOM format
                pdomFactory.open(file).release();
                
                // The probe above only opens and releases the input. A DataServerException there
                // means the input is not PDOM, and the outer catch sends control to the parse
                // path.
                File pdomFile = new File(directory, "pdom_" + newFileId);
                
                try
                {   
                    // 1048576 bytes (1 MiB) is used as the buffer for both reading and copying.
                    // The counting stream is handed to CopyProgressThread together with the event.
                    CountingInputStream fin = new CountingInputStream(file, 1048576);
                    FileOutputStream fout = new FileOutputStream(pdomFile);
                        
                    new CopyProgressThread(this, finished, evt, fin).start();
                    
                    FileUtil.copy(fin, fout, 1048576, true);
                    
                    try
                    {
                        // Reopening the copy checks that it is a readable PDOM before the add
                        // counts as done. On failure the error is reported and the parse path
                        // below runs next.
                        pdom = pdomFactory.open(pdomFile);
                        
                        finished[0] = true;
                        
                        notifyDone(evt);
                        success = true;
                    }
                    catch (DataServerException ex)
                    {
                        evt.setError(ex.toString());
                        notifyError(evt);
                    }
                }
                catch (IOException ex)
                {
                    // A failed copy is reported to listeners but not thrown, so the parse path
                    // below tries the same input again.
                    evt.setError(ex.toString());
                    notifyError(evt);
                }
            }
            catch (DataServerException ignored)
            {
            }
        }
        
        // Parse path. It runs for every non-file input and for a file whose PDOM probe or copy
        // failed.
        if (!success)
        {
            // System id used in log lines; it stays "?" when the input carries none.
            String sid = "?";
        
            try
            {
                CountingInputStream fin = null;
                CountingReader rin = null;
                File pdomFile = new File(directory, "pdom_" + newFileId);
                
                if (file != null) {
                    // Example: a 10 MB file is below 16777216 bytes (16 MiB) and gets a 32768-byte
                    // buffer; a 20 MB file gets 1048576.
                    int bufsz = (file.length() < 16777216 ? 32768 : 1048576);
                    fin = new CountingInputStream(file, bufsz);
                    is = new InputSource(fin);
                    is.setSystemId(sid = file.getAbsolutePath());
                }
                else if (is != null) {
                    sid = is.getSystemId();
                    
                    final InputStream sourceStream = is.getByteStream();
                    
                    // The byte stream and the character stream are each wrapped only when present,
                    // so ParseProgressThread can count whichever one the parser reads.
                    if (sourceStream != null) {
                        fin = new CountingInputStream(sourceStream);
                        is.setByteStream(fin);
                    }
                    
                    final Reader sourceReader = is.getCharacterStream();
                    
                    if (sourceReader != null) {
                        rin = new CountingReader(sourceReader);
                        is.setCharacterStream(rin);
                    }
                }
                else if (tsource instanceof SAXSource) {
                    final InputSource tis = ((SAXSource) tsource).getInputSource();
                    
                    if (tis != null) {
                        sid = tis.getSystemId();
                        
                        final InputStream sourceStream = tis.getByteStream();
                        
                        if (sourceStream != null) {
                            fin = new CountingInputStream(sourceStream);
                            tis.setByteStream(fin);
                        }
                        
                        final Reader sourceReader = tis.getCharacterStream();
                        
                        if (sourceReader != null) {
                            rin = new CountingReader(sourceReader);
                            tis.setCharacterStream(rin);
                        }
                        
                        is = tis;
                    }
                }
                
                // pdom is assigned before parsing starts, so the catch below can delete a
                // half-built file.
                pdom = pdomFactory.create(pdomFile);
                
                new ParseProgressThread(this, finished, rin, evt, fin).start();

            	// tsource is tested first, so a SAXSource is parsed as a Source and not through
            	// is.
            	if (tsource != null) {
                	parserFactory.newParser().parse(tsource, pdom);
            	}
            	else if (is != null) {
                	parserFactory.newParser().parse(is, pdom);
                }
                
                // The flag is set as soon as parsing ends, before the commit.
                finished[0] = true;
                
                pdom.commit();
                
                notifyDone(evt);
                log("Successfully parsed input: " + sid);
                success = true;
            }
            catch (Exception ex)
            {
                // Parse failure: the partly written PDOM is deleted, errors from that delete are
                // dropped, and the error goes to listeners before the exception below is thrown.
                finished[0] = true;
                
                if (pdom != null)
                {
                    try {
                        pdom.delete();
                    } catch (Exception ignored) {
                    }
                }
                
                log("Parsing input failed: " + sid);
                evt.setError(ex.toString());
                notifyError(evt);
            }
        }
        finished[0] = true;
        
        // Reached only when both the copy path and the parse path failed; listeners have already
        // had notifyError.
        if (!success)
        {
            String msg = "addDocument '" + name + "' failed (neither well-formed XML nor PDOM format).";
            logger.error(this, msg, null);
            throw new PDOMCollectionException(msg);
        }
            
        synchronized (writeLock)
        {
            log("Updating indices ...");
            
            // The new file is indexed before the name is repointed, so lookups by name keep
            // reaching the old document until the new one's entries are in every index.
            // insert=true adds those entries.
            indexDocument(name, pdom, newFileId, true);
            
            pdom.release();
            
            int oldId = putDocumentId(name, newFileId);
            
            // The cached name of the old file id is dropped. The old file is then reopened, and
            // indexDocument runs with insert=false to take its entries out of every index.
            if (oldId >= 0)
            {
                nameCache.remove(new Integer(oldId));
                pdom = openDocument(name, oldId);
                indexDocument(name, pdom, oldId, false);
            }
            
            // Meta-data is committed before the old file is deleted, so the stored document index
            // never names a deleted file. saveMetaData throws on failure, and then no delete
            // happens.
            saveMetaData();
            
            if (oldId >= 0)
            {
                try
                {
                    pdom.delete();
                    log("Old document file deleted: " + name + '@' + oldId);
                    // The old id returns to the pool only once its file is gone. A failed delete
                    // leaves both the file and its id outside the pool.
                    releaseFileId(oldId);
                }
                catch (DataServerException ex)
                {
                    logger.warning(this, "Old document file NOT deleted: " + name + '@' + oldId, ex);
                }
            }
            
            logger.info(this, "added document: " + name, null);
        }
    }
    
    /**
     * Removes a document by name: it unindexes the file, drops the name, commits meta-data, then
     * deletes the file. An unknown name does nothing and sends no events.
     */
    void removeDocument(String name)
    {
        checkWritable("removeDocument");
        
        synchronized (writeLock)
        {
            Integer i = (Integer) documentIndex.get(name);
            
            if (i != null) {
                int old = i.intValue();
                PDOMCollectionEvent evt = new PDOMCollectionEvent(getFacade(), PDOMCollectionEvent.OP_DOCUMENT_REMOVE);
                evt.setCurrentDocument(name);
                // The event counts one unit of work, the single document.
                evt.setTotalToProcess(1L);
                
                // openDocument is given the name, so it does not look the name up by id.
                PDOM pdom = openDocument(name, old);
                notifyStart(evt);
                
                // insert=false removes the document's entries from every index before the name is
                // dropped.
                indexDocument(name, pdom, old, false);
                removeDocumentId(name, old);
                nameCache.remove(i);
                
                // Committed before the file is deleted, for the same reason as in addDocument.
                saveMetaData();
                
                try
                {
                    pdom.delete();
                    releaseFileId(old);
                    logger.info(this, "removed document: " + name + '@' + old, null);
                }
                catch (DataServerException ex)
                {
                    ex.printStackTrace();
                }
                
                notifyDone(evt);
            }
        }
    }

    /**
     * Starts a background defragmentation and returns at once.
     */
    void startDefragmentation() {
        defragment(true);
    }
    
    /**
     * async=true hands the pass to a DefragmentationThread named after the directory; otherwise
     * runDefragmentation(true) runs on the caller's thread.
     */
    void defragment(boolean async) {
        if (async) {
            new DefragmentationThread(this, "Defragmenter Controller for Collection '" 
                    + directory + "'").start();
        }
        else {
            runDefragmentation(true);
        }
    }
    
    /**
     * Runs defragmentAll with start=false, which waits on the meta store, each index and each
     * document in turn instead of starting new passes.
     */
    public void waitForDefragmentation() {
        runDefragmentation(false);
    }
    
    /**
     * defragLock is taken before writeLock, so a start and a wait never overlap. The document
     * names and the index array are read while writeLock is held, so no add or remove changes them
     * during the walk.
     */
    final void runDefragmentation(boolean startNewDefragmentation) {
        synchronized (defragLock) {
            synchronized (writeLock) {
                defragmentAll(listDocumentNames(), getIndexes(), startNewDefragmentation);
            }
        }
    }
    
    /**
     * Visits the meta store, then each index, then each document by name. start=true calls
     * defragment(false) on each one; start=false calls waitUntilDefragmentationFinished. Each
     * document is opened through getDocument and released afterwards, and a name whose file cannot
     * be opened gives null and is skipped.
     */
    private final void defragmentAll(Vector documentNames, Index[] indices, boolean start) {
        if (metaStore != null) {
            if (start) {
                metaStore.defragment(false);
            }
            else {
                metaStore.waitUntilDefragmentationFinished();
            }
        }
        
        if (indices != null) {
            for (int i = 0, len = indices.length; i < len; i++) {
                if (indices[i] != null) {
                    if (start) {
                        indices[i].defragment(false);
                    }
                    else {
                        indices[i].waitUntilDefragmentationFinished();
                    }
                }
            }
        }
        
        if (documentNames != null) {
            for (int i = 0, len = documentNames.size(); i < len; i++) {
                PDOM pdom = getDocument((String) documentNames.elementAt(i));
                
                if (pdom != null) {
                    if (start) {
                        pdom.defragment(false);
                    }
                    else {
                        pdom.waitUntilDefragmentationFinished();
                    }
                    pdom.release();
                }
            }
        }
    }

    DocumentCollection createSource() {
        // Each call wraps this collection in a new DocumentCollection.
        return new DocumentCollection(this);
    }
    
    /**
     * Returns the file id stored for name, or -1 when the name is unknown. No lock is taken here.
     */
    int getDocumentId(String name) {
        Integer i = (Integer) documentIndex.get(name);
        if (i == null) return -1;
        
        return i.intValue();
    }
    
    /**
     * Reverse lookup from file id to name. A cache hit returns at once. A miss scans every key of
     * documentIndex under a shared lock and calls getDocumentId for each key until one maps to id,
     * then caches that name. An id with no name returns null and is not cached.
     */
    String getDocumentName(final int id) {
        final Integer docId = new Integer(id);
        String name = (String) nameCache.get(docId);
        
        if (name != null) {
            return name;
        }
        
        // Once the cache holds more than 4096 entries, the next miss empties it completely before
        // adding its own entry, which bounds its size without tracking use.
        if (nameCache.size() > 4096) {
            nameCache.clear();
        }
        
        final String[] result = new String[1];
        
        documentLock.acquireShared();
        
        try {
            documentIndex.acceptKeys(null, null, new Visitor() {
                public boolean visit(Object key) {
                    String name = key.toString();
                    int did = getDocumentId(name);
                    
                    if (did == id) {
                        // Stores the match and returns true, which the visitor uses to end the
                        // walk; the other visitors in this class return false so that they see
                        // every key.
                        return (result[0] = name) != null;
                    }
                    
                    return false;
                }
            }
            );
        }
        finally {
            documentLock.releaseShared();
        }
        
        if ((name = result[0]) != null) {
            nameCache.put(docId, name);
        }
        
        return name;
    }

    void visitDocuments(PDOMCollection.DocumentVisitor v) {
        // null bounds on both ends take every document name.
        visitDocuments(null, null, v);
    }
    
    void visitDocuments(String from, PDOMCollection.DocumentVisitor v) {
        visitDocuments(from, from + (char) 0xFFFF, v);
    }
    
    /**
     * Walks the names from from to to under a shared document lock and hands each one to v with
     * one shared PDOMCollectionSource. The visitor always returns false, so every name in the
     * range is visited.
     */
    void visitDocuments(String from, String to, final PDOMCollection.DocumentVisitor v) {
        final PDOMCollectionSource source = new PDOMCollectionSource(this);

        documentLock.acquireShared();
        
        try {
            documentIndex.acceptKeys(from, to, new Visitor() {
                public boolean visit(Object key) {
                    v.visit(source, key.toString());
                    return false;
                }
            }
            );
        }
        finally {
            documentLock.releaseShared();
        }
    }
    
    /**
     * Linear search of the index list by identity after interning name, so it finds only indexes
     * whose stored name is an interned string. It takes no lock; its callers here hold writeLock
     * or a filtered index lock.
     */
    final Index findIndex(String name) {
        name = name.intern();
        
        for (Index subIndex = indexHead; subIndex != null; subIndex = subIndex.next) {
            if (subIndex.name == name) {
                return subIndex;
            }
        }
        
        return null;
    };
    
    /**
     * Lock token that carries the index it concerns. The filters in the select methods read
     * index.name to decide which held locks they allow.
     */
    static class IndexHolder implements LockManager.Lock {
        Index index;
        IndexHolder(Index i) {
            this.index = i;
        }
    }
    
    /**
     * Token that linkIndex takes while it prepends an index.
     */
    static class IndexLink extends IndexHolder {
        IndexLink(Index i) { 
            super(i);
        } 
    };
    
    /**
     * Token that removeIndex takes while it unlinks an index.
     */
    static class IndexUnlink extends IndexHolder {
        IndexUnlink(Index i) {
            super(i);
        }
    };
    
    /**
     * Prepends index to the list and counts it under indexLock. Because of the prepend,
     * saveMetaData writes the newest index first; the constructor also prepends, so every reopen
     * reverses the stored order.
     */
    private final void linkIndex(Index index)
    {
        //
        // exclusive lock
        //
        
        indexLock.acquire(new IndexLink(index));
        
        try {
            //
            // link index
            //
            
            index.next = indexHead;
            indexHead = index;
            indexCount++;
        } finally {
            
            //
            // release indices lock
            //
            
            indexLock.release();
        }
    }
    
    /**
     * Unlinks the index, commits meta-data without it, then deletes its files, with a start event
     * and a done event around the work. Meta-data is saved before the delete, so a stop between
     * the two leaves an unlisted index_ file, which allocateIndexId later removes, and never a
     * listed index whose file is gone.
     */
    private final void removeIndex(Index removeIndex)
    {
        PDOMCollectionEvent evt = new PDOMCollectionEvent(getFacade(), PDOMCollectionEvent.OP_INDEX_REMOVE);
        evt.setCurrentIndex(removeIndex.name);
        notifyStart(evt);
        indexLock.acquire(new IndexUnlink(removeIndex));
        
        try {
            // Walks with a prev pointer so that a node in the middle can be unlinked; an index
            // that is not in the list leaves both the list and indexCount unchanged.
            Index index = indexHead;
            Index prev = null;
            
            while (index != null) {
                if (index == removeIndex) {
                    if (prev == null) {
                        indexHead = index.next;
                    }
                    else {
                        prev.next = index.next;
                    }
                    --indexCount;
                    break;
                }
                
                prev = index;
                index = index.next;
            }
        } finally {
            indexLock.release();
        }
        
        saveMetaData();
        
        //
        // this may delete indices that are
        // presently used, so open file pointers
        // etc. must be finalized!
        //
    
        try {
            removeIndex.delete();
            logger.info(this, "index removed: " + removeIndex.name + '@' + removeIndex.id, null);
        }
        catch (DataServerException ex) {
            ex.printStackTrace();
        }
        notifyDone(evt);
   }
  
    /**
     * Finds the lowest id, counting up from 1, that no linked index uses and whose index_ file is
     * either absent or can be deleted. Example: with indexes 1 and 3 linked and a leftover index_2
     * on disk, 2 is tried, its file is deleted and 2 is returned; if that delete fails the search
     * moves on to 4.
     */
    private int allocateIndexId() {
        
        //
        // check if there are open index objects with this id.
        //
        
        outer:
        for (int index = 1;; ++index) {
            for (Index subIndex = indexHead; subIndex != null; subIndex = subIndex.next) {
                if (subIndex.id == index) continue outer;
            }
            
            //
            // check if there's still a index file with the found id.
            //
            
            File indexFile = new File(directory, "index_" + index);
            
            if (!indexFile.exists()) {
                return index;
            }
            
            //
            // The index has no open objects, so
            // we may delete the file.
            //
            
            boolean deleted = indexFile.delete();
            String verb = (deleted ? "Deleted" : "Could not delete");
            System.err.println(verb + " obsolete index file:" + indexFile);
            
            // The id is used only if delete returned true and the file is also no longer there.
            if (deleted && !indexFile.exists()) {
                return index;
            }
            
            //
            // the obsolete file could not be deleted,
            // so the index is avoided.
            //
        }
    }
    
    /**
     * Builds an index from an XML definition whose root element carries a name attribute and an
     * optional optimizations attribute. A DOMSource supplies the element directly, and any other
     * Source is parsed namespace-aware. The new index is filled from every document before it is
     * linked, so findIndex cannot return it half-built; an existing index of the same name is
     * removed afterwards.
     */
    void addIndex(Source source)
        throws DataServerException
    {
        checkWritable("addIndex");
        
        Element indexElement = null;
        
        if (source instanceof DOMSource) {
            Node node = ((DOMSource) source).getNode();
            
            if (node instanceof Element) {
                indexElement = (Element) node;
            }
            else if (node instanceof Document) {
                indexElement = ((Document) node).getDocumentElement();
            }
            
            if (indexElement == null) {
                throw new IllegalArgumentException("index source not valid");
            }
        }
        else {
            try {
                // The parser factory comes from the plugin registry, selected by the lang=XML
                // feature.
                DocumentBuilderFactory dbf =
                    (DocumentBuilderFactory) PluginRegistry.getInstance(
                        DocumentBuilderFactory.class,
                        new Features("lang=XML"));
                
                dbf.setNamespaceAware(true);
                
                // external entities are not resolved where the parser allows to turn them off
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                } catch (ParserConfigurationException ignored) {
                }
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                }
                
                DocumentBuilder docBuilder = dbf.newDocumentBuilder();
                // sourceToInputSource converts a stream or SAX source into the InputSource that
                // DocumentBuilder.parse takes.
                InputSource is = SAXSource.sourceToInputSource(source);
                Document doc = docBuilder.parse(is);
                indexElement = doc.getDocumentElement();
            }
            catch (FactoryConfigurationError ex) {
                // Each parse failure becomes an IllegalArgumentException with the cause in its
                // message.
                throw new IllegalArgumentException("index source not valid:" + ex);
            }
            catch (SAXException ex) {
                throw new IllegalArgumentException("index source not valid:" + ex);
            }
            catch (IOException ex) {
                throw new IllegalArgumentException("index source not valid:" + ex);
            }
            catch (ParserConfigurationException ex) {
                throw new IllegalArgumentException("index source not valid:" + ex);
            }
        }
        
        String indexName = indexElement.getAttribute("name");
        
        // The name must be non-empty and pass XmlNames.isUnqualifiedName; an absent name attribute
        // reads as "" and is rejected.
        if (indexName.length() == 0 || !XmlNames.isUnqualifiedName(indexName)) {
            throw new IllegalArgumentException("Index name not valid: " + indexName);
        }
        
        synchronized (writeLock)
        {
            // The old index is looked up before the new id is chosen, so allocateIndexId skips the
            // id that the old index still holds in the list.
            Index oldIndex = findIndex(indexName);
            int newIndexId = allocateIndexId();
                
            // The factory flags are saved and forced for this create only. Compression is on when
            // the lowercased optimizations value contains "compressed", file-data caching is
            // always on, and finally restores both flags even when create throws.
            boolean prevCfd = dataServerFactory.getCacheFileData();
            boolean prevCsgm = dataServerFactory.getCompressSegments();
            String optimizeUsing = indexElement.getAttribute("optimizations").toLowerCase();
            
            dataServerFactory.setCompressSegments(optimizeUsing.indexOf("compressed") >= 0);
            dataServerFactory.setCacheFileData(true); 
            
            DataServer server;
            try {
                server = dataServerFactory.create(new File(directory, "index_" + newIndexId));
            }
            finally {
                dataServerFactory.setCacheFileData(prevCfd);
                dataServerFactory.setCompressSegments(prevCsgm);
            }
            
            Index newIndex = new CollectionIndex(indexElement, server, this);
            newIndex.id = newIndexId;
            
            String msg = "Updating new index: " + indexName + '@' + newIndexId;
            log(msg);
            BTreeCache.clear();
            (new DocumentIndexer(getFacade())).processIndex(newIndex);
            log(msg + " finished");
            // Linked only after processIndex has filled it. If filling throws, nothing is linked
            // and the old index stays in place.
            linkIndex(newIndex);
            
            // removeIndex calls saveMetaData itself, so only the case without an old index needs
            // its own call.
            if (oldIndex != null) {
                removeIndex(oldIndex);
            }
            else {
                saveMetaData();
            }
            
            logger.info(this, "index added: " + indexName + '@' + newIndexId, null);
        }
    }
    
    /**
     * Creates or replaces a value index over every document. multiValued picks
     * BTreeMVDataIndex, the only variant that takes the nodesPerPage argument. As in addIndex, the
     * old index of that name goes only after the new one is linked.
     */
    void addDataIndex(String name, 
                      String keyType, 
                      short keysPerPage, 
                      boolean multiValued, 
                      short nodesPerPage, 
                      String domain, 
                      String domainUri, 
                      String key,
                      String keyUri) 
       throws DataServerException
    {
        checkWritable("addDataIndex");
        
        synchronized (writeLock)
        {   
            Index oldIndex = findIndex(name);
            
            int newIndexId = allocateIndexId();
            // Created with whatever flags the factory currently has, unlike addIndex, which forces
            // caching on.
            DataServer server = dataServerFactory.create(new File(directory, "index_" + newIndexId));
            
            Index newIndex = (multiValued 
                ? new BTreeMVDataIndex(server, name, keyType, keysPerPage, nodesPerPage, domain, domainUri, key, keyUri)
                : new BTreeDataIndex(server, name, keyType, keysPerPage, domain, domainUri, key, keyUri)
            );
            newIndex.id = newIndexId;
            (new DocumentIndexer(getFacade())).processIndex(newIndex);
            linkIndex(newIndex);
            
            if (oldIndex != null) {
                removeIndex(oldIndex);
            }
            else {
                saveMetaData();
            }
        }
    }
    
    /**
     * Creates or replaces a full-text index over every document, in the same order as addIndex:
     * fill, link, then remove the old one. language, country and wordIterator are passed as given
     * to FulltextIndex.
     */
    void addFulltextIndex(String name, 
                          short wordsPerPage, 
                          short nodesPerPage, 
                          String language, 
                          String country, 
                          String wordIterator, 
                          String domain,
                          String domainUri)
        throws DataServerException
    {
        checkWritable("addFulltextIndex");
        
        synchronized (writeLock)
        {
            Index oldIndex = findIndex(name);
            int newIndexId = allocateIndexId();
            DataServer server = dataServerFactory.create(new File(directory, "index_" + newIndexId));
            Index newIndex = new FulltextIndex(server, name, wordsPerPage, nodesPerPage, language, country, wordIterator, domain, domainUri);
            newIndex.id = newIndexId;
            (new DocumentIndexer(getFacade())).processIndex(newIndex);
            linkIndex(newIndex);
            
            if (oldIndex != null) {
                removeIndex(oldIndex);
            }
            else {
                saveMetaData();
            }
        }
    }
    
    /**
     * An unknown name does nothing and sends no events.
     */
    void removeIndexByName(String indexName)
    {
        checkWritable("removeIndex");
        
        synchronized (writeLock)
        {
            Index index = findIndex(indexName);
            
            if (index != null) {
                removeIndex(index);
            }
        }
    }
    
    /**
     * Runs a node query on one index. The filter handed to acquireFiltered allows a held lock only
     * when it is an IndexHolder for a different index name. A missing index returns without
     * calling visitor.
     */
    void selectNodes(final String indexName, final int kind, Object key1, Object key2, final Index.NodeVisitor visitor) {
        
        final LockManager.Filter filter = new LockManager.Filter() {
            public boolean allows(LockManager.Lock l) {
                return l instanceof IndexHolder && !((IndexHolder) l).index.name.equals(indexName);
            }
        }
        ;
        indexLock.acquireFiltered(filter);
        
        try {
            Index index = findIndex(indexName);
            
            if (index == null) {
                return;
            }
            
            PDOMCollectionSource source = new PDOMCollectionSource(this);
            
            // getCurrentDocId tells the index which document, if any, indexDocument is processing
            // at this moment.
            index.selectNodes(getCurrentDocId(), kind, key1, key2, source, visitor);
        } finally {
            indexLock.releaseFiltered(filter);
        }
    }

    /**
     * Same locking and missing-index handling as selectNodes; key1 and key2 are passed to the
     * index's selectKeys.
     */
    void selectKeys(final String indexName, Object key1, Object key2, final Index.KeyVisitor visitor) {
        LockManager.Filter filter = new LockManager.Filter() {
            public boolean allows(LockManager.Lock l) {
                return l instanceof IndexHolder && !((IndexHolder) l).index.name.equals(indexName);
            }
        }
        ;
        indexLock.acquireFiltered(filter);
        
        try {
            Index index = findIndex(indexName);
            
            if (index == null) {
                return;
            }
            
            index.selectKeys(getCurrentDocId(), key1, key2, visitor);
        } finally {
            indexLock.releaseFiltered(filter);
        }
    }
    
    /**
     * Pattern queries exist only on CollectionIndex. On any other kind of index the call does
     * nothing and visitor is never called.
     */
    void selectKeysLike(final String indexName, String pattern, final Index.KeyVisitor visitor) {
        LockManager.Filter filter = new LockManager.Filter() {
            public boolean allows(LockManager.Lock l) {
                return l instanceof IndexHolder && !((IndexHolder) l).index.name.equals(indexName);
            }
        }
        ;
        indexLock.acquireFiltered(filter);
        
        try {
            Index index = findIndex(indexName);
            
            if (index == null) {
                return;
            }
            
            if (index instanceof CollectionIndex) {
                ((CollectionIndex) index).selectPatternKeys(getCurrentDocId(), pattern, visitor);
            }
        } finally {
            indexLock.releaseFiltered(filter);
        }
    }
    
    /**
     * Like selectKeysLike, with acceptedHops passed to selectSimilarKeys; any other kind of index
     * yields no keys.
     */
    void selectKeysSimilar(final String indexName, 
                               String pattern, 
                               int acceptedHops, 
                               final Index.KeyVisitor visitor) 
    {
        LockManager.Filter filter = new LockManager.Filter() {
            public boolean allows(LockManager.Lock l) {
                return l instanceof IndexHolder && !((IndexHolder) l).index.name.equals(indexName);
            }
        }
        ;
        indexLock.acquireFiltered(filter);
        
        try {
            Index index = findIndex(indexName);
            
            if (index == null) {
                return;
            }
            
            if (index instanceof CollectionIndex) {
                ((CollectionIndex) index).selectSimilarKeys(getCurrentDocId(), pattern, acceptedHops, visitor);
            }
        } finally {
            indexLock.releaseFiltered(filter);
        }
    }
    
    /**
     * Opens the collection in directory when its __pdom_collection__ meta store exists; otherwise
     * it creates the directory and an empty store. Opening takes the lock file, commits an
     * unfinished meta transaction, loads the document index from md slot 0 and opens each index
     * listed in md slot 1.
     */
    PDOMCollectionImpl(final FileDataServerFactory dataServerFactory, 
                       final File directory, final boolean locking)
        throws DataServerException
    {
        boolean complete = false;
        try
        {
            this.dataServerFactory = dataServerFactory;
            this.directory = directory;
            this.locking = locking;
            // Read-only mode comes from the factory, so it must be set there before construction.
            this.readOnly = dataServerFactory.getOpenFileReadonly();
            pdomFactory = new PDOMFactory(dataServerFactory);
            
            File metaFile = new File(directory, "__pdom_collection__");
        
            if (metaFile.exists())
            {
                if (locking)
                {
                    int lockCount = 0;
                    String flock = metaFile.getAbsolutePath() + ".lock";
                    
                    while (true)
                    {
                        // Up to 11 tries, 100 ms apart. A null lock file means the lock is held
                        // elsewhere, and after the 11th miss the open fails, about one second of
                        // waiting in all. Example: success on the third try reports 200 ms.
                        lockFile = FileUtil.createLockFile(flock);
                        
                        if (lockFile != null)
                        {
                            if (lockCount > 0) {
                                System.err.println("Acquired lock successfully after " +  (lockCount * 100) + " ms");
                            }
                            break;
                        }
                        
                        if (lockCount++ >= 10)
                            throw new PDOMCollectionException("Could not acquire collection lock for: " + directory);
                        
                        try { Thread.sleep(100L); } catch (InterruptedException ignored) { }
                    }
                }
                
                boolean committed = false;
                
                metaStore = dataServerFactory.open(metaFile);
                    
                // state 2: unfinished transaction
                if (metaStore.getState() == 2)
                {
                    // Finishing the meta store's transaction first records in committed whether
                    // index stores found mid-transaction are committed below or rolled back.
                    metaStore.commit();
                    committed = true; 
                }
                    
                SegmentArray md = metaStore.get("md");
                // md holds two slots: 0 is the saved document index, and 1 is the index count
                // followed by one type/id pair per index.
                documentIndex = new BTreeVIndex(metaStore.get("docs"), md.read(0));
                
                Input in = md.read(1);
                int storedCount = in.readUInt(); 
                
                //
                // Open indices
                //
                
                boolean prevCfd = dataServerFactory.getCacheFileData();
                // Index stores are opened with file-data caching on, as addIndex creates them; the
                // previous flag is put back after the loop.
                dataServerFactory.setCacheFileData(true); 
                
                for (int i = 0; i < storedCount; i++)
                {
                    int indexType = in.readUInt();
                    int indexId = in.readUInt();
                    DataServer server = null;
                    Index opened = null;
                    
                    try {
                        server = dataServerFactory.open(new File(directory, "index_" + indexId));
                    }
                    catch (DataServerException ex) {
                        // An index whose file cannot be opened is skipped and stays out of the
                        // list, so the next saveMetaData drops it from md slot 1.
                        logger.error(this, "Error opening index_" + indexId + " (Skipping)", ex); 
                        continue;
                    }
                    
                    // committed=false means the meta store itself had no pending save, so an
                    // index's pending change is rolled back to match the stored meta-data.
                    if (server.getState() == 2)
                    {
                        if (committed)
                            server.commit();
                        else
                            server.rollback();
                    }
                    
                    // A store with an ix2 entry opens as a CollectionIndex whatever its stored
                    // type. Otherwise the stored type picks the class, and an unknown type leaves
                    // the index unopened.
                    if (server.get("ix2") != null) {
                        opened = new CollectionIndex(server, this);
                    }
                    else {
                        switch (indexType)  {
                            case Index.SV_DATA_INDEX: opened = new BTreeDataIndex(server); break;
                            case Index.MV_DATA_INDEX: opened = new BTreeMVDataIndex(server); break;
                            case Index.FULLTEXT_INDEX: opened = new FulltextIndex(server); break;
                        }
                    }
                    
                    if (opened != null) {
                        log("Opened Index: " + opened.name + '@' + indexId);
                        opened.id = indexId;
                        // Prepending here reverses the stored order.
                        opened.next = indexHead;
                        indexHead = opened;
                        indexCount++;
                    }
                }
                
                //
                // Restore previous state.
                //
                
                dataServerFactory.setCacheFileData(prevCfd);
            }
            else
            {
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                
                // A new collection takes its lock file once, without the retry loop used when
                // opening an existing one.
                if (locking)
                    lockFile = FileUtil.createLockFile(metaFile.getAbsolutePath() + ".lock");
                
                metaStore = dataServerFactory.create(metaFile);
                
                // Two empty slots reserve md 0 for the document index and md 1 for the index list
                // before saveMetaData writes them.
                SegmentArray md = metaStore.allocate("md");
                md.allocate();
                md.allocate();
                    
                // Keys are document names as strings; values are unsigned file ids.
                documentIndex = 
                        new BTreeVIndex(
                            metaStore.allocate("docs"), VType.STRING, (short) 64,
                            VType.UNSIGNED, false);
                    
                // The first save writes md slot 1 with an index count of 0, so a later open can
                // read the list.
                saveMetaData();
            }
            complete = true;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw new RuntimeException();
        }
        finally {
            // A failed open gives its lock file back, so that later opens can take it.
            if (!complete && lockFile != null) lockFile.delete();
        }
    }
    
    /**
     * Adds (insert=true) or removes (insert=false) one document's entries in every linked index,
     * and does nothing when no index is linked. The base value passed is did in the high 32 bits:
     * did 5 gives 5 << 32 = 21474836480, with the low 32 bits zero.
     */
    void indexDocument(String name, PDOM pdom, int did, boolean insert)
    {
        if (indexCount > 0) {
            // The same indexer object is started on a new thread and is also driven by
            // processDocument on this thread.
            final DocumentIndexer indexer = new DocumentIndexer(getFacade());
            (new Thread(indexer)).start();
            
            // currentDocId holds did for the whole pass, so selects that run at the same time pass
            // this id to the index.
            setCurrentDocId(did);
            // The cast comes before the shift; an int shifted by 32 would come out unchanged,
            // because Java masks int shift counts to five bits.
            indexer.processDocument(pdom, name, indexHead, (long) did << 32, insert);
            resetCurrentDocId();
        }
    }
    
    /**
     * Commits the document index, the index list and every dirty index. The order is: write "md",
     * prepare the indices, commit the meta store, then commit the indices. The constructor's
     * recovery relies on this order, since it commits pending indices only when the meta store
     * itself had to be committed. Errors are logged and thrown as PDOMCollectionException, so
     * callers stop before they delete a file that the stored meta-data may still name.
     */
    final void saveMetaData()
    {
        try
        {
            Output out = new Output();
            SegmentArray md = metaStore.get("md");
            
            // Slot 0 is rewritten only when the document index has unsaved changes.
            if (documentIndex.isDirty()) {
                documentIndex.saveChanges();
                documentIndex.writeTo(out);
                md.write(0, out);
                log("saved document index");
            }
            
            // Rewinds the buffer so slot 1 receives only the index list and not the document index
            // bytes written before.
            out.seek(0);
            
            // Example: two indexes give the count 2, then type, id, type, id, starting at the head
            // of the list.
            out.writeUInt(indexCount);
            
            for (Index i = indexHead; i != null; i = i.next)
            {
                out.writeUInt(i.getType());
                out.writeUInt(i.id);
            }
            
            md.write(1, out);
            
            //
            // indices first (could delete data)
            //
            
            for (Index index = indexHead; index != null; index = index.next)
            {   
                if (index.dirty) {
                    index.prepareToCommit();
                    log("p2c index:" + index.name);
                }
            }
            
            metaStore.prepareToCommit();
            metaStore.commit();
            log("committed meta-data");
            
            for (Index index = indexHead; index != null; index = index.next)
            {
                if (index.dirty) {
                    index.commit();
                    log("committed index:" + index.name);
                }

                index.dirty = false;
            }
        }
        catch (IOException | DataServerException ex) {
            logger.error(this, "save() failed: " + ex, ex);
            throw new PDOMCollectionException("save() failed: " + ex);
        }
    }
    
    /**
     * Each call returns a new PDOMCollection wrapper; events carry one of these as their source.
     */
    synchronized PDOMCollection getFacade() {
        return new PDOMCollection(this);
    }
    
    /**
     * When garbage collection reaches an impl, it is handed to the factory's close.
     */
    protected void finalize() {
        PDOMCollectionFactory.close(this);
    }
    
    public String toString() {
        return "PDOM-Collection(" + directory + ")";
    }
    
    /**
     * Returns "", ";readonly", ";defragmenting" or both together, each flag with a leading
     * semicolon.
     */
    String getStatusFlags()
    {
        String flags = "";

        if (readOnly) flags += ";readonly";
        if (defragmenting) flags += ";defragmenting";
        
        return flags;
    }
    
    /**
     * Closes the meta store, then every index, then deletes the lock file. metaStore is set to
     * null in every case.
     */
    void close()
    {
        try {
            // A meta store that fails to close does not keep the indices open or the lock file.
            try {
                metaStore.close();
            }
            catch (DataServerException ex) {
                ex.printStackTrace();
            }
            
            for (Index index = indexHead; index != null; index = index.next) {
                index.close();
            }
            
            // After a failed first delete, up to 10 more tries are made 100 ms apart, and
            // lockCount counts them. Example: if the third retry deletes the file, the message
            // reports 3 attempts.
            if (locking && lockFile != null && lockFile.exists()) {
                if (!lockFile.delete()) {
                    int lockCount = 0;
                    
                    do {
                        try { Thread.sleep(100L); } catch (InterruptedException ignored) {}
                    }
                    while (++lockCount <= 10 && !lockFile.delete());
                    
                    if (lockFile.exists()) {
                        System.err.println("Could not delete lock file: " + lockFile);
                    }
                    else {
                        System.err.println("Required " + lockCount + " attempts to delete lock file: " + lockFile);
                    }
                }
            }
        }
        catch (DataServerException ex) {
            ex.printStackTrace();
        }
        finally {
            metaStore = null;
        }
    }
    
    private void notImplemented()
    {
        throw new RuntimeException("Not implemented");
    }
    
    synchronized File getDirectory() {
        return directory;
    }
    
    /**
     * Renames an index when oldName exists and newName is free, holding writeLock and all of
     * indexLock. It returns false and saves nothing otherwise. newName is interned so that
     * findIndex and lookupIndex, which compare by identity, find it after the rename.
     */
    boolean renameIndex(String oldName, String newName) {
        checkWritable("renameIndex");
        
        synchronized (writeLock) {
            boolean result = false;
            indexLock.acquireAll();
            
            try {
                newName = newName.intern();
                
                Index index = lookupIndex(oldName);
                
                if (index != null && lookupIndex(newName) == null) {
                    index.setName(newName);
                    saveMetaData();
                    result = true;
                }
            } finally {
                indexLock.release();
            }
            
            return result;
        }
    }
    
    /**
     * Moves the file id from oldName to newName when oldName exists and newName is free. The
     * document file keeps its id, so no index is rebuilt here. The cache entry for the id is
     * dropped so that getDocumentName then finds the new name.
     */
    boolean renameDocument(String oldName, String newName) {
        checkWritable("renameDocument");
        
        synchronized (writeLock) {
            boolean result = false;
            documentLock.acquireAll();
            
            try {
                Object value = documentIndex.get(oldName);
                
                if (value != null && documentIndex.get(newName) == null) {
                    documentIndex.remove(oldName);
                    documentIndex.put(newName, value);
                    nameCache.remove(value);
                    saveMetaData();
                    result = true;
                }
            } finally {
                documentLock.release();
            }
            
            return result;
        }
    }

    /**
     * Collects every document name into a new Vector under a shared document lock. The Vector is a
     * snapshot that later adds and removals do not change.
     */
    Vector listDocumentNames()
    {
        final Vector v = new Vector();
        
        documentLock.acquireShared();
        
        try {
            documentIndex.acceptKeys(null, null, new Visitor() {
                public boolean visit(Object key) {
                    v.addElement(key);
                    return false;
                }
            }
            );
        } finally {
            documentLock.releaseShared();
        }
        
        return v;
    }
    
    int documentCount()
    {
        // Size of documentIndex, read without a lock.
        return documentIndex.size();
    }
    
    /**
     * Returns an open PDOM that the caller must release, or null when the name is unknown or its
     * file fails to open.
     */
    PDOM getDocument(String name)
    {
        Object docId = documentIndex.get(name);
        if (docId == null) return null;
        
        return openDocument(name, (Integer) docId);
    }
    
    /**
     * Writes a document to a StreamResult, DOMResult or SAXResult; any other Result type writes
     * nothing. The PDOM is released in every case, and any failure is rethrown as
     * PDOMCollectionException naming the document.
     */
    final void exportDocument(String name, Result result)
    {   
        PDOM pdom = getDocument(name);
        
        if (pdom == null) {
            throw new PDOMCollectionException("Document: " + name + " does not exist!");
        }
        
        try {   
            if (result instanceof StreamResult) {
                StreamResult sr = (StreamResult) result;
                
                OutputStream o = null;
                Writer w = null;
                
                // The result's output stream comes first, then its writer, then its system id,
                // which is opened as a file path.
                if (sr.getOutputStream() != null) {
                    o = sr.getOutputStream();
                }
                else if (sr.getWriter() != null) {
                    w = sr.getWriter();
                }
                else if (sr.getSystemId() != null) {
                    o = new BufferedOutputStream(new FileOutputStream(new File(sr.getSystemId())));
                }
                
                SerializerFactory sf = SerializerFactory.newInstance("XML");
                Serializer s = null;
                    
                // Byte output gets UTF-8 with an XML declaration; writer output gets no
                // declaration.
                if (o != null) {
                    sf.setMimeEncoding("UTF-8");
                    sf.setWriteProlog(true);
                    s = sf.newSerializer(o);
                }
                else {
                    sf.setWriteProlog(false);
                    s = sf.newSerializer(w);
                }
                    
                try {
                    s.write(pdom.getDocument());
                }
                finally {
                    s.close();
                }
            }
            else if (result instanceof DOMResult) {
                Node n = ((DOMResult) result).getNode();
                Document ds = n.getOwnerDocument();
                
                // A Document node has no owner document, so the node itself is used when it is a
                // document.
                if (ds == null && n.getNodeType() == Node.DOCUMENT_NODE) {
                    ds = (Document) n;
                }
                
                if (ds == null) {
                    throw new PDOMCollectionException(
                        "Could not obtain owner document for DOM node!");
                }
                
                // Each top-level child of the PDOM is deep-imported into the target document and
                // appended in order.
                for (Node i = pdom.getDocument().getFirstChild();
                     i != null;
                     i = i.getNextSibling())
                {
                    n.appendChild(ds.importNode(i, true));
                }
            }
            else if (result instanceof SAXResult) {
                // An identity transformer sends the PDOM tree as SAX events into the result's
                // handler.
                TransformerFactory f = TransformerFactory.newInstance();
                Transformer t = f.newTransformer();
                t.transform(new DOMSource(pdom.getDocument()), result);
            }
        }
        catch (Exception ex) {
            throw new PDOMCollectionException("Copying '" + name + "' failed: " + ex);
        }
        finally {
            pdom.release();
        }
    }
    
    /**
     * Opens pdom_<did> and tags its document with this collection, the name and the id; a null
     * name is looked up by id first. Any failure returns null instead of throwing.
     */
    final PDOM openDocument(String name, int did) {
        try {
            PDOM pdom = pdomFactory.open(new File(directory, "pdom_" + did));
            
            if (name == null) {
                name = getDocumentName(did);
            }
            
            PDomUtil.setDocumentProperty(pdom.getDocument(), this, name, did);
            return pdom;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Same lookup as lookupIndex, done under a shared index lock.
     */
    Index getIndex(String name)
    {
        indexLock.acquireShared();
        
        try {
            return lookupIndex(name);
        } finally {
            indexLock.releaseShared();
        }
    }
    
    /**
     * Takes no lock of its own; getIndex holds the shared lock and renameIndex holds all of
     * indexLock.
     */
    Index lookupIndex(String name) {
        //
        // index names are interned, so they are compared by identity.
        //
        
        name = name.intern();
        
        Index nextIndex = indexHead;
        
        while (nextIndex != null) {
            if (nextIndex.name == name) {
                return nextIndex;
            }
            
            nextIndex = nextIndex.next;
        }
        
        return null;
    }
    
    /**
     * Copies the list into an array sized by indexCount, starting at the head, under a shared
     * lock.
     */
    Index[] getIndexes() {
        indexLock.acquireShared();
        
        try {
            Index[] found = new Index[indexCount];
            Index next = indexHead;
            
            int counter = 0;
            
            while (next != null) {
                found[counter++] = next;
                next = next.next;
            }
            
            return found;
        } finally {
            indexLock.releaseShared();
        }
    }
    
    /**
     * Adding the same listener object twice is ignored; listeners are compared by identity.
     */
    final void addListener(PDOMCollectionListener listener)
    {
        synchronized (listenerLock)
        {
            for (ListenerNode p = listenerHead; p != null; p = p.next)
            {
                if (p.listener == listener)
                    return;
            }
            
            ListenerNode p = new ListenerNode();
            p.listener = listener;
            p.next = listenerHead;
            listenerHead = p;
        }
    }
    
    /**
     * Unlinks the first node that holds listener; an unknown listener is ignored.
     */
    final void removeListener(PDOMCollectionListener listener) 
    {
        synchronized (listenerLock)
        {
            ListenerNode prev = null;
            
            for (ListenerNode p = listenerHead; p != null; p = p.next)
            {
                if (p.listener == listener)
                {
                    if (prev == null)
                        listenerHead = p.next;
                    else
                        prev.next = p.next;
                    
                    return;
                }
                
                prev = p;
            }
        }
    }
    
    /**
     * Stamps the event's start time, then calls listeners newest first. A RuntimeException from
     * one listener is printed and ends the walk, so the listeners after it get no call.
     */
    final void notifyStart(PDOMCollectionEvent evt) {
        synchronized (listenerLock)
        {
            ListenerNode n = listenerHead;

            try 
            {
                evt.setStartTime();
                
                while (n != null) {
                    n.listener.notifyStart(evt);
                    n = n.next;
                }
            }
            catch (RuntimeException ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Same walk as notifyStart without the time stamp; here too, a listener that throws stops the
     * rest.
     */
    final void notifyProgress(PDOMCollectionEvent evt) {
        synchronized (listenerLock)
        {
            ListenerNode n = listenerHead;

            try 
            {
                while (n != null) {
                    n.listener.notifyProgress(evt);
                    n = n.next;
                }
            }
            catch (RuntimeException ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Same walk for errors; the event already carries its error text from setError.
     */
    final void notifyError(PDOMCollectionEvent evt) {
        synchronized (listenerLock)
        {
            ListenerNode n = listenerHead;

            try 
            {
                while (n != null) {
                    n.listener.notifyError(evt);
                    n = n.next;
                }
            }
            catch (RuntimeException ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Same walk for completion; an exception from one listener ends the walk here as well.
     */
    final void notifyDone(PDOMCollectionEvent evt) {
        synchronized (listenerLock)
        {
            ListenerNode n = listenerHead;

            try 
            {
                while (n != null) {
                    n.listener.notifyDone(evt);
                    n = n.next;
                }
            }
            catch (RuntimeException ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Node of the singly linked listener list.
     */
    static class ListenerNode {
        PDOMCollectionListener listener;
        ListenerNode next;
    };
    
    int getProgressNotificationTime() {
        return progressNotificationTime;
    }
    
    /**
     * No range check is made; the value is stored as given.
     */
    void setProgressNotificationTime(int time) {
        progressNotificationTime = time;
    }
    
    /**
     * Lock token that putDocumentId takes for a name and its new file id.
     */
    static class NameIdKey implements LockManager.Lock
    {
        String name;
        int id;

        NameIdKey(String name, int id)
        {
            this.name = name;
            this.id = id;
        }
    }
    
    /**
     * Lock token that removeDocumentId takes for a name and its old file id.
     */
    static class NameIdLock implements LockManager.Lock
    {
        String name;
        int id;

        NameIdLock(String name, int id)
        {
            this.name = name;
            this.id = id;
        }
    }
}
