/*
 * Base of the template expression tree. Each node keeps its source token, an optional operator and
 * left and right children, and subclasses implement eval against a node. error raises an exception
 * tagged with the token's position, and dump prints the tree depth-first with one tab of indent
 * per level.
 */
package com.dalvelia.renderer.sr.util.template.expressions;

import com.dalvelia.sr.tree.Node;

public abstract class Expression {

	protected Token token;

	protected Expression left;
	protected Expression right;

	protected Operator operator;

	public Expression (Token token, Operator operator,
										Expression left, Expression right) {
		this.token = token;
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	public abstract Object eval (Node node) throws Exception;

	protected void error (Token token, String msg) throws Exception {
		// The token must be non-null, since its pos is read to build the message.
		throw new Exception (msg+" at "+token.pos);
	}

	public void dump () {
		dump (0);
	}

	private void dump (int indent) {
		String prefix = "";
		for (int i=0; i < indent; i++)
			prefix = new StringBuilder(prefix).append("\t").toString();

		System.out.println(new StringBuilder(prefix).append(toString()).toString());
		// The left subtree prints before the right, each one level deeper than its parent.
		if (left != null)
			left.dump(indent+1);

		if (right != null)
			right.dump(indent+1);
	}

	public String toString() {
		return getClass().getSimpleName()+" ("+operator+")";
	}
}
