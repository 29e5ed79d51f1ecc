/*
 * Evaluates logical not. The single left operand must evaluate to a non-null value whose class is
 * exactly Boolean, and the inverted value is returned.
 */
package com.dalvelia.renderer.sr.util.template.expressions;

import com.dalvelia.sr.tree.Node;

public class NotExpression extends BooleanExpression {
	public NotExpression(Token token, Expression left) {
		super(token, Operator.Not, left, null);
	}

	@Override
	public Object eval(Node node) throws Exception {
		Object val = left.eval(node);
		if (val == null) {
			error(token, "null operand");
		}
		if (val.getClass() != Boolean.class) {
			error(token, "incompatible operand type");
		}
		return !((Boolean) val);
	}
}
