/*
 * Renders a template placeholder that pulls data from the node tree. The setters fill in the class
 * name, code path, filter and field, and then toHtml resolves a value through CodeResolver and
 * appends it to the output.
 */
package com.dalvelia.renderer.sr.util.template;

import com.dalvelia.renderer.sr.util.template.expressions.BooleanExpression;
import com.dalvelia.sr.tree.Node;

public class ParsedTemplateElementCode extends ParsedTemplateElement
				implements ParsedTemplateElement.WithClassName, ParsedTemplateElement.WithCodePath,
						ParsedTemplateElement.WithFilterAndField {

	private static final boolean DEBUG = false;

	private String className;
	private String codePath;
	private BooleanExpression filter;
	private String field;

	public void toHtml (Node root, StringBuilder sb) throws Exception {
		Object value = null;

		// A class name selects CodeResolver's HTML rendering of the matched node, which is
		// appended as returned. Without a class name, the selected field's value is turned into a
		// string and escaped.
		if (className != null)
			value = CodeResolver.getNodeHtml(root, codePath, filter, className);
		else
			value = escapeHtml(String.valueOf((Object)
						CodeResolver.getNodeValue(root, codePath, field, filter)));

		sb.append(value);
	}

	/**
	 * Escapes the five html-special characters, so "a<b" becomes "a&lt;b", making values safe for
	 * both element text and quoted attributes.
	 */
	private static String escapeHtml (String s) {
		// Each escape replaces one character with several, so the output is never shorter and the
		// input length is a lower bound for the capacity.
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	public void setClassName (String className) {
		this.className = className;
	}

	public String getCodePath() {
		return codePath;
	}

	public void setCodePath (String codePath) {
		this.codePath = codePath;
	}

	public void setFilter (BooleanExpression filter) {
		this.filter = filter;
	}

	public void setField (String field) {
		this.field = field;
	}
}
