/*
 * Shows a token's title, description and date as a popup tooltip, laid out in a three-row grid
 * with localized labels on the left and values on the right. The popup is built once in the
 * constructor and is then shown or hidden through triggerShow and triggerHide.
 */
package com.dalvelia.web.app.compare.client.internal;

import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PopupPanel;
import com.dalvelia.web.app.compare.client.Compare;
import com.dalvelia.web.lib.shared.client.utils.UmlautUtils;

public class TokenTooltip 
	extends PopupPanel {

	//-------------------------------------------------------------------------	
	
	public TokenTooltip(final String title, final String descr, final String date) {
		// Passing true makes the panel auto-hide when the user clicks outside it.
		super(true);
		setStylePrimaryName("tooltip");
		addStyleName("plg-comp-tooltip");
		// The popup starts at left 0, top 20 until it is moved.
		setPopupPosition(0, 20);
		final Grid grid = new Grid(3, 2);
		grid.setStylePrimaryName("tooltip-content");
		grid.addStyleName("gwt-PopupPanel");
		// Labels
		HTML label = new HTML(UmlautUtils.replaceUmlaute(Compare.Msg.titleLabel())+":");
		label.setStylePrimaryName("plg-comp-tooltip-label");
		grid.setWidget(0, 0, label);
		label = new HTML(UmlautUtils.replaceUmlaute(Compare.Msg.descriptionLabel())+":");
		label.setStylePrimaryName("plg-comp-tooltip-label");
		grid.setWidget(1, 0, label);
		label = new HTML(UmlautUtils.replaceUmlaute(Compare.Msg.dateLabel())+":");
		label.setStylePrimaryName("plg-comp-tooltip-label");
		grid.setWidget(2, 0, label);
		// Values
		HTML value = new HTML(toHtml(title));
		value.setStylePrimaryName("plg-comp-tooltip-value");
		grid.setWidget(0, 1, value);
		value = new HTML(toHtml(descr));
		value.setStylePrimaryName("plg-comp-tooltip-value");
		grid.setWidget(1, 1, value);
		value = new HTML(toHtml(date));
		value.setStylePrimaryName("plg-comp-tooltip-value");
		grid.setWidget(2, 1, value);
		// Add to popup
		add(grid);
	} 
	
	private static String toHtml(final String text) {
		// Umlauts are replaced first and the result is then sanitized; a null from replaceUmlaute
		// passes through as null instead of reaching the sanitizer.
		final String html = UmlautUtils.replaceUmlaute(text);
		return html == null ? null : SimpleHtmlSanitizer.sanitizeHtml(html).asString();
	}
	
	//-------------------------------------------------------------------------	
	
	public void triggerShow() {
		show();
	}

	//-------------------------------------------------------------------------	

	public void triggerHide() {
		hide();
	}

	//-------------------------------------------------------------------------
}
