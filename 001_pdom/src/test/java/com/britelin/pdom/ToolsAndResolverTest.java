/*
 * Drives Tools.main as a command-line tool with its output captured, and runs an XSLT stylesheet
 * that loads a PDOM through PDOMURIResolver using the URI from PDOM.getURI. The parse helper
 * creates doc.pdom in the temp dir, fills it from a string, commits it and leaves it open for the
 * caller to release.
 */
package com.britelin.pdom;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class ToolsAndResolverTest {

    @TempDir
    File dir;

    PDOM parse(String xml) throws Exception {
        PDOM pdom = new PDOMFactory(null).create(new File(dir, "doc.pdom"));
        new PDOMParserFactory().newParser().parse(new InputSource(new StringReader(xml)), pdom);
        pdom.commit();
        return pdom;
    }

    static String run(String... args) {
        // Both streams go into one buffer, so the assertions search the combined output; the
        // finally block restores them even if Tools.main throws.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (PrintStream capture = new PrintStream(buffer, true)) {
            System.setOut(capture);
            System.setErr(capture);
            Tools.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString();
    }

    @Test
    void verifyAndUpdateFromTheCommandLine() throws Exception {
        PDOM parsed = parse("<r><a x='1'>t</a><b/></r>");
        Element r = parsed.getDocument().getDocumentElement();
        // Removing the first child, with its attribute and text, before committing means the
        // verified file contains a deletion.
        r.removeChild(r.getFirstChild());
        parsed.commit();
        parsed.release();
        File pdom = new File(dir, "doc.pdom");
        File xml = new File(dir, "doc.xml");
        // doc.xml holds plain XML, not a PDOM, so verify-pdom is expected to report that opening
        // it failed while the real file reports "PDOM OK".
        Files.writeString(xml.toPath(), "<r/>");

        String out = run("verify-pdom", pdom.getPath(), xml.getPath());
        assertTrue(out.contains("PDOM OK"), out);
        assertTrue(out.contains("Opening '" + xml + "' failed"), out);

        out = run("update-pdom", pdom.getPath());
        assertTrue(out.contains("up-to-date"), out);
        assertTrue(Tools.verifyPDOM(pdom, false));

        // A missing file argument and an unknown command both print the usage text.
        assertTrue(run("verify-pdom").contains("Usage"), "no file");
        assertTrue(run("check", pdom.getPath()).contains("Usage"), "unknown command");
    }

    @Test
    void xsltReadsPdomUrisThroughTheResolver() throws Exception {
        PDOM pdom = parse("<r><a x='1'>one</a><a x='2'>two</a></r>");
        String uri = pdom.getURI();
        // The node id of the second a is appended as a "#id" fragment to the PDOM URI in the
        // stylesheet.
        int second = PDOM.getNodeId(pdom.getDocument().getElementsByTagName("a").item(1));
        pdom.release();
        String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:output method='text'/>"
            + "<xsl:template match='/'>"
            + "<xsl:value-of select=\"count(document('" + uri + "')//a)\"/>:"
            + "<xsl:value-of select=\"document('" + uri + "#" + second + "')/*/@x\"/>"
            + "</xsl:template></xsl:stylesheet>";
        PDOMURIResolver resolver = new PDOMURIResolver();
        TransformerFactory tf = TransformerFactory.newInstance();
        tf.setURIResolver(resolver);
        Transformer t = tf.newTransformer(new StreamSource(new StringReader(xsl)));
        // The same resolver is set on the factory and on the transformer.
        t.setURIResolver(resolver);
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new StringReader("<in/>")), new StreamResult(out));
        // Expected output: a count of 2 a elements, then the value 2 read through the node id of
        // the second a.
        assertEquals("2:2", out.toString());
        // An id that matches no node in this small document resolves to null.
        assertNull(resolver.resolveURI(uri + "#999999", null));
    }
}
