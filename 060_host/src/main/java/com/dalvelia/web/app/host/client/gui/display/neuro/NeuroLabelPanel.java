/*
 * Pairs a caption with a widget in one inline-table panel, so that several such panels line up in
 * a row with 5 px between them.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

/** 
 * <pre>

 +-------------+--------------+

 |___lbl_______|___widget_____|

 </pre>
 */
public class NeuroLabelPanel extends AbsolutePanel {

	protected Label lbl; 
	protected Widget widget;

	public NeuroLabelPanel(String label, Widget widget) {
		// A null or empty label is replaced by a non-breaking space with the neuro-label styling,
		// so the widget lines up with its labelled neighbours.
		if (label!=null && label.length()>0) lbl = new NeuroLabel(label); 
		else {
			lbl = new HTML("&nbsp;");
			lbl.setStylePrimaryName("gwt-TextBox neuro-label");			
		}
		this.widget = widget;
		add(lbl);
		add(widget);
		Style lblStyle = lbl.getElement().getStyle();
		// Both children stretch to the panel's full width.
		lblStyle.setWidth(100, Style.Unit.PCT);
		Style widgetStyle = widget.getElement().getStyle();
		widgetStyle.setWidth(100, Style.Unit.PCT);
		getElement().getStyle().setDisplay(Style.Display.INLINE_TABLE);
		getElement().getStyle().setPadding(0,Style.Unit.PX);
		getElement().getStyle().setMargin(0,Style.Unit.PX);
		getElement().getStyle().setMarginRight(5,Style.Unit.PX);
	}
	
	public Label getLabel() {
		return lbl;
	}

}
