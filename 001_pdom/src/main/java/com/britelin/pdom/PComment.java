package com.britelin.pdom;

import org.w3c.dom.Comment;
import org.w3c.dom.Node;

/**
 * A comment node; text storage and editing come from PCharacterData.
 */
class PComment extends PCharacterData implements Comment {
    PComment(PDocument doc, int index, PCharacterData.StringValue comment) {
        super(doc, index, comment);
    }

    public String getNodeName() {
        return "#comment";
    }

    public short getNodeType() {
        return Node.COMMENT_NODE;
    }
}
