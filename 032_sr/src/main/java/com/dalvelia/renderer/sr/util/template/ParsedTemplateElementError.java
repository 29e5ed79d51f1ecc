/*
 * Template element that writes a fixed message into the output in place of a placeholder, whatever
 * node is passed.
 */
package com.dalvelia.renderer.sr.util.template;

import com.dalvelia.sr.tree.Node;

public class ParsedTemplateElementError	extends ParsedTemplateElement {

	private String msg;

	public ParsedTemplateElementError (String msg) {
		this.msg = msg;
	}

	public void toHtml (Node root, StringBuilder sb) throws Exception {
		sb.append(msg);
	}
}
