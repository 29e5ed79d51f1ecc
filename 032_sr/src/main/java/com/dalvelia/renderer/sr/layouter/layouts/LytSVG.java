/*
 * Wraps an SVG built elsewhere as a leaf layouter that is not tied to a node: init, add and the
 * key and value getters do nothing. The header is an empty id div with debug info, and the content
 * is whatever svg.create appends.
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.formatter.SRCreator.ContentType;
import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.svg.SVG;
import com.dalvelia.sr.tree.Node;

public class LytSVG extends Lyt {

	private SVG svg;

	/**
	 * Sets the inherited depth directly because init is a no-op for this type.
	 */
	public LytSVG(int depth, SVG svg) {
		this.depth = depth;
		this.svg = svg;
	}

	public SVG getSVG() {
		return svg;
	}

	@Override
	public ILayouter getInstance() {
		// Returns null; instances come only from the constructor.
		return null;
	}

	@Override
	public void init(Node node, ContentType contentType) {
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getMod() {
		return null;
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public String getVal() {
		return null;
	}

	@Override
	public void add(ILayouter child) {
	}

	@Override
	public int getChildCount() {
		return 0;
	}

	@Override
	protected void headerToHtml(StringBuilder sb) {

		String id = getId();
		sb.append("<div id='" + id + "'>");
		sb.append(getDebugInfo());
		sb.append("</div>");
	}

	@Override
	public void contentToHtml(StringBuilder sb) {
		svg.create(sb);
	}
}
