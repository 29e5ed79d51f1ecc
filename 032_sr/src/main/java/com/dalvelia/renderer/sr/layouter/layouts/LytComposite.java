/*
 * Renders a reference to a composite object as "key: COMPOSITE refClassUid … refInstUid …",
 * escaping both UIDs. When it is added with no children it becomes a table row, and this value,
 * including its span markup, fills the table cell.
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.sr.tree.Composite;

public class LytComposite extends Lyt {
	@Override
	public ILayouter getInstance() {
		return new LytComposite();		
	}	

	@Override
	public String getVal(){
		Composite n = (Composite)this.node;
		String refClassUid = toPdfCompatibleHtml(n.getRefSopClassUid());
		String refInstUid = toPdfCompatibleHtml(n.getRefSopInstUid());
		// The span markup is added after escaping, so it reaches the output as real HTML while the
		// UIDs inside it stay escaped.
		return "<span>" + "COMPOSITE " + "refClassUid " + refClassUid + " refInstUid " + refInstUid + "</span>"; 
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
