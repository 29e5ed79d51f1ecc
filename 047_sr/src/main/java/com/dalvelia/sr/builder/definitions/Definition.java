/*
 * Base node of a template definition tree, with an id used as the key into ValueSources, a
 * relationship type and child definitions. The four-argument update walks the tree. For every
 * source stored under this id, it calls the three-argument update to create or refresh a report
 * node, records that node on the source, and updates each child with that node as parent. The base
 * three-argument update returns the parent, so a plain definition adds no node and its children
 * attach directly to the parent.
 */
package com.dalvelia.sr.builder.definitions;

import com.dalvelia.sr.ValueSource;
import com.dalvelia.sr.builder.values.ValueSources;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Root;

import java.util.ArrayList;
import java.util.List;

public class Definition {
	protected String id;
	protected String rel;
	protected List<Definition> children;
	
	public Definition(String id, String rel) {
		this.id = id;
		this.rel = rel;
	}
	
	public String getId() {
		return id;
	}
	
	public void addChild(Definition child) {
		if(children == null)
			children = new ArrayList<Definition>();
		children.add(child);
	}
	
	public List<Definition> getChildren() {
		return children;
	}
	
	public void update(Root root, Node parent, ValueSources sources, boolean top) {		
		List<ValueSource> srcs = sources.get(id);
		// With no sources under this id, the whole subtree is skipped.
		if(srcs == null)
			return;
		
		for(int s=0; s<srcs.size(); s++) {
			final ValueSource source = srcs.get(s);
			final Node node = update(root, parent, source);
			// Storing the node lets the next update pass reuse it instead of creating another.
			source.setNode(node);

			if(children != null)
				for(int i=0; i<children.size(); i++)
					children.get(i).update(root, node, sources, top);			
		}
	}
	
	public Node update(Root root, Node parent, ValueSource source) {
		return parent;
	}
	
	public String toString() {
		return new StringBuilder("[").append(id).append("] -> ").append((children!=null)?children.size():"-").toString(); 
	}
}
