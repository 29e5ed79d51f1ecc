/*
 * Holds a template id with its default codes and, on the first update, builds a child-to-parent id
 * lookup from the definition tree that DefinitionFactory returns. update must run before
 * getParentKey, which reads the lookup. With non-null sources, update applies the definition to
 * the tree's initialized root.
 */
package com.dalvelia.sr.builder.template;

import com.dalvelia.sr.SRTree;
import com.dalvelia.sr.builder.definitions.Definition;
import com.dalvelia.sr.builder.definitions.DefinitionFactory;
import com.dalvelia.sr.builder.values.ValueSources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Template {

	protected String tid;
	protected Map<String,String> defaults;
	protected Map<String,String> parentLookup;
	
	public Template(TemplateFactory.TemplateDescr descr) {
		this.tid = descr.tid;
		this.defaults = descr.defaults;
	}
	
	public void update (SRTree tree, ValueSources sources) {

		Definition def = DefinitionFactory.getInstance().get(tid);

		// The lookup is built only once per Template, from the definition fetched on that first
		// call.
		if (parentLookup == null) {
			parentLookup = createParentLookup(def);
		}

		// Null sources still build the lookup, so update(tree, null) prepares getParentKey without
		// touching the tree.
		if (sources == null) return;

		def.update(tree.initRoot(), null, sources, true);
	}

	protected Map<String,String> createParentLookup (Definition def) {
		Map<String,String> lookup = new HashMap<String,String>();
		rekAdd(def, lookup);
		return lookup;
	}

	/**
	 * This walks the tree depth-first and maps each child id to its direct parent id. The root
	 * gets no entry, so getParentKey returns null for it, which ends the parent walks in
	 * ValueSources.
	 */
	protected void rekAdd (Definition parent, Map<String,String> lookup) {

		List<Definition> children = parent.getChildren();
		if (children == null) return;

		for (int i=0; i<children.size(); i++) {
			Definition child = children.get(i);
			lookup.put(child.getId(), parent.getId());
			rekAdd(child, lookup);
		}
	}


	public String getParentKey(String key) {
		return this.parentLookup.get(key);
	}

	public String getDefaultCode (String cid) {
		return defaults.get(cid);
	}
}
