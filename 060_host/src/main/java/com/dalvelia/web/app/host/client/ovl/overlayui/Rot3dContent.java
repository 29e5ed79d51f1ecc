/*
 * Builds a 3D rotation control from a JSON descriptor: a background dial, a center image and six
 * ClickButtonFactory push buttons (left, right, up, down, clockwise, counter-clockwise), all held
 * in this absolute panel. The constructor creates and adds everything. resize, called with the
 * parent's pixel size, sizes the dial and places each button by offsets from the dial's center.
 * The descriptor's top and height values are only stored and returned through the
 * IOverlayUiContent getters.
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

public class Rot3dContent extends AbsolutePanel implements IOverlayUiContent {

	protected double top;
	protected double height;

	protected Image bkgndRot;
	protected Image bkgndRotCenter;

	protected ResizableButton btnRotClock;
	protected ResizableButton btnRotCounterClock;
	protected ResizableButton btnRotLeft;
	protected ResizableButton btnRotRight;
	protected ResizableButton btnRotUp;
	protected ResizableButton btnRotDown;
	
	public Rot3dContent(JSONObject descr, RenditionInfo renInfo, DisplayDimensionSource dimSource) {
		
		// The descriptor must hold every key read below with the matching JSON type. A missing key
		// or a wrong type makes isNumber, isString or isObject return null, and the chained call
		// then fails.
		top = descr.get("top").isNumber().doubleValue();
		height = descr.get("height").isNumber().doubleValue();
		
		String bkgndUrl = descr.get("bkgnd").isString().stringValue();
		String centerUrl = descr.get("center").isString().stringValue();
		
		bkgndRot = new ImageNoDrag(bkgndUrl);
		bkgndRotCenter = new ImageNoDrag(centerUrl);
		bkgndRot.setStylePrimaryName("overlayui-pan-bkgnd");
		
		add(bkgndRot);
		add(bkgndRotCenter);
		
		// Each button follows the same pattern, so adding a direction needs a field, a descriptor
		// key, a factory call, a style, an add call and a position in resize.
		JSONObject rotLeftDescr = descr.get("btnRotLeft").isObject();
		JSONObject rotRightDescr = descr.get("btnRotRight").isObject();
		JSONObject rotUpDescr = descr.get("btnRotUp").isObject();
		JSONObject rotDownDescr = descr.get("btnRotDown").isObject();
		JSONObject rotClockDescr = descr.get("btnRotClock").isObject();
		JSONObject rotCounterClockDescr = descr.get("btnRotCounterClock").isObject();
		
		btnRotLeft = ClickButtonFactory.getInstance().createPushButton(rotLeftDescr, renInfo, dimSource); 
		btnRotRight = ClickButtonFactory.getInstance().createPushButton(rotRightDescr, renInfo, dimSource);
		btnRotUp = ClickButtonFactory.getInstance().createPushButton(rotUpDescr, renInfo, dimSource);
		btnRotDown = ClickButtonFactory.getInstance().createPushButton(rotDownDescr, renInfo, dimSource);
		btnRotClock = ClickButtonFactory.getInstance().createPushButton(rotClockDescr, renInfo, dimSource);
		btnRotCounterClock = ClickButtonFactory.getInstance().createPushButton(rotCounterClockDescr, renInfo, dimSource);
		
		btnRotLeft.btn.setStylePrimaryName("overlayui-pan-button");
		btnRotRight.btn.setStylePrimaryName("overlayui-pan-button");
		btnRotUp.btn.setStylePrimaryName("overlayui-pan-button");
		btnRotDown.btn.setStylePrimaryName("overlayui-pan-button");
		btnRotClock.btn.setStylePrimaryName("overlayui-pan-button");
		btnRotCounterClock.btn.setStylePrimaryName("overlayui-pan-button");
		
		add(btnRotLeft.btn);
		add(btnRotRight.btn);
		add(btnRotUp.btn);
		add(btnRotDown.btn);
		add(btnRotClock.btn);
		add(btnRotCounterClock.btn);
		
		setStylePrimaryName("overlayui-panel-content");
	}
	
	@Override
	public double getTopFrac() {
		return this.top;
	}

	@Override
	public double getHeightFrac() {
		return this.height;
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
		
		// The dial is 90% of the smaller parent side, at most 90 px. A 200x120 parent gives a 90
		// px dial with top-left (55, 15), center (100, 60) and 36 px buttons.
		int bkgndSize = Math.min(90, Math.min((int)(parentWidth*0.9), (int)(parentHeight*0.9)));
		
		int bkgndLeft = (parentWidth - bkgndSize) / 2;
		int bkgndTop = (parentHeight - bkgndSize) / 2; 
		
		bkgndRot.setSize(bkgndSize + "px", bkgndSize + "px");
		setWidgetPosition(bkgndRot, bkgndLeft, bkgndTop);

		int bkgndCenterLeft = bkgndLeft + (int)(bkgndSize*0.5);
		int bkgndCenterTop = bkgndTop + (int)(bkgndSize*0.5);

		
		int btnSize = (int)(bkgndSize*0.4);
		
		bkgndRotCenter.setSize(btnSize+"px", btnSize+"px");
		setWidgetPosition(bkgndRotCenter, bkgndCenterLeft - (btnSize/2), bkgndCenterTop - (btnSize/2));
		
		btnRotClock.resize(btnSize, btnSize);
		// Offsets are fractions of the dial size truncated to ints. With a 90 px dial, 15% is 13,
		// so clockwise lands upper-left at (51, 11); counter-clockwise uses 55% = 49 and lands
		// lower-left at (51, 73).
		setWidgetPosition(btnRotClock.btn, bkgndCenterLeft - (int)(bkgndSize*0.15) - btnSize, bkgndCenterTop - (int)(bkgndSize*0.15) - btnSize);
		
		btnRotCounterClock.resize(btnSize, btnSize);
		setWidgetPosition(btnRotCounterClock.btn, bkgndCenterLeft - (int)(bkgndSize*0.15) - btnSize, bkgndCenterTop + (int)(bkgndSize*0.55) - btnSize);
		
		btnRotLeft.resize(btnSize, btnSize);
		// The four directional buttons form a cross around the center. Using 5% = 4 and 45% = 40,
		// left lands at (60, 42) and right at (104, 42), sharing a row centered on the horizontal
		// line.
		setWidgetPosition(btnRotLeft.btn, bkgndCenterLeft - (int)(bkgndSize*0.05) - btnSize, bkgndCenterTop - (btnSize/2));
		
		btnRotRight.resize(btnSize, btnSize);
		setWidgetPosition(btnRotRight.btn, bkgndCenterLeft + (int)(bkgndSize*0.45) - btnSize, bkgndCenterTop - (btnSize/2));
		
		btnRotUp.resize(btnSize, btnSize);
		// Up and down mirror this on the vertical axis: both at left 82, with up at top 20 and
		// down at top 64.
		setWidgetPosition(btnRotUp.btn, bkgndCenterLeft - (btnSize/2), bkgndCenterTop - (int)(bkgndSize*0.05) - btnSize);
		
		btnRotDown.resize(btnSize, btnSize);
		setWidgetPosition(btnRotDown.btn, bkgndCenterLeft - (btnSize/2), bkgndCenterTop + (int)(bkgndSize*0.45) - btnSize);
	}
}
