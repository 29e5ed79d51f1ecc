/*
 * Template definition for a container entry, whose concept name comes from the value source
 * instead of from the definition.
 */
package com.dalvelia.sr.builder.definitions;

import com.dalvelia.sr.ValueSource;
import com.dalvelia.sr.builder.meaning.MeaningFactory;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Root;

public class DefContainer extends Definition {
	public DefContainer(String id, String rel) {
		super(id, rel);
	}
	
	@Override
	public Node update(Root root, Node parent, ValueSource source) {
		Node node = source.getNode();
		if(node == null) {
			// With no parent, the report root itself takes the container's place, so a top-level
			// container becomes the root rather than a new child.
			if(parent == null)
				node = root;
			else {
				node = new Container(root);
				node.setRelationshipType(rel);
				parent.addChild(node);
			}
		}
		
		String cn = source.getConceptName();
		// The concept name is set on every update when the source has one, so a later source can
		// change it.
		if(cn != null) {
			String meaning = MeaningFactory.getInstance().getMeaning(cn);
			node.setConceptName(source.getConceptNameSchema(), source.getConceptNameCode(), meaning);
		}
		
		return node;
	}
}
