package com.britelin.pdom;

import com.britelin.util.logging.Logger;

import java.util.Hashtable;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.Attributes2;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX2PDOM is a utility class that constructs a PDOM document by
 * listening to SAX events.  This is essentially a SAX
 * DefaultHandler, the SAX DeclHandler, and SAX LexicalHandler
 * which tees events in the form of DOM nodes.
 *
 * <p>SAX2PDOM can add DocType notation, entity and attribute
 * declarations built from received DTD events.
 */
final class SAX2PDOM extends DefaultHandler
	implements DeclHandler, LexicalHandler {
    /** log channel */
    final static Logger logger = PDOM.log;

	/**
	 * Flag setting for whitespace policy that preserves all
	 * whitespace (including spaces occuring out of element
	 * content).
	 */
	public final static String PRESERVE_ALL_WS = "preserve-all-ws";

	/**
	 * Flag setting for whitespace policy that drops ignorable
	 * whitespace and text consisting only of whitespace.
	 */
	public final static String SKIP_ALL_WS = "skip-all-ws";

	/**
	 * Flag setting for whitespace policy that drops
	 * whitespace reported by {@link #ignorableWhitespace}.
	 */
	public final static String SKIP_IGNOREABLE_WS = "skip-ignoreable-ws";

    private PDocument document;
	private PDocTypeNode documentType;
	private PNodeBase currentNode;
      
    private boolean namespaceSupport;
    private boolean inCDATA;

	/** Drop ignorable whitespace events. */
	private boolean skipIgnorableWs;

	/** Drop all whitespace-only text. */
	private boolean skipAllWs;

	/**
	 * Skip processing entity reference nodes
	 * events. Defaults to true.
	 */
	private boolean skipEntityReferences=true;

	private boolean createDTDNode;

    /** True while inside the DTD; comments are skipped then. */
    private boolean inDTD;


	private StringBuffer textBuffer;
	/**
	 * Short text is collected in this fixed array. Once the total reaches 256 characters, all
	 * pending text moves to textBuffer.
	 */
	private final char[] textChars = new char[256];

    /**
     * This counts every pending character. A value below 256 means the text is in textChars;
     * otherwise textBuffer holds all of it.
     */
    private int textLength;

    /**
	 * remember the entity names to skip duplicate entity declarations
	 */
    Hashtable enames = new Hashtable(13);

    /**
	 * Create a SAX2PDOM instance for the given document.
	 */
    public SAX2PDOM(Document doc) {
          document = (PDocument)doc;
		setCurrentNode(document);
	}

      private void setCurrentNode(PNodeBase node) {
          // Each retained page is released in popNode, or in endDocument and endDTD for the DTD
          // node. Pushes and pops must therefore stay balanced.
          document.retainPageFor(node);
          currentNode = node;
      }
      
      private void popNode() {
          TreeNode tree = currentNode.treeNode;
          try {
              // A parentId below zero means there is no parent. currentNode then becomes null, which
              // ends the loop in endDocument.
              int parentId = tree.index - 1;

              if (parentId < 0) {
                  currentNode = null;
              }
              else {
                  // Each page holds 128 nodes. For example, parentId 300 is looked up on page 2.
                  currentNode = (PNodeBase) document.pages[parentId >> DataPage.PAGE_SHIFT].getNode(parentId);
                  if (document.indexSupport) {
                      // contribute the child's mask to the parent
                      ((ChildContainer) currentNode.treeNode).mask |= tree.computeMask(document);
                }
            }

        }
        finally {
            // The popped node's page is released even if the parent lookup fails.
            document.releaseDirtyPage(tree.owner);
        }
    }

	/**
	 * Return string describing the current whitespace
	 * parsing policy.
	 * @return {@link #PRESERVE_ALL_WS}
     *    or {@link #SKIP_ALL_WS}
     *    or {@link #SKIP_IGNOREABLE_WS}.
	 */
	public String getWhitespacePolicy() {
          // SKIP_ALL_WS also sets skipIgnorableWs, so skipAllWs must be checked first.
          if (skipAllWs) return SKIP_ALL_WS;
          if (skipIgnorableWs) {
              return SKIP_IGNOREABLE_WS;
        }
		return PRESERVE_ALL_WS;
	}

	/**
	 * Set the whitespace parsing policy to be one of the values
	 * returned by {@link #getWhitespacePolicy}.
	 *
	 */
	public void setWhitespacePolicy(String wsp) {
          String ws = wsp;
          if (ws == SKIP_ALL_WS) {
              skipIgnorableWs = true;
              skipAllWs = true;
        }
          else if (ws == SKIP_IGNOREABLE_WS) {
              skipIgnorableWs = true;
              skipAllWs = false;
        }
          else if (ws == PRESERVE_ALL_WS) {
              skipAllWs = false;
              skipIgnorableWs = false;
        }
          else {
              // test for unique instance (typo on string literals)
              // if not using intern()
              if ((ws = ws.intern()) != wsp) {
                  // An equal but non-interned string is retried once in its interned form. Unknown
                  // values fall back to PRESERVE_ALL_WS.
                  setWhitespacePolicy(ws);
            }
              else {
                  setWhitespacePolicy(PRESERVE_ALL_WS);
            }
        }
    }

	/**
	 * Set the flag on whether to create DocumentType nodes.
	 * The default is false.
	 */
	public final void setCreateDTDNode(boolean createDTDNode) {
		this.createDTDNode = createDTDNode;
    }

    /** @see #setCreateDTDNode */
	public final boolean getCreateDTDNode() {
		return createDTDNode;
    }

	/**
	 * Set whether EntityReference nodes should be created.
	 */
	public final void setCreateEntityReferenceNodes(boolean aFlag) {
		// The flag is stored inverted. true here means entity reference nodes are created.
		this.skipEntityReferences = !aFlag;
    }

	/**
	 * Are entity reference nodes being created?
	 * @see #setCreateEntityReferenceNodes
	 */
	public final boolean getCreateEntityReferenceNodes() {
		return !skipEntityReferences;
    }

	/**
	 * Set whether to create namespace aware element and attribute nodes.
	 * @param isNamespaceAware True if the XMLReader should support namespaces.
	 */
    public final void setNamespaceSupport(boolean isNamespaceAware) {
          namespaceSupport = isNamespaceAware;
    }

    /** @see #setNamespaceSupport */
    public final boolean getNamespaceSupport() {
          return namespaceSupport;
    }

	/**
	 * Append the specified text segment to the current text node.
	 * @param chars The reader input buffer.
	 * @param start The offset of the first character to append.
	 * @param len The length of text to append
	 */
	private final void appendText(char[] chars, int start, int len) {
          int position = textLength;

          // Example: with 200 characters pending and 100 arriving, textLength becomes 300. The 200
          // buffered characters are copied into a new StringBuffer, followed by the 100 new ones.
          textLength = position+len;

          // If these is no overflow yet, then keep appending to
          // the character array.
          if (textLength < 256) {
              System.arraycopy (chars, start, textChars, position, len);
        }
        else {
              // On the first overflow, move the buffered characters
              // into the StringBuffer.
              if (position < 256) {
                  // Only the first overflow creates the buffer. Later calls start at 256 or more
                  // and append directly.
                  textBuffer = new StringBuffer(textLength).append(textChars, 0, position);
            }

              textBuffer.append(chars, start, len);
        }
    }
      
    /**
	 * Append a pending text segment to the DOM tree.
     *
     * @see #appendText
	 */
	protected final void checkForPendingText() {
        // After all that, is there any pending text?
        final int length = textLength;
        // The counter is reset before the text is built, so the next segment always starts empty.
        if (length == 0) return;
        textLength = 0;

        PDocument doc = document;
        String text = null;

        // The same 256 limit as in appendText decides where the pending text is stored.
        if (length < 256) {
            char[] chars = textChars;
            // Text inside CDATA is kept even when it is all whitespace.
            if (inCDATA) {
                text = new String(chars, 0, length);
            } else {
                if (skipAllWs) {
                    // Test for whitespace in the character string.
                    // If only whitespace, just return (do nothing),
                    // otherwise append the pending Text.
                    for (int i = 0; i < length; i++) {
                        // Only the four XML whitespace characters count. A single other character
                        // keeps the whole text.
                        switch (chars[i]) {
                        case '\n':
                        case '\r':
                        case ' ' :
                        case '\t':
                            // Do nothing; check the next char
                            continue;

                        default:
                            // We found one non-ws char, append text.
                            text = new String(chars, 0, length);
                            // This break leaves the switch. The break after the switch then ends
                            // the loop, while continue skips it for whitespace.
                            break;
                        }
                        break;
                    }
                } else {
                    text = new String(chars, 0, length);
                }
            }
        } else {
            // If length exceeded the buffer size,
            // we will have stored all the incoming characters
            // in the StringBuffer.
            StringBuffer buffer = textBuffer;
            textBuffer = null;

            if (inCDATA) {
                text = buffer.toString();
            } else {
                if (skipAllWs) {
                    // Test for whitespace ...
                    for (int i = 0; i < length; i++) {
                        // Check each character against whitespace
                        switch (buffer.charAt(i)) {
                        case '\n':
                        case '\r':
                        case ' ' :
                        case '\t':
                            // Do nothing; check the next char
                            continue;

                        default:
                            // We found one non-ws char, append text.
                            text = buffer.toString();
                            break;
                        }
                        break;
                    }
                } else {
                    text = buffer.toString();
                }
            }
        }

        if (text != null) {
            if (inCDATA) {
                doc.appendCDATASection(currentNode, text);
            } else {
                doc.appendText(currentNode, text);
            }
        }
    }
      
    /*
	 * DTDHandler API
	 */	

	/** <br>SAX notation declaration.
	 * @param name The notation name.
	 * @param publicId The public identifier or null.
	 * @param systemId The system identifier or null.
	 */
	public void notationDecl(String name, String publicId, String systemId)
		throws SAXException {
		if (createDTDNode) {
			documentType.addNotation(name,publicId,systemId);
        }
	}

	/**
     * <br>SAX unparsed entity declaration.
     * @param name The entity name.
     * @param publicId The public identifier or null.
     * @param systemId The system identifier or null.
     * @param notationName The name of the notation for this entity.
	 */
	public void unparsedEntityDecl(String name,
                                     String publicId,
                                     String systemId,
                                     String notationName)
		throws SAXException {
		// Only the first declaration of an entity name is kept. Later duplicates are ignored.
		if (createDTDNode && enames.get(name) == null) {
			documentType.addEntity(name,publicId,systemId,notationName);
			enames.put(name, "");
        }
    }

    /*
     *---------------------------------------------------------
	 * ContentHandler interface
	 *---------------------------------------------------------
	 */

	/** Does nothing. */
    public void setDocumentLocator(Locator locator) {}
      
    /** Does nothing */
    public void startDocument() throws SAXException { }

	/** Closes all open nodes and releases the DTD node. */
	public void endDocument()
		throws SAXException {

		// Pops every open node, including the document node, so each page retained during parsing
		// is released.
		while (this.currentNode != null) {
			popNode();
        }

		// cleanup current DTD if we created it
		if (documentType != null) {
			// This releases the DTD node if endDTD did not already clear it.
			document.releaseDirtyPage(documentType.treeNode.owner);
			documentType = null;
        }
    }

	/**
	 *  Set to do nothing.
	 * @param prefix The namespace's prefix.
	 * @param uri The namespace's URI.
	 */
    public void startPrefixMapping(String prefix, String uri)
        throws SAXException {}
      
    /**
	 * Set to do nothing.
	 * @param prefix The namespace's prefix.
	 */
    public void endPrefixMapping(String prefix)
        throws SAXException {}

    /**
     *
	 *
	 * @param namespaceURI The Namespace URI, or the empty string if the
	 *        element has no Namespace URI or if Namespace
	 *        processing is not being performed.
	 * @param localName The local name (without prefix), or the
	 *        empty string if Namespace processing is not being
	 *        performed.
	 * @param qualifiedName The qualified name (with prefix), or the
	 *        empty string if qualified names are not available.
	 * @param attributes The attributes attached to the element.
	 *        If there are no attributes, it shall be an empty
	 *        Attributes object.
	 */
    public void startElement(String namespaceURI,
                               String localName,
                               String qualifiedName,
                               Attributes attributes)
        throws SAXException {

		try {
			// Pending text is flushed first so that it becomes a child of the parent before the
			// new element.
			checkForPendingText();

            boolean makingNamespaceNodes = namespaceSupport;
            PDocument doc = document;

            PElementNode element =
                makingNamespaceNodes
                ? doc.appendElementNS (currentNode, namespaceURI, localName, qualifiedName)
                : doc.appendElement(currentNode, qualifiedName);

            // The new element becomes the parent for its content until the matching endElement.
            setCurrentNode(element);

			int alen = attributes.getLength();

            if (alen > 0)
                ((PElement) element.treeNode).entries = new int[alen << 1];

			Attributes2 attributes2 =
                (attributes instanceof Attributes2) ? (Attributes2)attributes : null;

			for (int i = 0; i<alen; ++i) {
				// Without Attributes2 support, every attribute is treated as specified.
				boolean specified
                  = attributes2 == null || attributes2.isSpecified(i);
                  
                String qname = attributes.getQName(i);
                String value = attributes.getValue(i);

                if (makingNamespaceNodes) {
                    doc.appendAttributeNS(element,
                                attributes.getURI(i),
                                attributes.getLocalName(i),
                                qname,
                                value,
                                specified);
				}
				else {
                    doc.appendAttribute(element, qname, value, specified);
                }
			}
		}
		catch (RuntimeException e) {
			if (logger.logError())
				logger.error(this,"Exception in startElement",e);
			// Runtime errors are logged and then rethrown unchanged.
			throw e;
		}
	}

    /**
     *
	 *
	 * @param namespaceURI The Namespace URI, or the empty string if the
	 *        element has no Namespace URI or if Namespace
	 *        processing is not being performed.
	 * @param localName The local name (without prefix), or the
	 *        empty string if Namespace processing is not being
	 *        performed.
	 * @param qualifiedName The qualified name (with prefix), or the
	 *        empty string if qualified names are not available.
     *
	 */
    public void endElement(String namespaceURI,
                             String localName,
                             String qualifiedName)
        throws SAXException {

		checkForPendingText();
		popNode();
    }

	/**
	 * Buffers the character data for the current text node.
	 *
	 * @param chars A slice of the XML input buffer.
	 * @param start The starting position of the text segment.
	 * @param len The text segment length.
	 */
	public void characters(char[] chars, int start, int len)
		throws SAXException {
		appendText(chars, start, len);
	}

	/**
	 * Treats this the same as a <code>characters</code> event.
	 * or simply ignored, depending of flag {@link #skipIgnorableWs}.
	 *
	 * @param chars A character slice from the input buffer.
	 * @param start The offset of the first character to append.
	 * @param len The length of input to append.
	 */
	public void ignorableWhitespace(char[] chars, int start, int len)
		throws SAXException {
		// When this flag is not set, ignorable whitespace is buffered exactly like character data.
		if (skipIgnorableWs) {
			return;
        }
		else {
			appendText(chars, start, len);
        }
    }

	/**
	 * <br>Adds the processing instruction as a child node
	 * in the tree.
	 * @param target The target name to use for this PI.
	 * @param data The data string to use for the content of this PI.
	 */
    public void processingInstruction(String target, String data)
        throws SAXException {
		checkForPendingText();
		document.appendProcessingInstruction(currentNode, target, data);
    }

	/**
	 * SAX entity reference callback.
	 * NOTE: Parameter entity callbacks are not provided.
	 */
    public void skippedEntity(String name) throws SAXException {
        // skipped entity events with '[' or '%' in the name
        // can be specially ignored here.
	
        if (skipEntityReferences) {
            return;
        }

		char firstChar = name.charAt(0);
		// Per SAX, names starting with '[' denote the DTD subset and names starting with '%'
		// denote parameter entities. Neither gets a node.
		if (firstChar == '[' || firstChar == '%') {
			return;
		}

        document.appendEntityReference(currentNode, name);
    }

    /*
     *------------------------------------------------
	 * Error handler ... logs warnings and errors,
     * and logs and rethrows all fatal errors.
	 *------------------------------------------------
     */
	
	/** SAX warning event log action. */
	public void warning(SAXParseException exception)
		throws SAXException {
    	if (logger.logWarning())
    		logger.warning(this, "SAX warning: "+ toString(exception), exception);
    }

    static String toString(SAXParseException exception) {
        // String.valueOf turns a null message into "null" instead of failing.
        return String.valueOf(exception.getMessage()) +" "+
               exception.getSystemId() +" @ line:"+
               exception.getLineNumber() +", column:"+
               exception.getColumnNumber();

    }
      
    /** SAX error handler method which logs exceptions. */
	public void error(SAXParseException exception)
		throws SAXException {
		if (logger.logError())
			logger.error(this,"SAX Error: "+ toString(exception), exception);        
    }

	/**
	 * SAX fatal error handler.
	 * Logs and rethrows the exception. */
	public void fatalError(SAXParseException exception)
		throws SAXException {
		if (logger.logFatal())
			logger.fatal(this,"SAX fatalError"+ toString(exception), exception);        
		// Only fatal errors stop the parse. Warnings and errors are just logged.
		throw exception;
    }

    /*
     *------------------------------------------------
	 * DeclHandler
	 *------------------------------------------------
     */

    /**
     * Does nothing.
     * <br>SAX element content model (DTD) declaration event.
     * @param name The content model's element name.
     * @param model The content model's value,
     *      which may be any well-formed content model.
     */
    public void elementDecl(String name, String model)
                    throws SAXException {}
      
	/**
     * <br>SAX attribute list decl.
	 *
     * @param eName The element name declaring the attribute.
     * @param aName The attribute name.
     * @param type The attribute type, which will be one
     *      of the following: "CDATA", "ID", "IDREF", "IDREFS",
     *      "ENTITY", "ENTITIES", "NMTOKEN", "NMTOKENS",
     *      "NOTATION" or an enumeration.
     * @param mode The value mode, which may be
     *      "#FIXED", "#IMPLIED", "#REQUIRED" or null.
     * @param value The attribute's value, or null if none was
     *      specified.
     */
    public void attributeDecl (String eName,
	                                 String aName,
	                                 String type,
	                                 String mode,
	                                 String value)
                    throws SAXException {
		if (documentType != null) {
			// ID attributes are registered before the mode check, so this happens for every mode.
			if (type.equals("ID")) {
 				documentType.registerIdAttribute(eName,aName);
            }

            // #IMPLIED and #REQUIRED declare no default value, so no attribute default is added.
            if ("#IMPLIED".equals(mode) || "#REQUIRED".equals(mode)) {
				return;
			}

			if ("#FIXED".equals(mode)) {
				documentType.addAttribute(eName, aName, value, 2);
            }
            else {
				documentType.addAttribute(eName, aName, value, 0);
            }
		}
    }
      
	/** SAX2 DeclHandler internal general or parameter
	 *  entity declaration.
	 */
    public void internalEntityDecl (String name, String value)
        throws SAXException {
		// Parameter entities, whose names start with '%', are not recorded.
		if (documentType == null || name.charAt(0) == '%') {
            return;
        }

		if (enames.get(name) == null) {
			documentType.addEntity(name, null, null, null);
			enames.put(name, "");
        }
    }

    /** SAX2 DeclHandler external general or parameter entity declaration. */
	public void externalEntityDecl(String
							  name,
							  String publicId,
							  String systemId)
                 throws SAXException {
		if (documentType == null || name.charAt(0) == '%') {
            return;
        }
		if (enames.get(name) == null) {
            documentType.addEntity(name, publicId, systemId, null);
			enames.put(name, "");
        }
    }
      
      
    /*
     *------------------------------------------------
	 * LexicalHandler
	 *------------------------------------------------
     */
	
	/** SAX lexical event start DTD.  Creates a DocType node
     *  only if createDTDNode is set true.
     */
    public void startDTD(String docTypeName,
                           String publicId,
                           String systemId)
		throws SAXException {
        // This only construct a DocType node for its information item
        // for processing decls and entities.

		if (createDTDNode) {
			// The DocType node's page stays retained until endDTD or endDocument releases it.
			documentType
              = (PDocTypeNode)document.getImplementation()
                  .createDocumentType(docTypeName,publicId,systemId);
			document.appendDoctype(documentType);
            document.retainPageFor(documentType);
        }
        // This is set even when no DocType node is built, so comments in the DTD are still
        // dropped.
        inDTD = true;
    }

	/** SAX lexical event end DTD. */
	public void endDTD()
		throws SAXException {
          inDTD = false;
		if (createDTDNode) {
			// cleanup current DTD
			document.releaseDirtyPage(documentType.treeNode.owner);
			documentType = null;
		}
	}

    /**
     * SAX lexical event start entity.
     * Adds an entity reference node and makes it the current node,
     * unless entity references are skipped or the entity is the
     * DTD or a parameter entity.
	 */
	public void startEntity(String name)
                    throws SAXException {
		// The same filters as in endEntity must apply here. Otherwise each push would not be
		// matched by a pop.
		if (skipEntityReferences) {
		    return;
        }

        char firstChar = name.charAt(0);
        if (firstChar == '[' || firstChar == '%') {
			return;
        }

		// Pending text is flushed into the enclosing node before the entity reference node becomes
		// current.
		checkForPendingText();
		setCurrentNode(document.appendEntityReference(currentNode,name));
	}

	/** SAX Lexical event end entity reference; closes the entity reference node. */
	public void endEntity(String name)
                  throws SAXException {
		if (skipEntityReferences) {
			return;
        }

        char firstChar = name.charAt(0);
        if (firstChar == '[' || firstChar == '%') {
			return;
        }

		checkForPendingText();
		popNode();
	}

	/** SAX2 LexicalHandler start CDATA event. */

	public void startCDATA()
		throws SAXException {
		// Text before the section is flushed as ordinary text while inCDATA is still false.
		checkForPendingText();
		inCDATA = true;
    }

	/** SAX2 LexicalHandler end CDATA event. */

	public void endCDATA()
		throws SAXException {
		// The section's text is flushed while inCDATA is still true, so it becomes a CDATA node.
		checkForPendingText();
		inCDATA = false;
    }

    /** SAX2 LexicalHandler comment event. */
    
	public void comment(char[] chars, int start, int length)
		throws SAXException {
		if (inDTD) { return; }
		checkForPendingText();
		document.appendComment(currentNode, new String(chars,start,length));
	}
      
    public void initialize(XMLReader reader) {
        reader.setContentHandler(this);

        // An entity resolver or error handler that is already set is kept.
        if (reader.getEntityResolver() == null) {
            reader.setEntityResolver(this);
        }
        if (reader.getErrorHandler() == null) {
            reader.setErrorHandler(this);
        }

        // Readers without lexical events still work. They just produce no comment, CDATA or entity
        // nodes.
        try {
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
		} catch (Exception e) {}

        try {
            reader.setProperty("http://xml.org/sax/properties/declaration-handler", this);
			// The DTD handler is set only if the declaration handler was accepted, because both
			// calls share one try block.
			reader.setDTDHandler(this);
		}
        catch (Exception e) {}

        try {
			reader.setFeature("http://xml.org/sax/features/namespaces", getNamespaceSupport());
        }
        catch (Exception e) {}

        try {
            if (getNamespaceSupport()) {
                // With namespace-prefixes enabled, qualified names and xmlns attributes are also
                // reported to startElement.
                reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            }
		}
        catch (Exception e) {}
	}

}
