/*
 * Builds PDOMParser instances over a JAXP SAXParserFactory, with class-wide defaults read once
 * from Config when the class loads. createFactory instantiates the configured factory class or
 * falls back to the JAXP default, then makes it namespace aware and applies the configured feature
 * lists. Each instance copies the defaults into its own fields, which the setters and the generic
 * feature and property methods change, and newParser passes their current values to every parser
 * it creates. Whitespace policy strings are interned and compared by identity against the SAX2PDOM
 * constants, and unknown values fall back to PRESERVE_ALL_WS.
 */
package com.britelin.pdom;

import com.britelin.config.Config;
import com.britelin.util.ClassUtil;
import com.britelin.util.logging.Logger;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Creates instances of a {@link PDOMParser}.
 * The mechanics used to access an underlying SAX engine corresponds to
 * the JAXP mechanism for creating SAX parsers.
 */
public class PDOMParserFactory {

    /**
     * Initialized before the static block below, which may log through logWarningMessage while the
     * class is still loading.
     */
    final static Logger logger = PDOM.log;

    /**
     * Serves as both the Config key prefix and the log source for everything in this class.
     */
    final static String className = "com.britelin.pdom.PDOMParserFactory";

    static String saxParserFactoryClass = Config.getString(
        className, "SAXParserFactory",
        "com.britelin.jaxp.SAXParserFactoryImpl" );

    /**
     * Semicolon-separated SAX feature URIs; an empty setting yields an empty array, so no feature
     * is touched.
     */
    static String[] disabledFeatures = splitFeatures(
        Config.getString(className, "SAXParserFactory.disabled-features", "") );

    static String[] enabledFeatures = splitFeatures(
        Config.getString(className, "SAXParserFactory.enabled-features", "") );

    static boolean createDTDNodesDefault = Config.getBoolean(
        className, "CreateDTDNodes", false );

    static boolean createEntityReferenceNodesDefault = Config.getBoolean(
        className, "CreateEntityReferenceNodes", false );

    /**
     * Interning the configured value lets the identity checks match the SAX2PDOM literals; for
     * example, a configured "skip-all-ws" interns to the same object as SKIP_ALL_WS.
     */
    static String whitespacePolicyDefault;
    static {
        String ws = Config.getString(className, "WhitespacePolicy",
                                  SAX2PDOM.PRESERVE_ALL_WS).intern();
        if (ws == SAX2PDOM.SKIP_ALL_WS) {
            whitespacePolicyDefault = ws;
        }
        else if (ws == SAX2PDOM.SKIP_IGNOREABLE_WS) {
            whitespacePolicyDefault = ws;
        }
        else if (ws == SAX2PDOM.PRESERVE_ALL_WS) {
            whitespacePolicyDefault = ws;
        }
        else {
            // Any unrecognized configured value is replaced rather than passed on, so parsers only
            // ever receive one of the three constants.
            whitespacePolicyDefault = SAX2PDOM.PRESERVE_ALL_WS;
            logWarningMessage(
                "Illegal WhitespacePolicy property: "+ ws,
                "defaulting to PDOMParser.PRESERVE_ALL_WS");
        }
    }

    static void logWarningMessage(String msg, Object more) {
        if (logger.logWarning())
            logger.warning(className, msg, more);
    }

    /**
     * StringTokenizer skips empty tokens, so "a;;b;" yields two entries, "a" and "b", and leading,
     * trailing or doubled separators are harmless.
     */
    static String[] splitFeatures (String features) {
        ArrayList list = new ArrayList();
        StringTokenizer t = new StringTokenizer(features, ";");
        while (t.hasMoreTokens()) {
            list.add(t.nextToken());
        }
        String[] result = new String[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     * The parameter hides the static className field, which is why the log calls below qualify it
     * with the class name.
     */
    static SAXParserFactory createFactory(String className) {

        SAXParserFactory sf;
        try {
            // Any Throwable, including a missing class or a failed cast, sends control to the JAXP
            // default rather than failing construction.
            sf = (SAXParserFactory)ClassUtil.newInstance(className);

        } catch (Throwable t) {
            try {
                sf = SAXParserFactory.newInstance();

                if (logger.logInfo())
                    logger.info(PDOMParserFactory.className,
                        "Using SAXParserFactory: "+ sf.getClass(),
                        " instead of (unknown) "+ className);
            }
            catch (FactoryConfigurationError e) {
                // When even the JAXP lookup fails, the error is logged as fatal and rethrown to
                // the caller.
                logger.fatal(PDOMParserFactory.className,
                    "No SAXParserFactory implementation found", e);
                throw e;
            }
        }
        // PDOM documents are built namespace aware; a SAXParserFactory set later decides for itself.
        sf.setNamespaceAware(true);
        // Disabled features are applied before enabled ones, so a URI listed in both ends up
        // enabled if the engine supports it.
        for (int i=0; i < disabledFeatures.length; ++i) {
            try {
                sf.setFeature(disabledFeatures[i], false);
            }
            catch (Exception e) {
                // Unsupported features are only logged; the factory is still returned with
                // whatever settings succeeded.
                logWarningMessage("PDOMParserFactory: Could not disable (unsupported) feature: "+
                              disabledFeatures[i], e);
            }
        }
        for (int i=0; i < enabledFeatures.length; ++i) {
            try {
                sf.setFeature(enabledFeatures[i], true);
            }
            catch (Exception e) {
                logWarningMessage("PDOMParserFactory: Could not enable (unsupported) feature: "+
                              enabledFeatures[i], e);
            }
        }

        return sf;
    }

    SAXParserFactory saxParserFactory;

    /**
     * Instance settings start from the class-wide defaults and can be changed afterwards without
     * affecting other factory instances.
     */
    boolean createDTDNodes = createDTDNodesDefault;
    boolean createEntityReferenceNodes = createEntityReferenceNodesDefault;
    String whitespacePolicy = whitespacePolicyDefault;


    /**
     * Creates a parser factory that will use the configured default SAX
     * parser factory, falling back to the JAXP default.
     */
    public PDOMParserFactory()
    {
        saxParserFactory = createFactory(saxParserFactoryClass);
        if (saxParserFactory == null)
            saxParserFactory = SAXParserFactory.newInstance();
    }

    /**
     * Return the underlying SAXParserFactory instance.
     */
    public SAXParserFactory getSAXParserFactory() { return saxParserFactory; }

    /**
     * Sets the underlying SAXParserFactory instance.
     */
    public void setSAXParserFactory (SAXParserFactory saxParserFactory) {
        // The new factory is used as given, without the namespace-aware flag or feature lists that
        // createFactory applies.
        this.saxParserFactory = saxParserFactory;
    }

    /**
     * @return True if DTD nodes should be parsed and constructed.
     */
    public boolean getCreateDTDNodes() { return createDTDNodes; }

    /**
     * @param createDTDNodes True if you wish to parse and construct DTD nodes.
     */
    public void setCreateDTDNodes(boolean createDTDNodes) {
        this.createDTDNodes = createDTDNodes;
    }

    /**
     * @return True if EntityReference nodes should be parsed and constructed.
     */
    public boolean getCreateEntityReferenceNodes() {
        return createEntityReferenceNodes;
    }
    /**
     * @param createEntityReferenceNodes True if you wish EntityReference nodes
     * to be created in the parsed document.
     */
    public void setCreateEntityReferenceNodes(boolean createEntityReferenceNodes) {
        this.createEntityReferenceNodes = createEntityReferenceNodes;
    }

    public String getWhitespacePolicy() { return whitespacePolicy; }
    /**
     * Compares by identity first; a value equal to a constant but held in a different String
     * object misses, is interned, and is retried once with the interned copy, which then matches.
     */
    public void setWhitespacePolicy(String wsp) {
        String ws = wsp;
        if (ws == SAX2PDOM.SKIP_ALL_WS) {
            whitespacePolicy = ws;
        }
        else if (ws == SAX2PDOM.SKIP_IGNOREABLE_WS) {
            whitespacePolicy = ws;
        }
        else if (ws == SAX2PDOM.PRESERVE_ALL_WS) {
            whitespacePolicy = ws;
        }
        else if ((ws = ws.intern()) != wsp) {
            // The retry recurses at most once, because interning the interned string returns the
            // same object and so reaches the fallback branch.
            setWhitespacePolicy(ws);
        }
        else {
            whitespacePolicy = SAX2PDOM.PRESERVE_ALL_WS;
            logWarningMessage("IllegalArgument in setWhitespacePolicy()",
                              "defaulting to PDOMParser.PRESERVE_ALL_WS");
        }
    }

    /**
     * Creates a new PDOMParser object.
     */
    public PDOMParser newParser()
    throws ParserConfigurationException, SAXException
    {
        // A fresh SAXParser is created on each call, so setting changes apply only to parsers
        // created after them.
        return new PDOMParser(this,
            saxParserFactory.newSAXParser(), whitespacePolicy,
            createDTDNodes, createEntityReferenceNodes);
    }

    /**
     * Feature names recognized by getFeature and setFeature; the other constants below are the
     * property names used by getProperty and setProperty.
     */
    public final static String
    F_CREATE_DTD_NODES = "http://britelin.com/features/pdom/create-dtd-nodes";

    public final static String
    F_CREATE_ENTITY_REFERENCE_NODES = "http://britelin.com/features/pdom/create-entity-reference-nodes";

    public final static String
    P_WHITESPACE_POLICY = "http://britelin.com/properties/pdom/whitespace-policy";

    public final static String
	P_SAXPARSERFACTORY = "http://britelin.com/properties/pdom/saxparserfactory";

    /**
     * Lookup a feature value.  PDOMParserFactory implements the
     * following additional features:
     * <dl>
     *
     * <dt>http://britelin.com/features/pdom/create-dtd-nodes</dt>
     * <dd>Returns the DTD parser flag.</dd>
     *
     * <dt>http://britelin.com/features/pdom/create-entity-reference-nodes</dt>
     * <dd>Returns the entity reference flag.</dd>
     *
     * </dl>
     */
    public boolean getFeature(String name) {
        // Interning allows identity comparison with the constant literals, so callers may pass
        // strings built at run time.
        String fname = name.intern();
        if (fname == F_CREATE_DTD_NODES) {
            return createDTDNodes;
        }
        else if (fname == F_CREATE_ENTITY_REFERENCE_NODES) {
            return createEntityReferenceNodes;
        }
        // Names other than the two PDOM features report false instead of raising an error, and
        // setFeature silently ignores them.
        return false;
    }

    /**
     * Sets feature values.
     * @see #getFeature
     */
    public void setFeature(String name, boolean value) {
        String fname = name.intern();
        if (fname == F_CREATE_DTD_NODES) {
            createDTDNodes = value;
        }
        else if (fname == F_CREATE_ENTITY_REFERENCE_NODES) {
            createEntityReferenceNodes = value;
        }
    }

    /**
     * Get the value assigned to a PDOMParserFactory specific
     * property.
     */
    public Object getProperty (String name) {
        if (P_WHITESPACE_POLICY.equals(name)) {
            return whitespacePolicy;
        }
        else if (P_SAXPARSERFACTORY.equals(name)) {
            return saxParserFactory;
        }
        return null;
    }

    /**
     * Assign a value to a PDOMParserFactory specific property.
     */
    public void setProperty (String name, Object value) {
        if (P_WHITESPACE_POLICY.equals(name)) {
            // The value's string form goes through setWhitespacePolicy, so invalid policies are
            // logged and replaced by PRESERVE_ALL_WS.
            setWhitespacePolicy(value.toString());
        }
        else if (P_SAXPARSERFACTORY.equals(name)) {
            // The cast throws ClassCastException for a value that is not a SAXParserFactory,
            // leaving the current factory in place.
            saxParserFactory = (SAXParserFactory)value;
        }
    }

}
