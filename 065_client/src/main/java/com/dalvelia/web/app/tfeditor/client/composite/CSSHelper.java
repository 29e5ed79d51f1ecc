package com.dalvelia.web.app.tfeditor.client.composite;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.dalvelia.web.app.tfeditor.client.composite.handles.TFColorHandle;

public class CSSHelper extends AbsolutePanel {
	
	public CSSHelper(String className) {
		setStylePrimaryName(className);
		setSize("0px", "0px");
	}
	
	public boolean isAvailable() {
		// Compares against the normalized hex form getColor returns, so an "rgb(15, 15, 15)" value
		// also counts as available.
		return "#0f0f0f".equals(getColor());
	}
	
	public String getColor() {
		String nativeStyle = getStyle(this.getStyleElement(), "color");
		
		if (nativeStyle == null) {
			return null;
			
		} else if (!nativeStyle.startsWith("rgb(")) {
			return nativeStyle;
			
		} else {
			// Strips the "rgb(" prefix and the last ')' so "rgb(15, 15, 15)" becomes "15, 15, 15",
			// which splits on the first two commas.
			nativeStyle = nativeStyle.substring("rgb(".length(), nativeStyle.lastIndexOf(')'));
			
			int idxRed = nativeStyle.indexOf(',');
			int idxGreen = nativeStyle.indexOf(',', idxRed + 1);
			String rS = nativeStyle.substring(0, idxRed).trim();
			String gS = nativeStyle.substring(idxRed + 1, idxGreen).trim();
			String bS = nativeStyle.substring(idxGreen + 1).trim();
			
			int rI = Integer.parseInt(rS);
			int gI = Integer.parseInt(gS);
			int bI = Integer.parseInt(bS);
			
			return TFColorHandle.toColorString(rI, gI, bI);
		}
	}
	
	public int getSize() {
		String nativeStyle = getStyle(this.getStyleElement(), "fontSize");

		if (nativeStyle == null || nativeStyle.length() == 0) {
			return -1;
		} else {
			// The computed value is in "px" and may have decimals; "12px" gives 12, "13.3333px" 13.
			nativeStyle = nativeStyle.substring(0, nativeStyle.length() - "px".length()).trim();			
			return (int) Math.round(Double.parseDouble(nativeStyle));
		}
	}
	
	/**
	 * Reads the element's computed style, so values coming from a stylesheet class are seen here.
	 */
	protected native static String getStyle(Element element, String property) /*-{
	    var view = element.ownerDocument.defaultView;
	    if (view && view.getComputedStyle) {
	        return view.getComputedStyle(element, null)[property];
	    }
	    return element.currentStyle ? element.currentStyle[property] : element.style[property];
	}-*/;
}
