/*
 * Renders a 3D spatial-coordinate node as a div holding its graphic type and coordinates.
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.sr.tree.SRUtils;
import com.dalvelia.sr.tree.Scoord3D;

public class LytScoord3D extends Lyt {

	@Override
	public ILayouter getInstance() {
		return new LytScoord3D();
	}

	@Override
	public String getVal() {
		Scoord3D n = (Scoord3D) node;
		// Uses formatRound2 rather than format.
		String s = n.getGraphicType() + " " + SRUtils.formatRound2(n.getData());
		s = toPdfCompatibleHtml(s);
		return s;
	}

	@Override
	public void headerToHtml(StringBuilder sb) {

		String id = getId();
		String val = getVal();

		sb.append("<div id='" + id + "'>");
		sb.append(getDebugInfo());
		// Only the value is written; there is no "key: " prefix as in LytScoord.
		sb.append(val);
		sb.append("</div>");
	}

}
