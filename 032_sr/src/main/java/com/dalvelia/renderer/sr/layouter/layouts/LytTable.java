/*
 * Holds a Table that other code fills through getTable and renders it as this layouter's content.
 * It is not tied to a node: init and add do nothing, and the key, value and mod getters return
 * null.
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.formatter.SRCreator.ContentType;
import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.util.Table;
import com.dalvelia.renderer.sr.util.Table.Model;
import com.dalvelia.renderer.sr.util.Table.Orientation;
import com.dalvelia.sr.tree.Node;

public class LytTable extends Lyt {

	private Table table;

	/**
	 * Sets depth directly because init is a no-op; name, orientation and model configure the
	 * wrapped Table.
	 */
	public LytTable(int depth, String name, Orientation orientation, Model model) {
		this.depth = depth;
		table = new Table(name, orientation, model);
	}

	public Table getTable() {
		return table;
	}

	@Override
	public ILayouter getInstance() {
		return null;
	}

	@Override
	public void init(Node node, ContentType contentType) {
	}

	@Override
	public String getName() {
		// The name comes from the table, not from a node.
		return table.getName();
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
		sb.append("<div>");
		sb.append(getDebugInfo());
		sb.append("</div>");
	}

	@Override
	public void contentToHtml(StringBuilder sb) {

		// An empty table writes nothing, while the header div is still emitted.
		if (table.isEmpty()) {
			return;
		}

		table.create(sb);
	}
}
