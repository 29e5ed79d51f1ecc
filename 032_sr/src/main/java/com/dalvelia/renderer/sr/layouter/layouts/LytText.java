/*
 * Renders a text node as an r-text div holding the escaped text, with no "key: " prefix.
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.sr.tree.Text;

public class LytText extends Lyt {

	@Override
	public ILayouter getInstance() {
		return new LytText();
	}

	@Override
	public String getVal() {

		// The text is escaped before it is inserted into the HTML.
		String s = ((Text) node).getText();
		s = toPdfCompatibleHtml(s);
		return s;
	}

	@Override
	public void headerToHtml(StringBuilder sb) {

		String id = getId();
		String val = getVal();

		sb.append("<div id='" + id + "' class='r-text'>");
		sb.append(getDebugInfo());
		sb.append(val);
		sb.append("</div>");
	}
}
