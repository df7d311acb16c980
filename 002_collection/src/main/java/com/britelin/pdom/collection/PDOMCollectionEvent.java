package com.britelin.pdom.collection;

import java.util.EventObject;

/**
 * This class holds a snap shot of the collection status for notification.
 */
public class PDOMCollectionEvent extends EventObject {

    static final long now() {
	return System.currentTimeMillis();
    }

    private PDOMCollection collection = null;
    int operation;
    /**
     * Starts at 1 rather than 0, so a ratio of processed to total never divides by zero before the
     * total is set.
     */
    long total_to_process = 1;
    long processed;
    String curdoc;
    String curix;
    String curerr;
    /**
     * Set when the event is created; setStartTime() can restart the clock before the operation
     * really begins.
     */
    long stime = now();

    public PDOMCollectionEvent( PDOMCollection source, int operation ) {
	super( source );
	collection = source;
	this.operation = operation;
    }

    public static final int OP_DOCUMENT_CREATE = 0;
    public static final int OP_DOCUMENT_REMOVE = 1;
    public static final int OP_DOCUMENT_TRAVERSAL = 2;
    public static final int OP_INDEX_CREATE = 3;
    public static final int OP_INDEX_REMOVE = 4;

    public PDOMCollection getPDOMCollection() {
	return collection;
    }

    public int getOperation() {
	return operation;
    }

    void setTotalToProcess( long total_to_process ) {
	this.total_to_process = total_to_process;
    }

    void setProcessed( long processed ) {
	this.processed = processed;
    }

    /**
     * @return the total number of items to process
     */
    public long getTotalToProcess() {
	return total_to_process;
    }

    /**
     * @return the total number of items so far processed
     */
    public long getProcessed() {
	return processed;
    }

    void setCurrentDocument( String curdoc ) {
	this.curdoc = curdoc;
    }

    /**
     * @return the current document that has been processed or null
     */
    public String getCurrentDocument() {
	return curdoc;
    }

    void setCurrentIndex( String curix ) {
	this.curix = curix;
    }

    /**
     * @return the current index that is in the process of handling or null
     */
    public String getCurrentIndex() {
	return curix;
    }

    void setError( String curerr ) {
	this.curerr = curerr;
    }

    /**
     * @return an error that occured and has been reported
     */
    public String getError() {
	return curerr;
    }

    void setStartTime() {
	stime = now();
    }

    public long getStartTime() {
	return stime;
    }

    public long getElapsedTime() {
	// Wall-clock milliseconds, so this can jump if the system clock is changed.
	return now() - stime;
    }
}
