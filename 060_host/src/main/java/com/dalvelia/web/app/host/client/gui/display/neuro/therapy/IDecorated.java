/*
 * Panels that accept a decorator and fill a popup menu.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.user.client.ui.PopupPanel;

public interface IDecorated{
	public void setDecorator(IDecorator decorator);
	public void fillMenu(PopupPanel target);
}
