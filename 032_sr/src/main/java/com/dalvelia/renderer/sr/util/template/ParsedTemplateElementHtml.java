/*
 * Template element holding a literal stretch of template text, which is appended unchanged to the
 * output whatever node is passed.
 */
package com.dalvelia.renderer.sr.util.template;

import com.dalvelia.sr.tree.Node;

public class ParsedTemplateElementHtml	extends ParsedTemplateElement {

	private String html;

	public ParsedTemplateElementHtml (String html) {
		this.html = html;
	}

	public void toHtml (Node root, StringBuilder sb) throws Exception {
		sb.append(html);
	}
}
