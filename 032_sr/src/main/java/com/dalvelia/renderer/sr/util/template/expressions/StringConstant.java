/*
 * A string literal. eval ignores the node and returns the stored text, which add can concatenate
 * with strings or numbers.
 */
package com.dalvelia.renderer.sr.util.template.expressions;

import com.dalvelia.sr.tree.Node;

public class StringConstant extends Expression {
	private String val;

	public StringConstant(Token token, String val) {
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
