package com.britelin.pdom.collection;

/**
 * An exception that can occur when using a <code>PDOMCollection</code>.
 * 
 * @see PDOMCollection
 */
public class PDOMCollectionException extends RuntimeException {

    /**
     * Package-private: callers only catch this exception. It is unchecked, so facade methods need
     * not declare it.
     */
    PDOMCollectionException( String message ) {
	super( message );
    }
}
