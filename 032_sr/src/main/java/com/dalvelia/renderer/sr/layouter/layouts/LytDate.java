/*
 * Renders a date node as "key: dd.MM.yyyy", formatting the date read from the node. getDate
 * exposes the raw value, and getVal builds the escaped display string from it.
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.layouter.ILayouter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LytDate extends Lyt {
	@Override
	public ILayouter getInstance() {
		return new LytDate();
	}

	@Override
	public String getVal(){
		// Day and month are padded to two digits and the year is shown with four, separated by
		// dots.
		String s = new SimpleDateFormat("dd.MM.yyyy").format(this.getDate());
		s = toPdfCompatibleHtml(s);
		return s;
	}
	
	public Date getDate(){
		return ((com.dalvelia.sr.tree.Date)this.node).getDate();
	}
	
	@Override
	public void headerToHtml(StringBuilder sb) {
		String id = this.getId();	
		String key = this.getKey();		
		String val = this.getVal(); 
		sb.append("<div id='" + id + "'>");
		sb.append(this.getDebugInfo());
		sb.append(key);
		sb.append(": ");
		sb.append(val);					
		sb.append("</div>");			
	}
}
