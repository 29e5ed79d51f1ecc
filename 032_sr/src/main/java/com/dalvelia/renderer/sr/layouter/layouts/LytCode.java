/*
 * Renders a coded node as one "key: meaning" line, where the value is the node's code meaning
 * escaped for HTML. When it is added to a parent with no children of its own, Lyt turns it into a
 * table row and hides it.
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.sr.tree.Code;

public class LytCode extends Lyt {
	@Override
	public ILayouter getInstance() {
		return new LytCode();
	}
	
	@Override
	public String getVal(){		
		String s = ((Code)this.node).getCodeMeaning();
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
		// A null code meaning leaves just the key, with no colon.
		if(val != null){
			sb.append(": ");
			sb.append(val);		
		}
		sb.append("</div>");			
	}
	
}
