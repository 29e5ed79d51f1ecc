/*
 * Renders a container node as a caption styled by its depth, showing the container's concept
 * meaning. For a continuous container, each added child first switches the table settings to a
 * vertical span model and keeps the current table name, so the base add logic collects leaf
 * children into that kind of table.
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.util.Table.Model;
import com.dalvelia.renderer.sr.util.Table.Orientation;

public class LytContainer extends Lyt {
	@Override
	public ILayouter getInstance() {
		return new LytContainer();
	}
		
	@Override
	public void add(ILayouter child) {
		// The switch must come before super.add, because addOrContinueTable compares these
		// settings with the last visible table to decide whether to reuse that table or start a
		// new one.
		if("CONTINUOUS".equals(this.node.getContinuity())){
			this.setTableSettings(this.getTableName(), Orientation.VER, Model.SPAN);
		}
		super.add(child);
	}	
	
	@Override
	public String getVal() {
		String s = this.node.getConceptName().getMeaning();
		s = toPdfCompatibleHtml(s);
		return s;
	}

	@Override
	protected void headerToHtml(StringBuilder sb) {
		String id = this.getId();
		String val = this.getVal();
		int constDepth = this.node.getDepth();
		sb.append("<div id='" + id + "' class='r-cap" + constDepth + "'>");
		sb.append(this.getDebugInfo());
		if(val != null){
			sb.append(val);
		}
		sb.append("</div>");			
	}	
}
