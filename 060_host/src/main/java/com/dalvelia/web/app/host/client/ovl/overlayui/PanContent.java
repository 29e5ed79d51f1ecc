/*
 * Draws a pan control: a square background image with a centre image on it and four push buttons
 * around the centre, all built from a JSON description that also gives the area's top and height
 * fractions. Widgets are added as background, centre and then buttons, so the buttons are stacked
 * above the images. resize does all the layout from the size the overlay passes in, and matrix and
 * property updates are ignored.
 */
package com.dalvelia.web.app.host.client.ovl.overlayui;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.ovl.ImageNoDrag;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ClickButtonFactory;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.DisplayDimensionSource;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ResizableButton;
import com.dalvelia.web.app.host.client.vec.Matrix;

public class PanContent extends AbsolutePanel implements IOverlayUiContent {
	
	protected double top;
	protected double height;
	
	protected Image bkgndPan;
	protected Image bkgndPanCenter;
	
	protected ResizableButton btnPanLeft;
	protected ResizableButton btnPanRight;
	protected ResizableButton btnPanUp;
	protected ResizableButton btnPanDown;
	
	public PanContent(JSONObject descr, RenditionInfo renInfo, DisplayDimensionSource dimSource) {
		top = descr.get("top").isNumber().doubleValue();
		height = descr.get("height").isNumber().doubleValue();
		// The bkgnd and center URLs and the four btnPan descriptions are required keys; a missing
		// one makes these lookups throw.
		String bkgndUrl = descr.get("bkgnd").isString().stringValue();
		String centerUrl = descr.get("center").isString().stringValue();
		bkgndPan = new ImageNoDrag(bkgndUrl);
		bkgndPanCenter = new ImageNoDrag(centerUrl);
		
		bkgndPan.setStylePrimaryName("overlayui-pan-bkgnd");
		
		add(bkgndPan);
		add(bkgndPanCenter);
		
		JSONObject panLeftDescr = descr.get("btnPanLeft").isObject();
		JSONObject panRightDescr = descr.get("btnPanRight").isObject();
		JSONObject panUpDescr = descr.get("btnPanUp").isObject();
		JSONObject panDownDescr = descr.get("btnPanDown").isObject();
		
		btnPanLeft = ClickButtonFactory.getInstance().createPushButton(panLeftDescr, renInfo, dimSource);
		btnPanRight = ClickButtonFactory.getInstance().createPushButton(panRightDescr, renInfo, dimSource);
		btnPanUp = ClickButtonFactory.getInstance().createPushButton(panUpDescr, renInfo, dimSource);
		btnPanDown = ClickButtonFactory.getInstance().createPushButton(panDownDescr, renInfo, dimSource);
		
		btnPanLeft.btn.setStylePrimaryName("overlayui-pan-button");
		btnPanRight.btn.setStylePrimaryName("overlayui-pan-button");
		btnPanUp.btn.setStylePrimaryName("overlayui-pan-button");
		btnPanDown.btn.setStylePrimaryName("overlayui-pan-button");

		add(btnPanLeft.btn);
		add(btnPanRight.btn);
		add(btnPanUp.btn);
		add(btnPanDown.btn);
		
		setStylePrimaryName("overlayui-panel-content");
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
		
		// The background is a square of at most 90 px and at most 90% of the shorter side, centred
		// in the area. A 75x90 area gives min(90, 67, 81) = 67, placed at left 4 and top 11.
		int bkgndSize = Math.min(90, Math.min((int) (parentWidth * 0.9), (int) (parentHeight * 0.9))); 
		int bkgndLeft = (parentWidth - bkgndSize) / 2;
		int bkgndTop = (parentHeight - bkgndSize) / 2;
		
		bkgndPan.setSize(bkgndSize + "px", bkgndSize + "px");
		setWidgetPosition(bkgndPan, bkgndLeft, bkgndTop);
		
		// Centre of the background; with the example above this is (37, 44).
		int bkgndCenterLeft = bkgndLeft + (int) (bkgndSize * 0.5);
		int bkgndCenterTop = bkgndTop + (int) (bkgndSize * 0.5);
		// Buttons and the centre image are 40% of the background, 26 px for a size of 67.
		int btnSize = (int) (bkgndSize * 0.4); 
		bkgndPanCenter.setSize(btnSize + "px", btnSize + "px");
		setWidgetPosition(bkgndPanCenter, bkgndCenterLeft - btnSize / 2, bkgndCenterTop - btnSize / 2);
		
		btnPanLeft.resize(btnSize, btnSize);
		// The left button's right edge stops 5% of the background before the centre: 37 - 3 - 26
		// gives x 8.
		setWidgetPosition(btnPanLeft.btn, bkgndCenterLeft - (int) (bkgndSize * 0.05) - btnSize, bkgndCenterTop - btnSize / 2);

		btnPanRight.resize(btnSize, btnSize);
		// Mirrors the left button: its right edge is 45% past the centre, so with a size of 67 it
		// starts at 37 + 30 - 26 = 41.
		setWidgetPosition(btnPanRight.btn, bkgndCenterLeft + (int) (bkgndSize * 0.45) - btnSize, bkgndCenterTop - btnSize / 2);
		
		btnPanUp.resize(btnSize, btnSize);
		// Up and down follow the same scheme vertically around the centre y.
		setWidgetPosition(btnPanUp.btn, bkgndCenterLeft - btnSize / 2, bkgndCenterTop - (int) (bkgndSize * 0.05) - btnSize);

		btnPanDown.resize(btnSize, btnSize);
		setWidgetPosition(btnPanDown.btn, bkgndCenterLeft - btnSize / 2, bkgndCenterTop + (int) (bkgndSize * 0.45) - btnSize);
	}

}
