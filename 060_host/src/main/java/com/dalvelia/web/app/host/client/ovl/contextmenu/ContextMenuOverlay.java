/*
 * Builds a context-menu overlay from its JSON description: one ContextMenuPanel sized by
 * "width"/"height", a close button, a main SectionDisc, and optional cropping, tf and msk discs
 * listed under "discs". Only one disc is active at a time; activate(id) disables the current disc,
 * lays the switch buttons on an arc just outside the outer radius and re-adds the close button.
 * update and resize keep the panel centred on xPos/yPos, clamped inside its area. The mouse checks
 * never claim an event, and the object also serves the discs and buttons as their context for the
 * renderer, controller and variable resolution.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.gui.RenditionInfo;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;
import com.dalvelia.web.app.host.client.ovl.IOverlayRemoveCallback;
import com.dalvelia.web.app.host.client.ovl.Overlay;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.ButtonFactory;
import com.dalvelia.web.app.host.client.ovl.contextmenu.button.IButtonContext;
import com.dalvelia.web.app.host.client.ovl.contextmenu.discs.CroppingDisc;
import com.dalvelia.web.app.host.client.ovl.contextmenu.discs.Disc;
import com.dalvelia.web.app.host.client.ovl.contextmenu.discs.IDisc;
import com.dalvelia.web.app.host.client.ovl.contextmenu.discs.IDynamicSwitchButton;
import com.dalvelia.web.app.host.client.ovl.contextmenu.discs.MSKDisc;
import com.dalvelia.web.app.host.client.ovl.contextmenu.discs.SectionDisc;
import com.dalvelia.web.app.host.client.ovl.contextmenu.discs.TFDisc;
import com.dalvelia.web.app.host.client.vec.Matrix;
import com.dalvelia.web.lib.shared.client.action.IVarProvider;
import com.dalvelia.web.lib.shared.client.action.SmoothRotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContextMenuOverlay extends Overlay implements IVarProvider, IButtonContext{
	
	/**
	 * One-element array returned by getWidgets, so OverlayLayer adds and removes exactly this
	 * panel.
	 */
	protected ContextMenuPanel[] panels = new ContextMenuPanel[1];
	
	protected ContextMenuPanel panel;
	
	/**
	 * Centre of the panel in parent coordinates, after clamping.
	 */
	protected int xPos, yPos;
	
	protected final IOverlayRemoveCallback callback;
	
	protected final GlobalInteractionController controller;
	
	//contains all discs which must be switched while context menu is active
	protected Map<String,IDisc> discs = new HashMap<String,IDisc>();
	
	//currently selected disc
	protected IDisc currDisc;
	
	protected Widget btnClose;
	
	//contains switch buttons which should be shown while this context menu is active
	protected List<Widget> switchButtons = new ArrayList<Widget>();
	
	//the size of the close button
	protected int iconSize;
	
	//set to true to suppress changes
	protected boolean suppress = false;
	
	//shows if this still exists in renderer (is visible)
	protected boolean visible = true;
	
	protected RenditionInfo renInfo;
	
	protected JSONObject ovlDescr;
	
	public ContextMenuOverlay(JSONObject ovlDescr,
			IOverlayRemoveCallback callback, GlobalInteractionController controller,
			RenditionInfo renInfo, Matrix da2di) {
		
		this.ovlDescr = ovlDescr;
		this.callback = callback;
		this.controller = controller;
		this.renInfo = renInfo;

		// "width", "height", "xPos", "yPos", "updates", "duration" and "close" are read outside
		// the try block, so a missing key throws and aborts construction; numbers are truncated to
		// int.
		int width = (int)ovlDescr.get("width").isNumber().doubleValue();
		int height = (int)ovlDescr.get("height").isNumber().doubleValue();
		
		xPos = (int)ovlDescr.get("xPos").isNumber().doubleValue();
		yPos = (int)ovlDescr.get("yPos").isNumber().doubleValue();
		
		// Clamped against the callback's page size here, but against the parent's offset size in
		// update.
		xPos = limitXPos(xPos, width, callback.getPageWidth());
		yPos = limitYPos(yPos, height, callback.getPageHeight());
		
		// These are static fields, so each new context menu resets rotation timing for all
		// SmoothRotation use.
		SmoothRotation.RotationTimer.RotUpdate = (int)ovlDescr.get("updates").isNumber().doubleValue();
		SmoothRotation.RotationTimer.RotTime = (int)ovlDescr.get("duration").isNumber().doubleValue();
		
		//proportion to scale rest of sizes, default: width of 300px
		int inner = (int) (60*((double)width/300));
		// Example: width 450 gives factor 1.5, so inner 90, outer 195 and yOffset 45.
		int outer = (int) (130*((double)width/300));
		int yOffset = (int) (30*((double)width/300));
		
		panels[0] = panel = new ContextMenuPanel(this, width, height, inner, outer, yOffset);
		
		// Computed only once panel exists, because the size is derived from it.
		iconSize = Disc.getStaticButtonSize(panel);
		
		btnClose = ButtonFactory.getInstance().createPushButton(ovlDescr.get("close").isObject(), this ,iconSize).btn;
		
		IDisc main = new SectionDisc(ovlDescr, this, xPos, yPos);
		discs.put(main.getId(), main);
		if(main.getSwitchButton() != null)
			switchButtons.add(main.getSwitchButton());
		
		//search for other discs
		try{	
			JSONArray sections = ovlDescr.get("discs").isArray();
			
			for(int i=0; i<sections.size(); i++){
				JSONValue secVal = sections.get(i);
				
				// Null and JSON-null entries are skipped; sections without "discinfo" or with an
				// unknown id are ignored.
				if(secVal == null || secVal.isNull() != null)
					continue;
				
				JSONObject section = secVal.isObject();

				if(section.containsKey("discinfo")){
					JSONObject discInfo = section.get("discinfo").isObject();
				
					if(discInfo.get("id").isString().stringValue().equals("cropping")){
						IDisc disc = new CroppingDisc(section, this, da2di);
						discs.put(disc.getId(), disc);
						if(disc.getSwitchButton() != null)
							switchButtons.add(disc.getSwitchButton());
					}
					else if(discInfo.get("id").isString().stringValue().equals("tf")){						
						IDisc disc = new TFDisc(section, this, renInfo.getDsNr());
						discs.put(disc.getId(), disc);
						if(disc.getSwitchButton() != null)
							switchButtons.add(disc.getSwitchButton());
					}
					else if(discInfo.get("id").isString().stringValue().equals("msk")){						
						IDisc disc = new MSKDisc(section, this, renInfo.getDsNr());
						discs.put(disc.getId(), disc);
						if(disc.getSwitchButton() != null)
							switchButtons.add(disc.getSwitchButton());
					}
				}
			}
			
			
		} 
		catch(Throwable th){
			Window.alert("ConMenOvl: "+th.getMessage());
		}
		
		// Properties reach every disc before the first activation.
		updateProperties(renInfo.getProperties());
		
		//activate main disc
		activate("main");
	}
	
	@Override
	public RenditionInfo getRenId(){
		return renInfo;
	}
	
	public JSONObject getOvlDescr(){
		return ovlDescr;
	}
	
	public void setSuppress(boolean suppress){
		this.suppress = suppress;
	}
	
	public void onLoad(){
		Iterator<IDisc> itr = discs.values().iterator();
		
		while(itr.hasNext()){
			itr.next().onLoad();
		}
	}
	
	public void activate(){
		if(currDisc == null)
			return;
		
		// Rebuilds the switch buttons and close button for the current disc; does nothing before
		// the first activation.
		activate(currDisc.getId());		
	}
	
	public void activate(String id){
		// The previous disc is disabled and every switch button is taken off the panel, so buttons
		// that are now unavailable do not stay shown.
		if(currDisc != null){
			currDisc.disable();
			
			for(int i=0; i<switchButtons.size(); i++)
				panel.remove(switchButtons.get(i));
		}
		
		// id must be a key of discs, since a miss leaves currDisc null and the next line throws.
		currDisc = discs.get(id);
		currDisc.activate();
		
		//setup switchbuttons
		int s = Disc.getStaticButtonSize(panel);
		
		// Button i is centred at angle i*π/14 − 0.3π on radius outer + s/2 + 2. Example: outer
		// 130, s 20 and a 300x300 panel put button 0 at centre (233, 35), top-left (223, 25).
		double angle = Math.PI/14d;
		
		for(int i=0; i<switchButtons.size(); i++){
			Widget w = switchButtons.get(i);
			
			int x = (int) ((panel.getOuterRadius()+(s/2)+2) * Math.cos(i*angle-(Math.PI*0.3)) + panel.getPanelWidth()/2);
			int y = (int) ((panel.getOuterRadius()+(s/2)+2) * Math.sin(i*angle-(Math.PI*0.3)) + panel.getPanelHeight()/2);
			
			// Buttons implementing IDynamicSwitchButton are placed only while isAvailable() is
			// true; all others are always placed.
			if(!(w instanceof IDynamicSwitchButton) || ((IDynamicSwitchButton)w).isAvailable())
				panel.add(w, x-(s/2), y-(s/2));
		}
		
		//add close button
		panel.add(btnClose);
		// Horizontally centred, with its top 4px below the panel's vertical centre.
		panel.setWidgetPosition(btnClose, panel.getPanelWidth()/2-iconSize/2, panel.getPanelHeight()/2-4);
	}
	
	@Override
	public void update(JSONObject ovlDescr, DelayedPainter dp, RenditionInfo renInfo) {
		// All updates are ignored while suppress is set.
		if(suppress)
			return;
		
		this.renInfo = renInfo;
		
		xPos = (int)ovlDescr.get("xPos").isNumber().doubleValue();
		yPos = (int)ovlDescr.get("yPos").isNumber().doubleValue();
		int width = (int)ovlDescr.get("width").isNumber().doubleValue(); 
		int height = (int)ovlDescr.get("height").isNumber().doubleValue();
		
		AbsolutePanel parent = (AbsolutePanel) panel.getParent();
		// When the panel is detached, this returns after xPos, yPos and renInfo have been
		// overwritten with unclamped values, and visible is left unchanged.
		if(parent == null)
			return;

		xPos = limitXPos(xPos, width, parent.getOffsetWidth());
		yPos = limitYPos(yPos, height, parent.getOffsetHeight());
		
		parent.setWidgetPosition(panel, xPos-width/2, yPos-height/2);
		
		
		// set new dimension for contextmenu panel
		panel.setSize(width + "px", height + "px");
		// Reverses hideOverlay, so resize acts again.
		visible = true;
	}
	
	//not used for context menu 
	@Override
	public void update(JSONObject ovlDescr, DelayedPainter dp){}
	
	
	/**
	 * Example with width 300: xPos 100 in an 800-wide area becomes 150, xPos 750 becomes 650, and
	 * any xPos in a 200-wide area becomes 100.
	 */
	private static int limitXPos(int xPos, int width, int dWidth)
	{
		if (xPos - width / 2 < 0)
			xPos = width / 2;
		if (xPos + width / 2 > dWidth)
			xPos = dWidth - width / 2;
		// if the panel is wider than the diagnosis image view
		if(dWidth < width)
			xPos = dWidth/2;
		
		return xPos;
	}
	
	/**
	 * Same clamping as limitXPos, applied to the vertical axis.
	 */
	private static int limitYPos(int yPos, int height, int dHeight)
	{
		if (yPos - height / 2 < 0)
			yPos = height / 2;
		if (yPos + height / 2 > dHeight)
			yPos = dHeight - height / 2;
		// if the panel is higher than the diagnosis image view
		if(dHeight < height)
			yPos = dHeight/2;
		
		return yPos;
	}
	
	@Override
	public ContextMenuPanel[] getWidgets() {
		return panels;
	}
	
	@Override
	public ContextMenuPanel getWidget() {
		return panel;
	}
	
	@Override
	public int getPanelWidth(){
		return panel.getPanelWidth();
	}
	
	@Override
	public int getPanelHeight(){
		return panel.getPanelHeight();
	}

	@Override
	public void setPanelVisible(boolean visible){
		panel.setVisible(visible);
	}
	
	
	@Override
	public Widget getRendererTile(){
		return renInfo.getLocalInteractionTarget().getRendererTile();
	}
	
	@Override
	public Widget getRenderer(){
		// Requires callback to be a Widget, otherwise the cast throws ClassCastException.
		return (Widget) callback;
	}
	
	public Widget getImageBox(){
		return ((Widget) callback).getParent();
	}

	@Override
	public int getXPos() {
		return xPos;
	}

	@Override
	public int getYPos() {
		return yPos;
	}

	@Override
	public void resize(AbsolutePanel parent, int width, int height) {
		// Skips all work between hideOverlay and the next update.
		if (!visible) {
			return;
		}
		// Uses the panel's constructor-time size, not the latest width and height passed to
		// update.
		parent.setWidgetPosition(panel, xPos-(panel.getPanelWidth()/2), yPos-(panel.getPanelHeight()/2));
		
		panel.setWidgetPosition(btnClose, panel.getPanelWidth()/2-iconSize/2, panel.getPanelHeight()/2-4);
		
		// Needs an active disc, which the constructor's activate("main") normally provides.
		currDisc.resize(parent, width, height);
	}
	
	public void removeOverlay(){
		callback.removeOverlay(this);
	}
	
	/**
	 * hides this context menu when invalid 
	 */
	@Override
	public void hideOverlay(){
		// Resize skips the panel until the next successful update restores the flag and the size.
		visible = false;
		panel.setSize("0px", "0px");
	}

	@Override
	public void updateProperties(JSONObject info) {
		if (discs == null) {	
			return;
		}

		Iterator<IDisc> discItr = discs.values().iterator();

		while (discItr.hasNext()) {
			discItr.next().updateProperties(info);
		}
	}
	
	@Override
	public boolean checkOverlayMouseDown(int xPos, int yPos, int button, Matrix lo2di) {
		// None of the four mouse checks claims an event, so OverlayLayer always moves on to the
		// other overlays.
		return false;
	}

	@Override
	public boolean checkOverlayMouseMove(int xPos, int yPos, Matrix lo2di) {
		return false;
	}

	@Override
	public boolean checkOverlayMouseUp(int xPos, int yPos, int button, Matrix lo2di) {
		return false;
	}

	@Override
	public String checkOverlayMouseHover(int xPos, int yPos, Matrix lo2di) {
		return null;
	}

	@Override
	public GlobalInteractionController getIAController() {
		return controller;
	}

	@Override
	public String resolve(String key) {
		// Resolves through the current renInfo, which update may replace.
		return renInfo.resolve(key);
	}
	
}
