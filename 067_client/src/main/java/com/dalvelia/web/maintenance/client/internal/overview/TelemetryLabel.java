/*
 * Draws a fill gauge from two stacked panels, a background and a value bar. setFrac picks the
 * bar's style class and height from a fraction and puts the percentage in the tooltip. Click
 * handlers are attached to the whole panel.
 */
package com.dalvelia.web.maintenance.client.internal.overview;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.SimplePanel;

/**
 * A label to display a telemetry fill fraction (hardware, memory).
 */
public class TelemetryLabel extends AbsolutePanel implements HasClickHandlers {
	
	protected SimplePanel fracValue = new SimplePanel();
	protected SimplePanel fracBgnd = new SimplePanel();
	
	/**
	 * Base tooltip text; setFrac appends the percentage to it.
	 */
	protected String title;
	
	public TelemetryLabel(String title) {
		setStylePrimaryName("prop-tele");
		
		this.title = title;

		fracBgnd.setStylePrimaryName("prop-tele-bgnd");
		fracValue.setStylePrimaryName("prop-tele-frac-ok");
	
		add(fracBgnd);
		add(fracValue);
	}
	
	public void setFrac(double frac) {
		// A negative fraction means no data: the bar gets the unavailable style, is drawn full
		// height, and the tooltip shows no percentage.
		if (frac < 0d) {
			fracValue.setStylePrimaryName("prop-tele-frac-unavailable");
			frac = 1d;
		} else if (frac < 0.1d) {
			fracValue.setStylePrimaryName("prop-tele-frac-err");
		} else if (frac < 0.25d) {
			fracValue.setStylePrimaryName("prop-tele-frac-warn");
		} else {
			fracValue.setStylePrimaryName("prop-tele-frac-ok");
		}
		
		Style s = fracValue.getElement().getStyle();
		// The square root enlarges small values: 0.25 gives a 50% bar, and 0.01 gives 10%.
		s.setHeight(Math.sqrt(frac)*100d, Style.Unit.PCT);
		
		// The percentage is truncated, so 0.299 shows as 29%. At exactly 1 it is left out, so a
		// full reading and an unavailable one show the same tooltip.
		if (frac != 1d) {
			setTitle(title + " (" + (int)(frac*100d) + "%)");
		} else {
			setTitle(title);
		}
	}

	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		// Marks the label as clickable with a style class.
		addStyleName("prop-tele-click");
		return addDomHandler(handler, ClickEvent.getType());
	}

}
