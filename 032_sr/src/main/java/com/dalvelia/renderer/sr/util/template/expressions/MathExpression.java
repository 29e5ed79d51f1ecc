/*
 * Evaluates a binary arithmetic node. Both child expressions are evaluated against the same tree
 * node, and then the operator picks a helper that checks the operand classes and combines them.
 * Only a pair of Doubles gives a numeric result. add also joins Strings, and when only one side is
 * a String it converts the other side through string concatenation. Null and Boolean operands go
 * to error with this node's token, and any other class pair throws an Exception that names both
 * classes.
 */
package com.dalvelia.renderer.sr.util.template.expressions;

import com.dalvelia.sr.tree.Node;

public class MathExpression extends Expression {
	/**
	 * The token is kept so that each operand check can hand it to error.
	 */
	public MathExpression (Token token, Operator operator, Expression left, Expression right) {
		super(token, operator, left, right);
	}

	@Override
	public Object eval(Node node) throws Exception {
		Object val1 = left.eval(node);
		Object val2 = right.eval(node);
		switch (operator) {
		case Add: {
			return add(val1, val2);
		}
		case Sub: {
			return sub(val1, val2);
		}
		case Mul: {
			return mul(val1, val2);
		}
		case Div: {
			return div(val1, val2);
		}
		case Mod: {
			return mod(val1, val2);
		}
		case Pow: {
			return pow(val1, val2);
		}
		default: throw new Exception("NOT IMPL "+ operator);
		}
	}

	private Object add(Object val1, Object val2) throws Exception {
		if (val1 == null || val2 == null) {
			error(token, "null operand");
		}
		// The helpers compare with getClass equality, so only exact Boolean, Double and String
		// instances match.
		if (val1.getClass() == Boolean.class || val2.getClass() == Boolean.class) {
			error(token, "incompatible operand types");
		}
		if (val1.getClass() == Double.class && val2.getClass() == Double.class) {
			return ((Double) val1)+((Double) val2);
		}
		if (val1.getClass() == String.class && val2.getClass() == String.class) {
			return ((String) val1)+((String) val2);
		}
		// This is the mixed case: one String and one other non-null, non-Boolean value. For
		// example, 2.0 and "px" give "2.0px", and "w=" and 2.0 give "w=2.0".
		if (val1.getClass() == String.class || val2.getClass() == String.class) {
			return "" + val1 + val2;
		}
		throw new Exception("unhandled classes "+ val1.getClass() +" + "+ val2.getClass());
	}

	private Object sub(Object val1, Object val2) throws Exception {
		if (val1 == null || val2 == null) {
			error(token, "null operand");
		}
		if (val1.getClass() == Boolean.class || val2.getClass() == Boolean.class) {
			error(token, "incompatible operand types");
		}
		// Unlike add, subtraction turns away Strings as well.
		if (val1.getClass() == String.class || val2.getClass() == String.class) {
			error(token, "incompatible operand types");
		}
		if (val1.getClass() == Double.class && val2.getClass() == Double.class) {
			return ((Double) val1)-((Double) val2);
		}
		throw new Exception("unhandled classes "+ val1.getClass() +" + "+ val2.getClass());
	}

	private Object mul(Object val1, Object val2) throws Exception {
		if (val1 == null || val2 == null) {
			error(token, "null operand");
		}
		if (val1.getClass() == Boolean.class || val2.getClass() == Boolean.class) {
			error(token, "incompatible operand types");
		}
		if (val1.getClass() == String.class || val2.getClass() == String.class) {
			error(token, "incompatible operand types");
		}
		if (val1.getClass() == Double.class && val2.getClass() == Double.class) {
			return ((Double) val1)*((Double) val2);
		}
		throw new Exception("unhandled classes "+ val1.getClass() +" + "+ val2.getClass());
	}

	private Object div(Object val1, Object val2) throws Exception {
		if (val1 == null || val2 == null) {
			error(token, "null operand");
		}
		if (val1.getClass() == Boolean.class || val2.getClass() == Boolean.class) {
			error(token, "incompatible operand types");
		}
		if (val1.getClass() == String.class || val2.getClass() == String.class) {
			error(token, "incompatible operand types");
		}
		if (val1.getClass() == Double.class && val2.getClass() == Double.class) {
			// The comparison unboxes val2, so both 0.0 and -0.0 select NaN. For example, 5 / 0
			// evaluates to NaN rather than the Infinity that plain double division would give.
			if (((Double) val2) == 0) {
				return Double.NaN;
			}
			return ((Double) val1)/((Double) val2);
		}
		throw new Exception("unhandled classes "+ val1.getClass() +" + "+ val2.getClass());
	}

	private Object mod(Object val1, Object val2) throws Exception {
		if (val1 == null || val2 == null) {
			error(token, "null operand");
		}
		if (val1.getClass() == Boolean.class || val2.getClass() == Boolean.class) {
			error(token, "incompatible operand types");
		}
		if (val1.getClass() == String.class || val2.getClass() == String.class) {
			error(token, "incompatible operand types");
		}
		if (val1.getClass() == Double.class && val2.getClass() == Double.class) {
			// The zero-divisor rule is the same as in div, so 5 % 0 gives NaN. Otherwise Java's
			// double remainder keeps the dividend's sign, so -7 % 3 gives -1.0.
			if (((Double) val2) == 0) {
				return Double.NaN;
			}
			return ((Double) val1)%((Double) val2);
		}
		throw new Exception("unhandled classes "+ val1.getClass() +" + "+ val2.getClass());
	}

	private Object pow(Object val1, Object val2) throws Exception {
		if (val1 == null || val2 == null) {
			error(token, "null operand");
		}
		if (val1.getClass() == Boolean.class || val2.getClass() == Boolean.class) {
			error(token, "incompatible operand types");
		}
		if (val1.getClass() == String.class || val2.getClass() == String.class) {
			error(token, "incompatible operand types");
		}
		if (val1.getClass() == Double.class && val2.getClass() == Double.class) {
			// For example, 2 ** 10 gives 1024.0, while a negative base with a fractional exponent
			// gives NaN.
			return Math.pow((Double) val1, (Double) val2);
		}
		throw new Exception("unhandled classes "+ val1.getClass() +" + "+ val2.getClass());
	}
}
