/*
 * Evaluates unary minus. The single operand must evaluate to a non-null value whose class is
 * exactly Double, and it is returned negated, so 3 becomes -3.0.
 */
package com.dalvelia.renderer.sr.util.template.expressions;

import com.dalvelia.sr.tree.Node;

public class NegExpression extends BooleanExpression {
	public NegExpression(Token token, Expression left) {
		super(token, Operator.Neg, left, null);
	}

	@Override
	public Object eval(Node node) throws Exception {
		Object val = left.eval(node);
		if (val == null) {
			error(token, "null operand");
		}
		if (val.getClass() != Double.class) {
			error(token, "incompatible operand type");
		}
		return -((Double) val);
	}
}
