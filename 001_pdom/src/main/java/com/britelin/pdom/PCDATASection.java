package com.britelin.pdom;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Node;

/**
 * A text node reported as a CDATA section; everything else comes from PText.
 */
class PCDATASection extends PText implements CDATASection {
    
    PCDATASection(PDocument doc, int index, PCharacterData.StringValue value) {
        super(doc, index, value);
    }

    public String getNodeName() {
        return "#cdata-section";
    }

    public short getNodeType() {
        return Node.CDATA_SECTION_NODE;
    }
}
