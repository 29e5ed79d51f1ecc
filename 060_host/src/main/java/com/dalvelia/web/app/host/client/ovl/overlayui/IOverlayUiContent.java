/*
 * Contract for one area of the overlay control panel: its vertical place as fractions of the panel
 * height, its widget, and hooks for resizing and for matrix and property updates.
 */
package com.dalvelia.web.app.host.client.ovl.overlayui;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.vec.Matrix;

public interface IOverlayUiContent {
	
	double getTopFrac();
	double getHeightFrac();
	Widget getWidget();
	void resize(AbsolutePanel parent, int parentWidth, int parentHeight);
	void setData2Display(Matrix da2di, double scale2fit);
	void updateProperties(JSONObject info);

	
}
