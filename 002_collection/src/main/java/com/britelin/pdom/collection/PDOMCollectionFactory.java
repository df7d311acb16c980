package com.britelin.pdom.collection;

import com.britelin.ds.DataServerException;
import com.britelin.ds.fds.FileDataServerFactory;
import com.britelin.util.ObjectCache;
import com.britelin.util.io.FileUtil;
import com.britelin.util.logging.Logger;

import java.io.File;

/**
 * Factory to access as well as create a <code>PDOMCollection</code>.
 *
 * @see PDOMCollection
 * @see PDOMCollectionException
 */
public class PDOMCollectionFactory {

    static final Logger logger = Logger.getLogger( "com.britelin.pdom.collection" );

    /**
     * Keyed by directory path, so every open facade on one directory shares a single
     * PDOMCollectionImpl.
     */
    static final ObjectCache cached_collections = new ObjectCache();

    static void _register( File location, PDOMCollectionImpl impl ) {
	synchronized( cached_collections ) {
	    // Registering a second implementation for the same path would split the collection state,
	    // so it is rejected.
	    if( cached_collections.get( location.getAbsolutePath() ) != null )
		throw new RuntimeException( "! Collection already cached" );
	    cached_collections.put( location.getAbsolutePath(), impl );
	}
    }

    static void _unregister( PDOMCollection collection ) {
    }

    static PDOMCollection getPDOMCollection( PDOMCollectionImpl impl ) {
	return new PDOMCollection( impl );
    }

    boolean readonly;
    boolean use_locking = true;
    FileDataServerFactory dataServerFactory = new FileDataServerFactory();

    /**
     * Creates a new PDOMCollection instance for the given directory.
     * @param dir the directory to manage
     * @return the new PDOMCollection instance or null if the directory already exists
     * */
    public PDOMCollection create( File dir ) throws DataServerException {
	if( dir == null )
	    return null;
	// Normalized before use as a key, so different spellings of one path map to the same cache
	// entry.
	dir = FileUtil.normalize( dir );
	// create() never reuses or overwrites an existing directory; open() is for that.
	if( dir.exists() ) {
	    logger.warning( this, "create() - Directory already exists:"+dir, null );
	    return null;
	}

	PDOMCollection coll;
	synchronized( cached_collections ) {
	    PDOMCollectionImpl impl = new PDOMCollectionImpl( new FileDataServerFactory(), dir, use_locking );
	    cached_collections.put( dir.getAbsolutePath(), impl );
	    if( logger.logInfo() )
		logger.info( this, "created: "+impl, null );
	    coll = new PDOMCollection( impl );
	}
	return coll;
    }

    /**
     * Opens an existing PDOMCollection for the given directory.
     * @param dir the directory to use for this collection
     * @return the new PDOMCollection instance or null if the directory does not exist
     * */
    public PDOMCollection open( File dir ) throws DataServerException, PDOMCollectionException {
	if( dir == null )
	    return null;
	dir = FileUtil.normalize( dir );
	if( !dir.exists() )
	    return null;

	PDOMCollection coll;
	synchronized( cached_collections ) {
	    // A cached implementation is reused, and a new facade is handed out for it.
	    PDOMCollectionImpl impl = (PDOMCollectionImpl)cached_collections.get( dir.getPath() );
	    if( impl == null ) {
		// poll every 20 millis while the path is busy
		while( cached_collections.isBusy( dir.getPath() ) ) {
		    try {
			// Uses wait() rather than sleep() so that the cache monitor is released while waiting
			// and the busy path can be freed.
			cached_collections.wait( 20 );
		    }
		    catch( InterruptedException ex ) {
			Thread.currentThread().interrupt();
			throw new PDOMCollectionException( "open() interrupted while waiting for: "+dir );
		    }
		}

		// A directory without the collection data file is not treated as a collection.
		if( !new File( dir, PDOMCollection.COLLECTION_DATA_FILE ).exists() ) {
		    logger.warning( this, "open() - Directory does not exist: "+dir, null );
		    return null;
		}

		FileDataServerFactory server_factory = new FileDataServerFactory();
		// Only open() applies the read-only flag; create() always uses a default factory.
		server_factory.setOpenFileReadonly( readonly );
		impl = new PDOMCollectionImpl( server_factory, dir, use_locking );
		coll = new PDOMCollection( impl );
		if( logger.logInfo() )
		    logger.info( coll, "Opened", null );
		cached_collections.put( dir.getPath(), impl );
	    }
	    else {
		coll = new PDOMCollection( impl );
		if( logger.logInfo() )
		    logger.info( coll, "Re-Opened", null );
	    }
	}
	return coll;
    }

    /**
     * @return the state of creating/opening the collection in read only mode
     * */
    public boolean getOpenReadOnly() {
	return readonly;
    }

    /**
     * Sets the readonly flag used when opening a PDOMCollection.
     * @see PDOMCollection#isReadOnly()
     * */
    public void setOpenReadOnly( boolean readonly ) {
	this.readonly = readonly;
    }

    /**
     * Returns the state if locking for this collection will be used. The default value is <code>true</code>.
     */
    public boolean isCollectionLockingEnabled() {
	return use_locking;
    }

    /**
     * Sets the state if locking for this collection will be used.
     * @see #isCollectionLockingEnabled()
     */
    public void setCollectionLockingEnabled( boolean use_locking ) {
	this.use_locking = use_locking;
    }

    public static File getCollectionLockFile( File dir ) {
	return getLockFile( FileUtil.normalize( dir ) );
    }

    static File getLockFile( File idir ) {
	return new File( idir, PDOMCollection.COLLECTION_DATA_FILE+".lock" );
    }

    static void close( PDOMCollectionImpl impl ) {
	synchronized( cached_collections ) {
	    // already closed
	    if( impl.metaStore == null )
		return;
	    cached_collections.remove( impl.directory.getAbsolutePath() );
	    impl.close();
	}
    }
}
