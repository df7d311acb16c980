package com.britelin.pdom;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

import org.w3c.dom.Node;
import org.w3c.dom.Notation;

/**
 * A notation node. Through the DOM it has no parent and no siblings; the raw accessors expose its
 * neighbours in storage.
 */
class PNotation extends PNode implements Notation {
    PNotation(PDocument document, int index, NotationData data) {
        super(document, index, data);
    }

    PNotation(PDocument document, int index, String name, String publicId,
            String systemId) {
        super(document, index, new NotationData(name, publicId, systemId));
    }

    final NotationData getNotationData() {
        return (NotationData) findRecord();
    }

    public String getPublicId() {
        return getNotationData().publicId;
    }

    public String getSystemId() {
        return getNotationData().systemId;
    }

    public Node getParentNode() {
        return null;
    }

    public Node getNextSibling() {
        return null;
    }

    public Node getPreviousSibling() {
        return null;
    }

    /**
     * Skips this class's null override and returns the stored sibling.
     */
    final Node getRawNextSibling() {
        return super.getNextSibling();
    }

    final Node getRawPreviousSibling() {
        return super.getPreviousSibling();
    }

    public short getNodeType() {
        return Node.NOTATION_NODE;
    }

    public String getNodeName() {
        return getNotationData().name;
    }

    static class NotationData extends TreeNode {
        String name;

        String publicId;

        String systemId;

        NotationData(DataPage page) {
            super(page);
        }

        NotationData(String name, String publicId, String systemId) {
            this.name = name;
            this.publicId = publicId;
            this.systemId = systemId;
        }

        /**
         * Each optional id is preceded by a flag byte: 1 means a string follows, any other value
         * leaves the field null.
         */
        NotationData(DataPage page, Input input, boolean numbering)
                throws IOException {
            super(page, input, numbering);
            this.name = input.readString();
            if (input.read() == 1) {
                this.publicId = input.readString();
            }
            if (input.read() == 1) {
                this.systemId = input.readString();
            }
        }

        /**
         * Mirrors the reading constructor. It writes the name, then for each id either 0, or 1
         * followed by the string.
         */
        void writeTo(Output output, boolean numbering) throws IOException {
            super.writeTo(output, numbering);
            output.writeString(name);
            if (publicId == null) {
                output.write(0);
            } else {
                output.write(1);
                output.writeString(publicId);
            }
            if (systemId == null) {
                output.write(0);
            } else {
                output.write(1);
                output.writeString(systemId);
            }
        }
    }
}
