/*
 * Renders an image reference as "key: IMAGE uid", showing only the referenced instance UID,
 * escaped for HTML. When it becomes a table row, the span markup from getVal goes into the cell
 * unescaped and the UID inside it stays escaped.
 */
package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.sr.tree.Image;

public class LytImage extends Lyt {
	@Override
	public ILayouter getInstance() {
		return new LytImage();
	}

	@Override
	public String getVal() {
		Image n = (Image)this.node;
		String refInstUid = toPdfCompatibleHtml(n.getRefInsUid());
		return "<span>" + "IMAGE " + refInstUid + "</span>"; 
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
