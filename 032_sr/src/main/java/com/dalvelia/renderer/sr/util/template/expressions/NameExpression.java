/*
 * Resolves a bare identifier against a tree node. Only the name Code is recognised, and any other
 * name throws when it is evaluated.
 */
package com.dalvelia.renderer.sr.util.template.expressions;

import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Node;

public class NameExpression extends Expression {
	private String name;

	public NameExpression(Token token, String name) {
		super(token, null, null, null);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public Object eval(Node node) throws Exception {
		if ("Code".equals(name)) {
			// The cast throws ClassCastException unless node is a Code. A schema of A and a code
			// of 7 yield "A^7".
			Code code = (Code) node;
			return code.getSchema() +"^"+ code.getCode();
		}
		throw new Exception("Unhandled NameExpression '"+ name +"'");
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() +" ("+ name +")";
	}
}
