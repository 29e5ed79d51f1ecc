/*
 * Leaf expression for a coded literal: eval returns the raw string, while the getters expose its
 * caret-separated parts as schema, code and meaning.
 */
package com.dalvelia.renderer.sr.util.template.expressions;

import com.dalvelia.sr.tree.Node;

public class CodeExpression extends Expression {

	private String code;
	private String[] schemaCodeMeaning;

	public CodeExpression (Token token, String code) {
		super (token, null, null, null);
		this.code = code;
		// split drops trailing empty parts. "S^C^M" gives S, C and M; "S^C" leaves getMeaning
		// null; "S" leaves getCode null; "^^" gives no parts, so even getSchema returns null.
		this.schemaCodeMeaning = code.split("\\^");
	}

	public String getSchema() {
		if (schemaCodeMeaning.length < 1)
			return null;
		return schemaCodeMeaning[0];
	}

	public String getCode() {
		if (schemaCodeMeaning.length < 2)
			return null;
		return schemaCodeMeaning[1];
	}

	public String getMeaning() {
		if (schemaCodeMeaning.length < 3)
			return null;
		return schemaCodeMeaning[2];
	}

	public Object eval (Node node) throws Exception {
		return code;
	}

	public String toString() {
		return getClass().getSimpleName()+" ("+code+")";
	}
}
