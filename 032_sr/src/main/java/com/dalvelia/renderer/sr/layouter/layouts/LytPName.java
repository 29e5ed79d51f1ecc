/*
 * Renders a person-name node as "key: name", taking the node's stored name value, escaping its
 * HTML characters and turning line breaks into <br/>.
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.sr.tree.PName;

public class LytPName extends Lyt {
	@Override
	public ILayouter getInstance() {
		return new LytPName();
	}

	@Override
	public String getVal() {
		String s = ((PName)this.node).getValue();
		s = toPdfCompatibleHtml(s);
		return s;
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
