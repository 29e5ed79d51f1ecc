/*
 * Renders a coded node that the parent keeps as an ordinary child rather than as a table row, so
 * the node's own children are rendered after it. The header puts the caption and the value in
 * separate spans, each styled by the node's depth in the tree.
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.sr.tree.Code;

public class LytCodeContainer extends Lyt {
	@Override
	public ILayouter getInstance() {
		return new LytCodeContainer();		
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
		// The CSS class names carry the depth, so a node at depth 2 gets the classes r-cap2 and
		// r-val2.
		int constDepth = this.node.getDepth();
		sb.append("<div id='" + id + "' class='r-cap" + constDepth + "'>");
		sb.append("<span class='r-cap" + constDepth + "'>");
		sb.append(this.getDebugInfo());
		sb.append(key);
		if(val != null){
			sb.append(": ");			
		}
		sb.append("</span>");
		sb.append("<span class='r-val" + constDepth + "'>");
		// The value span is always written, and is left empty when the code meaning is null.
		if(val != null){
			sb.append(val);		
		}
		sb.append("</span>");	
		sb.append("</div>");			
	}
	
}
