/*
 * Renders a time node as a "key: HH:mm" div; getDate exposes the underlying Date unformatted.
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.sr.tree.Time;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LytTime extends Lyt {

	@Override
	public ILayouter getInstance() {
		return new LytTime();
	}

	@Override
	public String getVal() {

		// Only hours and minutes are shown, so seconds and fractions are dropped.
		String s = new SimpleDateFormat("HH:mm").format(getDate());
		s = toPdfCompatibleHtml(s);
		return s;
	}

	public Date getDate() {
		return ((Time) node).getTime();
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
