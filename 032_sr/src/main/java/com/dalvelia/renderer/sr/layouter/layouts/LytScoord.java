/*
 * Renders a spatial-coordinate node as one div that reads "key: graphic type plus formatted
 * coordinate data".
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.sr.tree.SRUtils;
import com.dalvelia.sr.tree.Scoord;

public class LytScoord extends Lyt {

	@Override
	public ILayouter getInstance() {
		return new LytScoord();
	}

	@Override
	public String getVal() {

		Scoord n = (Scoord) node;

		// The graphic type and the data formatted by SRUtils.format are joined by a space and
		// escaped together.
		String s = n.getGraphicType() + " " + SRUtils.format(n.getData());
		s = toPdfCompatibleHtml(s);
		return s;
	}

	@Override
	public void headerToHtml(StringBuilder sb) {

		String id = getId();
		String key = getKey();
		String val = getVal();

		sb.append("<div id='" + id + "'>");
		sb.append(getDebugInfo());
		sb.append(key + ": " + val);
		sb.append("</div>");
	}
}
