/*
 * Leaf expression that evaluates to a fixed boolean whatever the node, and shows that value in
 * dump output.
 */
package com.dalvelia.renderer.sr.util.template.expressions;

import com.dalvelia.sr.tree.Node;

public class BooleanConstant extends BooleanExpression {

	private boolean val;

	public BooleanConstant (Token token, boolean val) {
		super (token, null, null, null);
		this.val = val;
	}

	public Object eval (Node node) throws Exception {
		return val;
	}

	public String toString() {
		return getClass().getSimpleName()+" ("+val+")";
	}
}
