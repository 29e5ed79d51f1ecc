/*
 * Builds a rotation control from a JSON descriptor: a background dial, a center image and two push
 * buttons from ClickButtonFactory, all children of this absolute panel. The constructor only
 * creates and adds the widgets. Nothing is sized or placed until resize is called with the
 * parent's pixel size, which lays everything out around the panel's center. The descriptor's top
 * and height values are returned unchanged through the IOverlayUiContent getters.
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

public class Rot2dContent extends AbsolutePanel implements IOverlayUiContent {
	
	protected double top;
	protected double height;

	protected Image bkgndRot;
	protected Image bkgndRotCenter;

	protected ResizableButton btnRotClock;
	protected ResizableButton btnRotCounterClock;
	
	public Rot2dContent(JSONObject descr, RenditionInfo renInfo, DisplayDimensionSource dimSource) {
		
		// Every key read here must exist with the matching JSON type, because isNumber, isString
		// and isObject return null otherwise and the chained call then fails.
		top = descr.get("top").isNumber().doubleValue();
		height = descr.get("height").isNumber().doubleValue();
		
		String bkgndUrl = descr.get("bkgnd").isString().stringValue();
		String centerUrl = descr.get("center").isString().stringValue();
		
		bkgndRot = new ImageNoDrag(bkgndUrl);
		bkgndRotCenter = new ImageNoDrag(centerUrl);
		bkgndRot.setStylePrimaryName("overlayui-pan-bkgnd");
		
		add(bkgndRot);
		add(bkgndRotCenter);
		
		JSONObject rotClockDescr = descr.get("btnRotClock").isObject();
		JSONObject rotCounterClockDescr = descr.get("btnRotCounterClock").isObject();
		
		btnRotClock = ClickButtonFactory.getInstance().createPushButton(rotClockDescr, renInfo, dimSource);
		btnRotCounterClock = ClickButtonFactory.getInstance().createPushButton(rotCounterClockDescr, renInfo, dimSource);
		
		btnRotClock.btn.setStylePrimaryName("overlayui-pan-button");
		btnRotCounterClock.btn.setStylePrimaryName("overlayui-pan-button");
		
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
		
		// The dial is square: 90% of the smaller parent side, capped at 90 px. A 200x120 parent
		// gives min(90, 180, 108) = 90, with the dial's top-left at (55, 15) and its center at
		// (100, 60).
		int bkgndSize = Math.min(90, Math.min((int)(parentWidth*0.9), (int)(parentHeight*0.9)));
		
		int bkgndLeft = (parentWidth - bkgndSize) / 2;
		int bkgndTop = (parentHeight - bkgndSize) / 2; 
		
		bkgndRot.setSize(bkgndSize + "px", bkgndSize + "px");
		setWidgetPosition(bkgndRot, bkgndLeft, bkgndTop);

		int bkgndCenterLeft = bkgndLeft + (int)(bkgndSize*0.5);
		int bkgndCenterTop = bkgndTop + (int)(bkgndSize*0.5);

		
		// The center image and both buttons are 40% of the dial, which is 36 px in that example.
		int btnSize = (int)(bkgndSize*0.4);
		
		bkgndRotCenter.setSize(btnSize+"px", btnSize+"px");
		setWidgetPosition(bkgndRotCenter, bkgndCenterLeft - (btnSize/2), bkgndCenterTop - (btnSize/2));
		
		btnRotClock.resize(btnSize, btnSize);
		// Both buttons sit just left of center, one above and one below the horizontal center
		// line. With the numbers above, clockwise lands at (63, 24) and counter-clockwise at (63,
		// 60).
		setWidgetPosition(btnRotClock.btn, bkgndCenterLeft - (int)(bkgndSize*0.02) - btnSize, bkgndCenterTop - btnSize);
		
		btnRotCounterClock.resize(btnSize, btnSize);
		setWidgetPosition(btnRotCounterClock.btn, bkgndCenterLeft - (int)(bkgndSize*0.02) - btnSize, bkgndCenterTop);
	}
}
