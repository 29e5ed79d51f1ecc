/*
 * Evaluates a binary comparison or logical operator over two sub-expressions against a node and
 * returns a Boolean. Operands are evaluated first and must be of the same class: Boolean, Double
 * or String. Mixed types, null operands to ordering or logical operators, and unsupported
 * operators raise exceptions carrying the token position. A ConceptModifier name on either side
 * switches to a test of the node's concept-modifier children instead of operand evaluation.
 */
package com.dalvelia.renderer.sr.util.template.expressions;

import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Node;

public class BooleanExpression extends Expression {

	public BooleanExpression (Token token, Operator operator,
											Expression left, Expression right) {
		super (token, operator, left, right);
	}

	public Object eval (Node node) throws Exception{
		// The modifier check runs before any operand is evaluated, so a ConceptModifier name is
		// never evaluated itself.
		boolean leftIsConceptModifier = isConceptModifier(left);
		boolean rightIsConceptModifier = isConceptModifier(right);

		//Modifiers need special handling
		if (leftIsConceptModifier || rightIsConceptModifier)
			return evalConceptModifier (node);

		// Both sides are always evaluated, so And and Or do not short-circuit, and an error on the
		// right surfaces even when the left already decides the result.
		Object val1 = left.eval(node);
		Object val2 = right.eval(node);

		switch (operator) {
			case Equals: return equals(val1,val2);
			case NotEquals: return !equals(val1,val2);
			case And: return and(val1,val2);
			case Or: return or(val1,val2);
			case Less: return less(val1,val2);
			// LessEqual is less or equals. For two NaN doubles, less is false but equals is true,
			// so NaN <= NaN yields true.
			case LessEqual: return (less(val1,val2) || equals(val1,val2))
																	? true : false;
			case Greater: return greater(val1,val2);
			case GreaterEqual: return (greater(val1,val2) || equals(val1,val2))
																	? true : false;
			default: throw new Exception("NOT IMPL "+operator);
		}
	}

	//if (@ConceptModifier = ...)
	private boolean evalConceptModifier (Node node) throws Exception {
		boolean leftIsConceptModifier = isConceptModifier(left);
		boolean rightIsConceptModifier = isConceptModifier(right);
		boolean leftIsCode;
		boolean rightIsCode;

		// error throws, so past this point exactly one side is the modifier. The other side must
		// be a code literal, and it supplies the schema and code to match.
		if (leftIsConceptModifier && rightIsConceptModifier)
			error (token, "incompatible operand types");

		//Note: we must have one modifier at this point
		leftIsCode = left instanceof CodeExpression;
		rightIsCode = right instanceof CodeExpression;
		if (!leftIsCode && !rightIsCode)
			error (token, "incompatible operand types");

		CodeExpression codeExpression
										= (leftIsCode?(CodeExpression)left:(CodeExpression)right);

		switch (operator) {
			case Equals: return equalsConceptModifier(node,codeExpression);
			case NotEquals: return !equalsConceptModifier(node,codeExpression);
			// Only Equals and NotEquals are defined for modifiers. error throws, so the false
			// return after the switch is not reached through this branch.
			default:
				error (token, "invalid operator");
				break;
		}

		return false;
	}

	private boolean equals (Object val1, Object val2) throws Exception {

		// Two nulls are equal and a single null is unequal, so equality accepts missing values
		// where the ordering and logical operators reject them.
		if (val1 == null && val2 == null)
			return true;

		if (val1 == null || val2 == null)
			return false;

		// Values of different classes are an error rather than unequal; for example, the Double
		// 1.0 against the String "1" throws.
		if (val1.getClass() != val2.getClass())
			error (token, "incompatible operand types");

		if (val1.getClass() == Boolean.class)
			return ((Boolean)val1).booleanValue()==((Boolean)val2).booleanValue()
														? true : false;

		if (val1.getClass() == Double.class) {

			// NaN equals only NaN here, whereas == on doubles would report NaN as unequal to
			// everything, including itself.
			if (Double.isNaN(((Double)val1).doubleValue()))
				return Double.isNaN(((Double)val2).doubleValue());

			return ((Double)val1).doubleValue()==((Double)val2).doubleValue()
														? true : false;
		}

		if (val1.getClass() == String.class)
			return ((String)val1).equals((String)val2);

		throw new Exception ("unhandled class "+val1.getClass());
	}

	private boolean less (Object val1, Object val2) throws Exception {

		if (val1 == null || val2 == null)
			error (token, "null operand");

		if (val1.getClass() != val2.getClass())
			error (token, "incompatible operand types");

		if (val1.getClass() == Boolean.class)
			error (token, "incompatible operand types");

		// Any ordering comparison with NaN is false, so NaN is neither less than nor greater than
		// any value.
		if (val1.getClass() == Double.class)
			return (((Double)val1)<((Double)val2)) ? true : false;

		// Strings order by compareTo, comparing UTF-16 code units, so "B" < "a" and "10" < "9".
		if (val1.getClass() == String.class)
			return ((String)val1).compareTo((String)val2) < 0 ? true : false;

		throw new Exception ("unhandled class "+val1.getClass());
	}

	private boolean greater (Object val1, Object val2) throws Exception {

		if (val1 == null || val2 == null)
			error (token, "null operand");

		if (val1.getClass() != val2.getClass())
			error (token, "incompatible operand types");

		if (val1.getClass() == Boolean.class)
			error (token, "incompatible operand types");

		if (val1.getClass() == Double.class)
			return (((Double)val1)>((Double)val2)) ? true : false;

		if (val1.getClass() == String.class)
			return ((String)val1).compareTo((String)val2) > 0 ? true : false;

		throw new Exception ("unhandled class "+val1.getClass());
	}

	private boolean and (Object val1, Object val2) throws Exception {

		if (val1 == null || val2 == null)
			error (token, "null operand");

		if (val1.getClass() != val2.getClass())
			error (token, "incompatible operand types");

		// And and Or accept only Boolean operands; numbers and strings are errors rather than
		// being treated as true or false.
		if (val1.getClass() != Boolean.class)
			error (token, "incompatible operand types");

		return ((Boolean)val1) && ((Boolean)val2) ? true : false;
	}

	private boolean or (Object val1, Object val2) throws Exception {

		if (val1 == null || val2 == null)
			error (token, "null operand");

		if (val1.getClass() != val2.getClass())
			error (token, "incompatible operand types");

		if (val1.getClass() != Boolean.class)
			error (token, "incompatible operand types");

		return ((Boolean)val1) || ((Boolean)val2) ? true : false;
	}

	private boolean equalsConceptModifier (Node node, CodeExpression codeExpression)
														throws Exception {

		String conceptModSchema = codeExpression.getSchema();
		String conceptModCode = codeExpression.getCode();

		// Scans only the node's direct children. The first HAS CONCEPT MOD child matching on both
		// schema and code gives true.
		for (int j=0; j < node.getChildrenSize(); j++) {
			Node conceptModChild = node.getChild(j);

			if (!"HAS CONCEPT MOD".equals(conceptModChild.getRelationshipType()))
				continue;

			// The code and schema are compared against the concept name's code and schema.
			if (conceptModCode.equals(conceptModChild.getConceptName().getCode())
						&& conceptModSchema.equals(conceptModChild.getConceptName()
																.getSchema()))
				return true;

			// A child that is itself a Code gets a second chance: it is matched on its own code
			// and schema after its concept name fails to match.
			if ((Object)conceptModChild instanceof Code) {
				Code code = (Code)(Object)conceptModChild;

				if (conceptModCode.equals(code.getCode())
						&& conceptModSchema.equals(code.getSchema()))
					return true;
			}
		}

		return false;
	}

	/**
	 * Only a bare name spelled exactly ConceptModifier counts, and case matters.
	 */
	private static final boolean isConceptModifier (Expression ex) {
		if (!(ex instanceof NameExpression))
			return false;

		if ("ConceptModifier".equals(((NameExpression)ex).getName()))
			return true;

		return false;
	}
}
