/*
 * Renders a date-time node as "key: HH:mm dd.MM.yyyy", with the time before the date, using the
 * date read from the node. A missing date gives an empty value, so the header shows the key and ":
 * " with nothing after it.
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.sr.tree.DateTime;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LytDateTime extends Lyt {
	@Override
	public ILayouter getInstance() {
		return new LytDateTime();
	}

	@Override
	public String getVal(){
		Date date = this.getDate();
		
		if(date == null){
			return "";
		}
		
		// HH is the 24-hour clock, so an afternoon time shows as 14:05 rather than 2:05.
		String s = new SimpleDateFormat("HH:mm dd.MM.yyyy").format(date);
		s = toPdfCompatibleHtml(s);
		return s;
	}
	
	public Date getDate(){
		return ((DateTime)this.node).getDate();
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
