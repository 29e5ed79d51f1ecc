/*
 * A literal null. Evaluation ignores the node and yields null, which the arithmetic and unary
 * evaluators pass to error as a null operand.
 */
package com.dalvelia.renderer.sr.util.template.expressions;

import com.dalvelia.sr.tree.Node;

public class NullConstant extends BooleanExpression {
	public NullConstant(Token token) {
		super(token, null, null, null);
	}

	@Override
	public Object eval(Node node) throws Exception {
		return null;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
