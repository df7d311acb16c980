// A small working replacement for the maker's JAXP library, written from this project's calls.
package com.britelin.jaxp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Writes DOM nodes as markup to a stream or writer, through the JDK's identity transformer.
 * close() flushes and closes the target.
 */
public class Serializer {

    final Transformer transformer;

    final OutputStream out;

    final Writer writer;

    Serializer(SerializerFactory factory, OutputStream out, Writer writer) throws TransformerException {
        this.out = out;
        this.writer = writer;
        transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, factory.method);
        transformer.setOutputProperty(OutputKeys.ENCODING, factory.mimeEncoding);
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, factory.writeProlog ? "no" : "yes");
    }

    public void write(Node node) throws TransformerException {
        transformer.transform(new DOMSource(node),
                out != null ? new StreamResult(out) : new StreamResult(writer));
    }

    public void close() throws IOException {
        if (out != null) {
            out.close();
        } else {
            writer.close();
        }
    }
}
