package com.britelin.pdom.collection;

/**
 * 
 * Notification of certain events dealing with the PDOMCollection operations.
 */
public interface PDOMCollectionListener {

    /**
     * Invoked when the collection process starts.
     */
    public abstract void notifyStart( PDOMCollectionEvent evt );

    /**
     * Invoked when the collection process makes some progress.
     */
    public abstract void notifyProgress( PDOMCollectionEvent evt );

    /**
     * Invoked when the collection process reports an error.
     */
    public abstract void notifyError( PDOMCollectionEvent evt );

    /**
     * Invoked when the collection process ends.
     */
    public abstract void notifyDone( PDOMCollectionEvent evt );
}
