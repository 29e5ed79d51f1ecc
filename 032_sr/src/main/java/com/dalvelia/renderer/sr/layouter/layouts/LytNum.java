/*
 * Renders a numeric measurement as "key: number unit", and shows n/a when the node holds no value.
 * Parents right-align it when it becomes a table row, because Lyt.addToTable checks for this type.
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.sr.tree.Num;

public class LytNum extends Lyt {
	@Override
	public ILayouter getInstance() {
		return new LytNum();
	}

	@Override
	public 	String getVal(){
		String s;
		if(!hasVal()){
			s = "n/a"; 
		} else {
			// The double is joined to the string with Java's default formatting, so a value of 5
			// with the unit abbreviation mm prints as "5.0 mm".
			s = this.getNumber() + " " + this.getUnit(); 
		}
		s = toPdfCompatibleHtml(s);
		return s;
	}

	public boolean hasVal(){
		return ((Num)this.node).hasValue();
	}
	
	public double getNumber(){
		return ((Num)this.node).getValue();
	}
	
	public String getUnit(){
		return ((Num)this.node).getUnitAbbr();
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
