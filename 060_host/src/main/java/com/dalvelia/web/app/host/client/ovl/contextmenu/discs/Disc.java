/*
 * Base for the context-menu discs, which all share one ContextMenuPanel taken from the overlay.
 * The constructor reads "id", "bkgnd" and an optional "action" from the disc info. activate,
 * resize and disable handle the background image, and CroppingDisc and IFrameDisc call them before
 * their own steps. Without disc info, the id, background and switch button stay null and the image
 * steps are skipped.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.discs;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ContextMenuOverlay;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ContextMenuPanel;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ButtonFactory;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ResizableButton;
import com.dalvelia.web.app.host.client.ovl.contextmenu.interaction.ContextMenuInteraction;
import com.dalvelia.web.app.host.client.ovl.contextmenu.interaction.IContextMenuInteraction;

public abstract class Disc implements IDisc {

	/**
	 * Returns 45% of the ring width, truncated; for example, outer radius 100 and inner radius 40
	 * give 27 pixels.
	 */
	public static int getStaticButtonSize (ContextMenuPanel panel) {
		return ((int)((panel.getOuterRadius()-panel.getInnerRadius())*0.45));
	}
	
	/**
	 * CroppingDisc registers its interaction here on activate and unregisters it on disable.
	 */
	protected IContextMenuInteraction interactionHandler = new ContextMenuInteraction();
	protected final ContextMenuPanel panel;
	protected ContextMenuOverlay contextMenu;
	protected String id;
	protected Widget btnSwitch;
	protected Image bkgndImg;
	
	protected Disc(JSONValue discInfoVal, ContextMenuOverlay contextMenu) {
		this.contextMenu = contextMenu;
		this.panel = contextMenu.getWidget();
		if (discInfoVal == null) return;
		JSONObject discInfo = discInfoVal.isObject();
		this.id = discInfo.get("id").isString().stringValue();
		this.bkgndImg = new Image(discInfo.get("bkgnd").isString().stringValue());
		this.bkgndImg.setPixelSize(panel.getPanelWidth(), panel.getPanelHeight());
		if (discInfo.containsKey("action")) { // If this disc has switch button
			int s = getStaticButtonSize(this.panel);
			ResizableButton pbi = ButtonFactory.getInstance().createPushButton(discInfo, contextMenu, s);
			this.btnSwitch = pbi.btn;
		}
	}
	
	public String getId() {
		return this.id;
	}
	
	public ContextMenuPanel getWidget() {
		return this.panel;
	}

	public Widget getSwitchButton() {
		return this.btnSwitch;
	}
	
	public void onLoad() {
		
	}
	
	public void activate() {
		// The image is inserted as child 0 at 0,0, so it comes before every widget added later.
		if (this.bkgndImg != null) this.panel.insert(this.bkgndImg,0,0,0);
	}
	
	public void resize(AbsolutePanel parent, int width, int height) {
		// This only pins the image back to 0,0; the new width and height are not applied to it.
		if (this.bkgndImg != null) this.panel.setWidgetPosition(this.bkgndImg, 0, 0);
	}
	
	public void disable() {
		if (this.bkgndImg != null) this.panel.remove(this.bkgndImg);
	}
	
	public Widget getRenderer() {
		return this.contextMenu.getRenderer();
	}
	
	public ContextMenuOverlay getContextMenu() {
		return this.contextMenu;
	}
}
