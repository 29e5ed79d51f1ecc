package com.dalvelia.sr.builder.definitions;

import com.dalvelia.sr.ValueSource;
import com.dalvelia.sr.builder.meaning.MeaningFactory;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;

public class DefNum extends Definition {
	protected String schema;
	protected String code;
	public DefNum(String id, String rel) {
		super(id, rel);
	}
	
	public DefNum(String schema, String code, String rel) {
		super(new StringBuilder(String.valueOf(schema)).append("^").append(code).toString(), rel);
		this.schema = schema;
		this.code = code;
	}
	
	/**
	 * The node is created only on the first update. Its meaning comes from the source's concept
	 * name, its code from this definition or, for a definition given by id, from that concept
	 * name too. The value must be a non-null Double.
	 */
	@Override
	public Node update(Root root, Node parent, ValueSource source) {
		Node node = source.getNode();
		if(node == null) {
			node = new Num(root);
			node.setRelationshipType(rel);
			
			String meaning = MeaningFactory.getInstance().getMeaning(source.getConceptName());
			node.setConceptName(schema != null ? schema : source.getConceptNameSchema(), code != null ? code : source.getConceptNameCode(), meaning);
			parent.addChild(node);
		}
		Num c = (Num)node;
		
		double val = ((Double)source.getVal());
		c.setValue(val);
		
		// With no unit, the UCUM unit "1" (dimensionless) is used with an empty meaning.
		if(source.getUnit() != null)
			c.setUnit(source.getUnitSchema(), source.getUnitCode(), MeaningFactory.getInstance().getMeaningAbbr(source.getUnit()));
		else
			c.setUnit("UCUM", "1", "");
		
		return node;
	}
}
