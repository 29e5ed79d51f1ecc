/*
 * A numeric literal. eval ignores the node and autoboxes the stored double to Double, the exact
 * class that arithmetic evaluation checks for.
 */
package com.dalvelia.renderer.sr.util.template.expressions;

import com.dalvelia.sr.tree.Node;

public class NumberConstant extends Expression {
	private double val;

	public NumberConstant(Token token, double val) {
		super(token, null, null, null);
		this.val = val;
	}

	@Override
	public Object eval(Node node) throws Exception {
		return val;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() +" ("+ val +")";
	}
}
