/*
 * Renders a waveform node as a div with its id, debug info and the key; getVal returns an empty
 * string, so only "key: " appears.
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.layouter.ILayouter;

public class LytWaveform extends Lyt {

	@Override
	public ILayouter getInstance() {
		return new LytWaveform();
	}

	@Override
	public String getVal() {
		return "";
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
