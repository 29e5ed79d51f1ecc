/*
 * A caption widget that shows its text in white, centred, on the given background colour; the
 * trend panels place these beside their lanes.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.HTML;

public class TrendLabel extends HTML
{
	public TrendLabel(String txt, String colorBack) {
		super(txt);
		
		Style style = this.getElement().getStyle();
	
		style.setColor("#ffffff");
		style.setBackgroundColor(colorBack);
		style.setTextAlign(Style.TextAlign.CENTER);
	}
}
