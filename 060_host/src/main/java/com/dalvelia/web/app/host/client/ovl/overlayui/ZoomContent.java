/*
 * Builds a vertical zoom control: a zoom-in button at the top, a zoom-out button at the bottom, a
 * thin track image between them, and a slider marker that shows the current zoom. setData2Display
 * stores the zoom factor and fit scale. resize lays out the widgets and positions and titles the
 * slider from those values, so a new zoom appears only after the next resize. The class is also
 * the IButtonContext for the slider button.
 */
package com.dalvelia.web.app.host.client.ovl.overlayui;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.ovl.ImageNoDrag;
import com.dalvelia.web.app.host.client.ovl.contextmenu.GlobalInteractionController;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ButtonFactory;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ClickButtonFactory;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.DisplayDimensionSource;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.IButtonContext;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ResizableButton;
import com.dalvelia.web.app.host.client.vec.Matrix;
import com.dalvelia.web.app.host.client.vec.Vector3;

public class ZoomContent extends AbsolutePanel implements IOverlayUiContent, IButtonContext {

	protected GlobalInteractionController controller;
	protected RenditionInfo renInfo;
	protected DisplayDimensionSource dimSource;
	
	protected double top;
	protected double height;

	protected Image bkgndZoom;
	
	protected ResizableButton btnIn;
	protected ResizableButton btnOut;
	protected ResizableButton btnSlider;
	
	/**
	 * Starting at 0 puts the slider at the bottom of the track on a resize before any
	 * setData2Display, as long as minZoom*scale2fit is not negative.
	 */
	protected double zoomFactor = 0.0;
	protected double minZoom;
	protected double maxZoom;
	protected double scale2fit = 1.0;
	
	public ZoomContent(JSONObject descr, RenditionInfo renInfo, DisplayDimensionSource dimSource, GlobalInteractionController controller) {
		
		this.controller = controller;
		this.renInfo = renInfo;
		this.dimSource = dimSource;
		
		top = descr.get("top").isNumber().doubleValue();
		height = descr.get("height").isNumber().doubleValue();
		
		String bkgndUrl = descr.get("bkgnd").isString().stringValue();
		
		bkgndZoom = new ImageNoDrag(bkgndUrl);
		bkgndZoom.setStylePrimaryName("overlayui-zoom-button");
		
		add(bkgndZoom);
		
		JSONObject zoomInDescr = descr.get("btnZoomIn").isObject();
		JSONObject zoomOutDescr = descr.get("btnZoomOut").isObject();
		JSONObject zoomSliderDescr = descr.get("btnZoomSlider").isObject();
		
		btnIn = ClickButtonFactory.getInstance().createPushButton(zoomInDescr, renInfo, dimSource);
		btnOut = ClickButtonFactory.getInstance().createPushButton(zoomOutDescr, renInfo, dimSource);
		btnSlider = ButtonFactory.getInstance().createPushButton(zoomSliderDescr, this, 20, 10);
		
		btnIn.btn.setStylePrimaryName("overlayui-zoom-button");
		btnOut.btn.setStylePrimaryName("overlayui-zoom-button");
		btnSlider.btn.setStylePrimaryName("overlayui-zoom-slider");
		
		add(btnIn.btn);
		add(btnOut.btn);
		add(btnSlider.btn);
		
		minZoom = descr.get("minZoom").isNumber().doubleValue();
		maxZoom = descr.get("maxZoom").isNumber().doubleValue();
		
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
	public void resize(AbsolutePanel parent, int parentWidth, int parentHeight) {
		getWidget().setSize(parentWidth + "px", parentHeight + "px");
		
		// Button size comes from OverlayUiContent.calcButtonSize but never exceeds 20 px.
		int btnSize = Math.min(OverlayUiContent.calcButtonSize(parentWidth), 20);
		
		int btnLeft = (parentWidth - btnSize) / 2;
		
		int btnTopIn = (int)(parentHeight*0.05);
		int btnTopOut = (int)(parentHeight*0.95) - btnSize;
		
		btnIn.resize(btnSize, btnSize);
		setWidgetPosition(btnIn.btn, btnLeft, btnTopIn);
		
		btnOut.resize(btnSize, btnSize);
		setWidgetPosition(btnOut.btn, btnLeft, btnTopOut);
		
		// The track runs between the buttons with a 6 px gap at each end. For height 200 and 20 px
		// buttons, zoom-in sits at top 10, zoom-out at 170, and the track spans 36 to 164, 128 px
		// tall.
		int tickFrom = btnTopIn + btnSize + 6;
		int tickTo = btnTopOut - 6;
		int tickHeight = tickTo - tickFrom;
		
		setWidgetPosition(bkgndZoom, (parentWidth-3)/2, tickFrom);
		bkgndZoom.setSize("3px", tickHeight + "px");
		
		btnSlider.resize(btnSize, btnSize/2);
		// The slider is half a button tall, so moving it up by a quarter button centers it on the
		// tick position.
		setWidgetPosition(btnSlider.btn, btnLeft, toTickPos(zoomFactor,  tickHeight, tickFrom) - (btnSize/4));
		btnSlider.btn.setTitle(toHumanReadableScale(zoomFactor));
	}

	@Override
	public void setData2Display(Matrix da2di, double scale2fit) {
		// The zoom factor is the length of the x unit vector after da2di.transform.
		Vector3 unity = new Vector3(1,0,0);
		da2di.transform(unity);
		
		zoomFactor = unity.length();
		// Capped at 1, so a fit scale above 1 never raises the slider's lower bound above minZoom.
		this.scale2fit = Math.min(1, scale2fit);
	}

	@Override
	public void updateProperties(JSONObject info) {
	}
	
	protected double toScaledPos(double zoomFactor) {
		// Only the low end is clamped: values below minZoom*scale2fit map to 0, while values above
		// maxZoom give a fraction over 1 and a position above tickFrom.
		if (zoomFactor < minZoom*scale2fit) {
			zoomFactor = minZoom*scale2fit;
		}
		zoomFactor = (zoomFactor-minZoom*scale2fit) / (maxZoom-minZoom*scale2fit);
		
		// The square root gives low zoom values more of the track. With minZoom 0.5, maxZoom 8 and
		// scale2fit 1, zoom 2 gives (2-0.5)/7.5 = 0.2, and sqrt gives 0.447.
		return Math.sqrt(zoomFactor);
	}
	
	protected int toTickPos(double zoomFactor, int tickHeight, int tickFrom) {
		double scaledFactor = toScaledPos(zoomFactor);
		// The value is inverted so maximum zoom sits at tickFrom (the top). For example, 0.447 on
		// a 128 px track starting at 36 gives 106.
		return (int)((1-scaledFactor)*tickHeight + tickFrom);
	}
	
	protected String toHumanReadableScale(double zoomFactor) {
		// Below 1 the scale shows as a truncated percentage (0.456 gives 45%). From 1 up it is
		// rounded to one decimal, with a trailing .0 dropped (2.34 gives x2.3, 2.97 gives x3).
		if (zoomFactor < 1) {
			int iZoom = (int)(zoomFactor*100);
			return iZoom + "%";
		} else {
			int iZoom = (int)Math.round(zoomFactor*10);
			int integer = iZoom/10;
			int decimal = iZoom%10;
			return "x" + ((decimal != 0)? integer +"."+decimal : integer);
		}
	}

	//---------------------------------------------------
	// IButtonContext
	//---------------------------------------------------

	@Override
	public GlobalInteractionController getIAController() {
		return controller;
	}

	@Override
	public Widget getRendererTile() {
		return this.renInfo.getLocalInteractionTarget().getRendererTile();
	}

	@Override
	public Widget getRenderer() {
		return this;
	}

	@Override
	public int getPanelWidth() {
		return 0;
	}

	@Override
	public int getPanelHeight() {
		return 0;
	}
	
	@Override
	public void setPanelVisible(boolean visible) {
		// nothing to do
	}
	
	@Override
	public int getXPos() {
		// Reports the center of the display given by dimSource as this context's position.
		return dimSource.getWidth()/2;
	}
	
	@Override
	public int getYPos() {
		return dimSource.getHeight()/2;
	}
	
	@Override
	public RenditionInfo getRenId() {
		return renInfo;
	}

	@Override
	public void hideOverlay() {
	}
}
