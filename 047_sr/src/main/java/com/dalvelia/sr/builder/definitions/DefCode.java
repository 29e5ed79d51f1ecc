/*
 * Template definition for a coded entry. On the first update for a source it creates a Code node
 * under the parent, setting the relationship type and this definition's schema and code as the
 * concept name. On every update it sets the node's code from the source value.
 */
package com.dalvelia.sr.builder.definitions;

import com.dalvelia.sr.ValueSource;
import com.dalvelia.sr.builder.meaning.MeaningFactory;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Root;

public class DefCode extends Definition {
	protected String schema;
	protected String code;
	public DefCode(String id, String rel) {
		super(id, rel);
	}
	
	public DefCode(String schema, String code, String rel) {
		// The id joins schema and code with '^', which is the key Definition.update uses to find
		// sources. A definition built from an id alone keeps schema and code null and passes them
		// on as null.
		super(new StringBuilder(String.valueOf(schema)).append("^").append(code).toString(), rel);
		this.schema = schema;
		this.code = code;
	}
	
	@Override
	public Node update(Root root, Node parent, ValueSource source) {
		// Reusing the node stored on the source keeps repeated updates from adding duplicate
		// children.
		Node node = source.getNode();
		if(node == null) {
			node = new Code(root);
			node.setRelationshipType(rel);
			
			String meaning = MeaningFactory.getInstance().getMeaning(id);
			node.setConceptName(this.schema, this.code, meaning);
			parent.addChild(node);
		}
		Code c = (Code)node;
		
		// The value must be a "schema^code" String. For example, "A^B" sets schema A and code B,
		// and the meaning is looked up by the whole string.
		String codeName = (String)source.getVal();
		String schema = codeName.substring(0, codeName.indexOf('^'));
		String code = codeName.substring(codeName.indexOf('^')+1);
		
		String meaning = MeaningFactory.getInstance().getMeaning(codeName);
		c.setCode(schema, code, meaning);
		
		return node;
	}
}
