// A small working replacement for the maker's JAXP library, written from this project's calls.
package com.britelin.jaxp;

import java.io.OutputStream;
import java.io.Writer;

/**
 * Makes serializers for one output method ("XML"), with the encoding and XML declaration set
 * on the factory.
 */
public class SerializerFactory {

    final String method;

    String mimeEncoding = "UTF-8";

    boolean writeProlog = true;

    SerializerFactory(String method) {
        this.method = method;
    }

    public static SerializerFactory newInstance(String method) {
        return new SerializerFactory(method.toLowerCase());
    }

    public void setMimeEncoding(String mimeEncoding) {
        this.mimeEncoding = mimeEncoding;
    }

    /** Whether the XML declaration is written. */
    public void setWriteProlog(boolean writeProlog) {
        this.writeProlog = writeProlog;
    }

    public Serializer newSerializer(OutputStream out) throws javax.xml.transform.TransformerException {
        return new Serializer(this, out, null);
    }

    public Serializer newSerializer(Writer writer) throws javax.xml.transform.TransformerException {
        return new Serializer(this, null, writer);
    }
}
