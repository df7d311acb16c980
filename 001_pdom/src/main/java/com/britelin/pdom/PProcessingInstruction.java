package com.britelin.pdom;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * The target is copied into the wrapper when it is built. The data is read from the record on
 * every call.
 */
class PProcessingInstruction extends PNode implements ProcessingInstruction {
    String target;

    PProcessingInstruction(PDocument document, int index, PiData data) {
        super(document, index, data);
        this.target = data.target;
    }

    final PiData getPIData() {
        return (PiData) findRecord();
    }

    // ProcessingInstruction

    public final String getData() {
        return getNodeValue();
    }

    /**
     * The record is changed under the document lock after the writability check, between
     * retainPageFor and releaseDirtyPage.
     */
    public final void setData(String data) throws DOMException {
        synchronized (this.ownerDoc) {
            ownerDoc.checkWritable();
            DataPage page = ownerDoc.retainPageFor(this);
            PiData treeNode = (PiData) this.treeNode;
            treeNode.data = data;
            this.ownerDoc.releaseDirtyPage(page);
        }
    }

    public final void setNodeValue(String nodeValue) throws DOMException {
        setData(nodeValue);
    }

    public final String getTarget() {
        return target;
    }

    // Node

    public final String getNodeValue() {
        return getPIData().data;
    }

    public final String getNodeName() {
        return target;
    }

    public short getNodeType() {
        return Node.PROCESSING_INSTRUCTION_NODE;
    }

    /**
     * A null target matches any processing instruction.
     */
    public boolean xIsPI(String target) {
        return (target == null) || target.equals(this.target);
    }

    //
    // Inner classes
    //

    static class PiData extends TreeNode {
        String target;

        String data;

        PiData(String target, String data) {
            this.target = target;
            this.data = data;
        }

        PiData(DataPage page, Input input, boolean numbering) throws IOException {
            super(page, input, numbering);
            this.target = input.readString();
            this.data = input.readString();
        }

        /**
         * The field order must match the reading constructor: the base record, then target, then
         * data.
         */
        void writeTo(Output output, boolean numbering) throws IOException {
            super.writeTo(output, numbering);
            output.writeString(target);
            output.writeString(data);
        }
    }
}
