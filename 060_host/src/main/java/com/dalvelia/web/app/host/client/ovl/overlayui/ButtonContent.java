/*
 * Lays out up to four push buttons, built by the shared button factory from the description's btns
 * array, in a two-by-two grid that fills the area its parent gives it. The top and height
 * fractions from the description tell the enclosing overlay where this area sits, and matrix and
 * property updates are ignored.
 */
package com.dalvelia.web.app.host.client.ovl.overlayui;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ClickButtonFactory;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.DisplayDimensionSource;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ResizableButton;
import com.dalvelia.web.app.host.client.vec.Matrix;

public class ButtonContent extends AbsolutePanel implements IOverlayUiContent {
	
	protected double top;
	protected double height;
	
	/**
	 * Filled from index 0 with no gaps, so resize stops at the first null slot.
	 */
	protected ResizableButton[] buttons = new ResizableButton[4];

	public ButtonContent(JSONObject descr, RenditionInfo renInfo, DisplayDimensionSource dimSource) {
		top = descr.get("top").isNumber().doubleValue();
		height = descr.get("height").isNumber().doubleValue();
		JSONArray btnDescrs = descr.get("btns").isArray();
		// Array entries past the fourth are ignored.
		for (int i = 0; i < Math.min(btnDescrs.size(), 4); i++) {
			JSONObject btnDescr = btnDescrs.get(i).isObject();
			ResizableButton btn = ClickButtonFactory.getInstance().createPushButton(btnDescr, renInfo, dimSource);
			buttons[i] = btn;
			btn.btn.setStylePrimaryName("overlayui-zoom-button");
			add(btn.btn);
		}
	}
	
	@Override
	public double getTopFrac() {
		return top;
	}

	@Override
	public double getHeightFrac() {
		return height;
	}

	@Override
	public Widget getWidget() {
		return this;
	}

	@Override
	public void setData2Display(Matrix da2di, double scale2fit) {
	}

	@Override
	public void updateProperties(JSONObject info) {
	}

	@Override
	public void resize(AbsolutePanel parent, int parentWidth, int parentHeight) {
		getWidget().setSize(parentWidth + "px", parentHeight + "px");
		
		int wi = parentWidth / 2;
		int hi = parentHeight / 2;
		
		// Each grid cell is half the parent in each direction; a button is at most 28 px wide, 4
		// px narrower than its cell, and three quarters as tall. A 60x80 parent gives cells of
		// 30x40 and buttons of 26x19.
		int bW = Math.min(wi - 4, 28);
		int bH = (int) (bW * 0.75);
		
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] == null) {
				break;
			}
			ResizableButton btn = buttons[i];
			// Indexes 0 and 1 fill the top row and 2 and 3 the bottom row, each inset by 2 px;
			// with 30x40 cells, index 3 goes to (32, 42).
			setWidgetPosition(btn.btn, (i % 2) * wi + 2, (i / 2) * hi + 2);
			btn.resize(bW, bH);
		}
	}

}
