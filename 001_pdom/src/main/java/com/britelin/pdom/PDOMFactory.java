package com.britelin.pdom;

import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerException;
import com.britelin.ds.fds.FileDataServerFactory;

import java.io.File;
import java.net.URI;

/**
 * Opens and creates PDOM files through a {@link FileDataServerFactory}.
 */
public class PDOMFactory {

    final FileDataServerFactory dataServerFactory;

    /**
     * @param dataServerFactory the factory of the underlying files;
     *        null means a default FileDataServerFactory.
     */
    public PDOMFactory(FileDataServerFactory dataServerFactory) {
        // A null argument falls back to a default factory, so dataServerFactory is never null.
        this.dataServerFactory = dataServerFactory != null ? dataServerFactory : new FileDataServerFactory();
    }

    /**
     * Opens a PDOM file.
     * @throws DataServerException if the file cannot be opened or is not a PDOM.
     */
    public PDOM open(File file) throws DataServerException {
        return open(dataServerFactory.open(file));
    }

    /** Creates a new, empty PDOM file, replacing an existing file. */
    public PDOM create(File file) throws DataServerException {
        DataServer dataServer = dataServerFactory.create(file);
        // If building the empty document fails, the newly created file is closed before the error
        // is rethrown, so its handle is not left open.
        try {
            return new PDOM(new PDocument(dataServer, true, false));
        }
        catch (RuntimeException | DataServerException e) {
            dataServer.close();
            throw e;
        }
    }

    /** Opens the PDOM named by a URI as given by {@link PDOM#getURI}, with or without "pdom:". */
    public PDOM openFromURI(String uri) throws DataServerException {
        // "pdom:" is 5 characters, so "pdom:/tmp/a.pdom" gives "/tmp/a.pdom".
        String location = uri.startsWith("pdom:") ? uri.substring(5) : uri;
        // A "file:" location is read as a URI, so escapes such as %20 are decoded; anything else
        // is a plain path.
        File file = location.startsWith("file:") ? new File(URI.create(location)) : new File(location);
        return open(file);
    }

    final PDOM open(DataServer dataServer) throws DataServerException {
        try {
            return new PDOM(new PDocument(dataServer));
        }
        catch (RuntimeException e) {
            dataServer.close();
            throw new DataServerException("Not a PDOM: " + dataServer.getURI(), e);
        }
        catch (DataServerException e) {
            dataServer.close();
            throw e;
        }
    }

    /** Closes (or deletes) the file of a document; the document is unusable afterwards. */
    static void close(PDocument doc, boolean delete) throws DataServerException {
        try {
            doc.closeOrDelete(delete);
        }
        finally {
            // The data server is cleared even when closing throws, so the document cannot reach
            // the file afterwards.
            doc.dataServer = null;
        }
    }
}
