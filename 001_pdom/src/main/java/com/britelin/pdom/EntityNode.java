/*
 * Presents a DOM Entity node whose data sits in a persistent EntityData record. The record holds
 * the entity name, public id, system id and notation name, and getEntityData fetches it again
 * through findRecord on every getter call. Through the DOM methods the node shows no parent and no
 * siblings, while the raw sibling methods still reach the links stored in PNodeBase. EntityData
 * also defines the byte layout used to read these fields from a data page and write them back.
 */
package com.britelin.pdom;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

import org.w3c.dom.Entity;
import org.w3c.dom.Node;

class EntityNode
    extends PNodeBase
    implements Entity {

    EntityNode(
        PDocument doc,
        int id,
        EntityData et) {

        super(doc, id, et);
    }

    EntityNode(
        PDocument doc,
        int id,
        String name,
        String publicId,
        String systemId,
        String notationName) {

        // Builds a new record from the four strings. Any of the three ids may be null, and writeTo
        // then stores only an absent-field flag for it.
        super(doc, id, new EntityData(name, publicId, systemId, notationName));
    }

    final EntityData getEntityData() {
        return (EntityData) findRecord();
    }

    /**
     * The DOM view hides the stored position, so parent and both siblings read as null.
     * getRawNextSibling and getRawPreviousSibling still return the links kept by PNodeBase.
     */
    public Node getParentNode() {
        return null;
    }

    public Node getNextSibling() {
        return null;
    }

    public Node getPreviousSibling() {
        return null;
    }

    final Node getRawNextSibling() {
        return super.getNextSibling();
    }

    final Node getRawPreviousSibling() {
        return super.getPreviousSibling();
    }

    public String getPublicId() {
        return getEntityData().publicId;
    }

    public String getSystemId() {
        return getEntityData().systemId;
    }

    public String getNotationName() {
        return getEntityData().notationName;
    }

    public short getNodeType() {
        return Node.ENTITY_NODE;
    }

    public String getNodeName() {
        return getEntityData().name;
    }

    static class EntityData extends ChildContainer {
        String name;
        String publicId;
        String systemId;
        String notationName;

        /**
         * Reads fields in the exact order writeTo writes them: the ChildContainer part, the name,
         * then for each of publicId, systemId and notationName a flag byte, followed by the string
         * only when the flag is 1. Any other flag value leaves that field null. Changing the order
         * on one side without the other breaks every stored entity.
         */
        EntityData(DataPage page, Input in, boolean numbering) throws IOException {
            super(page, in, false);
            name = in.readString();
            if (in.read() == 1) {
                this.publicId = in.readString();
            }
            if (in.read() == 1) {
                this.systemId = in.readString();
            }
            if (in.read() == 1) {
                this.notationName = in.readString();
            }
        }

        /**
         * The name is always written. Each optional id is written as flag 1 plus the string when
         * set, or as a lone 0 byte when null.
         */
        void writeTo(Output out, boolean numbering) throws IOException {
            super.writeTo(out, false);
            out.writeString(name);
            if (publicId != null) {
                out.write(1);
                out.writeString(publicId);
            }
            else {
                out.writeByte(0);
            }
            if (systemId != null) {
                out.write(1);
                out.writeString(systemId);
            }
            else {
                out.writeByte(0);
            }
            if (notationName != null) {
                out.write(1);
                out.writeString(notationName);
            }
            else {
                out.write(0);
            }
        }

        EntityData(
            String name,
            String publicId,
            String systemId,
            String notationName) {

            this.name = name;
            this.publicId = publicId;
            this.systemId = systemId;
            this.notationName = notationName;
        }
    }

    // DOM Level 3

    public String getInputEncoding() {
        // The Level 3 encoding and version properties are not kept for entities, so these getters
        // always return null.
        return null;
    }

    public String getXmlEncoding() {
        return null;
    }

    public String getXmlVersion() {
        return null;
    }
}
