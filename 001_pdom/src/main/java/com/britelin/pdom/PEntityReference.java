/*
 * Models an entity reference node whose stored EntityName record is a child container carrying the
 * referenced name. The name is written after the container state and read back in the same order.
 * The node keeps its own copy of the name to answer getNodeName.
 */
package com.britelin.pdom;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;

class PEntityReference extends PNodeBase implements EntityReference {
	
	String entityName;

	static class EntityName extends ChildContainer {
		final String refName;

		EntityName(DataPage owner, Input in, boolean numbering) throws IOException {
			super(owner, in, numbering);
			this.refName = in.readString();
		}
		
		/**
		 * Builds a record with no owning page, used for freshly created references.
		 */
		EntityName(String refName) {
			this.refName = refName;
		}

		void writeTo(Output out, boolean numbering) throws IOException {
			super.writeTo(out, numbering);
			out.writeString(refName);
		}
	}

	PEntityReference(PDocument owner, int index, String refName) {
		super(owner, index, new EntityName(refName));
		this.entityName = refName;
	}

	PEntityReference(PDocument owner, int index, EntityName rec) {
		super(owner, index, rec);
		this.entityName = rec.refName;
	}
	
	public String getNodeName() {
		return entityName;
	}

	public short getNodeType() {
		return Node.ENTITY_REFERENCE_NODE;
	}
}
