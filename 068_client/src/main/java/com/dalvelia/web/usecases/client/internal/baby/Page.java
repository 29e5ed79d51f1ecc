/*
 * Base for panels that hide by swapping their primary style to sub-panel-hidden. They show again
 * by restoring the style name given at construction, which styleName keeps for that purpose.
 */
package com.dalvelia.web.usecases.client.internal.baby;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.AbsolutePanel;

/**
 * Page base that allows hiding itself and displaying after a refresh
 */
public class Page extends AbsolutePanel {

	protected String styleName;

	public Page(String styleName) {
		this.styleName = styleName;
		Style style = this.getElement().getStyle(); 
		style.clearPosition(); 

		setStylePrimaryName(styleName);
	}

	public void hide(String replace) {
		setStylePrimaryName("sub-panel-hidden");
	}

	public void show() {
		setStylePrimaryName(styleName);
	}

}
