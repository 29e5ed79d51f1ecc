/*
 * Shows a disc whose content is a page in an iframe, with a glass panel laid over its centre. The
 * constructor works out the glass geometry from the panel size and builds the frame URL from the
 * disc info and the static host and style. The frame is added only once; activate sizes it to the
 * panel and adds the glass pane, and disable collapses the frame and removes the pane.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.discs;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.FrameElement;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Frame;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.EventComm;
import com.dalvelia.web.app.host.client.HostMsgWrapper;
import com.dalvelia.web.app.host.client.LocalNameResolver;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ContextMenuOverlay;
import com.dalvelia.web.lib.event.client.EventManager;

public class IFrameDisc extends Disc {

	public static String host; //Host name passed to the plugin frame.
	/**
	 * This is shared by every instance and must be set before construction, because a null style
	 * returns before the frame is built.
	 */
	public static String style;
	protected int xSize;
	protected int ySize;
	protected int glassOffX;
	protected int glassOffY;
	protected int glassWidth;
	protected int glassHeight;
	protected boolean iFrameAdded = false;
	
	
	protected Frame iFrame;
	protected Widget glassPane;
	
	protected IFrameDisc(JSONObject sectionDescr, ContextMenuOverlay contextMenu, int dsNr) {
		// The defaults make the glass pane 40% of the panel in each direction and lift it 10
		// pixels above centre.
		this(sectionDescr, contextMenu, dsNr, 0.4, 0.4, 10);
	}
	
	protected IFrameDisc(JSONObject sectionDescr, ContextMenuOverlay contextMenu, int dsNr, double glW, double glH, int glO) {
		super(sectionDescr.get("discinfo"), contextMenu);
try{
		xSize = contextMenu.getWidget().getPanelWidth();
		ySize = contextMenu.getWidget().getPanelHeight();
		glassWidth = (int)(xSize*glW);
		glassHeight = (int)(ySize*glH);
		// This centres the glass pane and lifts it by glO; for example, a 300×300 panel gives a
		// 120×120 pane at 90,80.
		glassOffX = xSize/2-glassWidth/2;
		glassOffY = ySize/2-glassHeight/2-glO;
		String url = sectionDescr.get("discinfo").isObject().get("url").isString().stringValue();
		String sId = sectionDescr.get("discinfo").isObject().get("sId").isString().stringValue();
		url = LocalNameResolver.getHostUrl(url);
		String jId = EventManager.getInstance().getJId();
		jId = (jId==null)?"":"&jId="+jId;
		if (style == null) return;
		// The style value is followed by "&" if it already contains "?", and by "?" otherwise.
		String concat = (style.contains("?"))?"&":"?";
		iFrame = new Frame(url+"?sId="+sId+jId+"&host="+host+"&style="+style+concat+"type=contextMenu&locale="+HostMsgWrapper.Msg.locale()+"&dsNr="+dsNr+"&ch="+EventComm.getChannel());
		iFrame.setStylePrimaryName("plugin-frame");
		iFrame.setWidth("0px");
		iFrame.setHeight("0px");
		iFrame.setVisible(true);
		iFrame.getElement().setAttribute("allowTransparency","true");
		Element elem = iFrame.getElement();
		// Casting through Object gives a FrameElement view, so the frame border can be set to 0.
		FrameElement frameElem = (FrameElement)(Object)elem;
		frameElem.setFrameBorder(0);
		glassPane = new AbsolutePanel();
		glassPane.setWidth(glassWidth+"px");
		glassPane.setHeight(glassHeight+"px");
			
} catch (Throwable th) {
	// Any failure here is shown as a browser alert with its message, and fields after the failing
	// step stay unset.
	Window.alert(th.getMessage());
}
	}


	/**
	 * Property updates are ignored.
	 */
	public void updateProperties(JSONObject info) {
	}

	
	public void onLoad() {
		if (!this.iFrameAdded) {
			panel.add(iFrame);
			this.iFrameAdded = true;
		}
	}
	
	@Override
	public void activate() {
		super.activate();
		if (!this.iFrameAdded) {
			panel.add(iFrame);
			this.iFrameAdded = true;
		}
		iFrame.setWidth(xSize+"px");
		iFrame.setHeight(ySize+"px");
		panel.setWidgetPosition(iFrame,0,0);
		panel.add(glassPane,glassOffX,glassOffY);
	}
	
	@Override
	public void resize(AbsolutePanel parent, int width, int height) {
		super.resize(parent, width, height);
		panel.setWidgetPosition(iFrame, 0, 0);
	}
	
	@Override
	public void disable() {
		super.disable();
		// The frame stays in the panel, only collapsed, so iFrameAdded stays true and the next
		// activate just resizes it.
		iFrame.setWidth("0px");
		iFrame.setHeight("0px");
		panel.remove(glassPane);
	}
	
	/**
	 * This flag makes repeated calls to cover or discover do nothing.
	 */
	protected boolean covered = false;
	public void cover() {
		if (covered) return;
		this.covered = true;
		glassPane.setHeight(ySize+"px");
		glassPane.setWidth(xSize+"px");
		panel.setWidgetPosition(glassPane,0,0);
	}
	
	public void discover() {
		if (!covered) return;
		this.covered = false;
		glassPane.setHeight(glassHeight+"px");
		glassPane.setWidth(glassWidth+"px");
		panel.setWidgetPosition(glassPane,glassOffX,glassOffY);
	}
}
