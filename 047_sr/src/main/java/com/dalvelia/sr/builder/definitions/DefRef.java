/*
 * Stands for another template by id. Its children and updates are delegated to the definition
 * registered under that id in DefinitionFactory, looked up again on each call.
 */
package com.dalvelia.sr.builder.definitions;

import com.dalvelia.sr.builder.values.ValueSources;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Root;

import java.util.List;

public class DefRef extends Definition {
	public DefRef(String id, String rel) {
		super(id, rel);
	}
	
	@Override
	public List<Definition> getChildren() {
		Definition tid = DefinitionFactory.getInstance().get(id);
		if(tid != null) {
			return tid.getChildren();
		}
		// An unknown id yields null children, and update only prints a message.
		return null;
	}
	
	@Override
	public void update(Root root, Node node, ValueSources sources, boolean top) {
		Definition tid = DefinitionFactory.getInstance().get(id);
		if(tid != null)
			tid.update(root, node, sources, top);
		else
			System.out.println(new StringBuilder("Missing Template ").append(id).toString());
	}
}
