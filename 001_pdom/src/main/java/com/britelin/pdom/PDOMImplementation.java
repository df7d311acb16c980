package com.britelin.pdom;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.DOMException;

/**
 * The DOMImplementation of PDOM documents (DOM Level 2 Core). Documents are
 * made by {@link PDOMFactory}, not here.
 */
class PDOMImplementation implements DOMImplementation {

    /** "XML" and "Core" in the versions 1.0 and 2.0 (or no version). */
    static boolean supportsFeature(String feature, String version) {
        // A null feature is never supported.
        if (feature == null) return false;
        // Feature names ignore case, but versions must match exactly. "core" with "2.0" is
        // supported; "Core" with "3.0" is not.
        if (!feature.equalsIgnoreCase("XML") && !feature.equalsIgnoreCase("Core")) return false;
        return version == null || version.length() == 0
            || version.equals("1.0") || version.equals("2.0");
    }

    public boolean hasFeature(String feature, String version) {
        return supportsFeature(feature, version);
    }

    /** Returns a DocType node that is not yet bound to a document. */
    public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId) {
        return new PDocTypeNode(qualifiedName, publicId, systemId);
    }

    /** A PDOM document needs a file: use {@link PDOMFactory#create}. */
    public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) {
        // This always throws NOT_SUPPORTED_ERR, because a PDOM document cannot exist without a
        // file.
        throw new PDOMException(DOMException.NOT_SUPPORTED_ERR, "use PDOMFactory.create(File)");
    }

    public Object getFeature(String feature, String version) {
        // The implementation itself serves as the feature object for every supported feature.
        return supportsFeature(feature, version) ? this : null;
    }
}
