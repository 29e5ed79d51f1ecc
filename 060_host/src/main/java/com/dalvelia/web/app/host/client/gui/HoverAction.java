/*
 * Singleton that remembers the latest hovered display number, rendition id and mouse position, and
 * steers one optional EventAction with them. An enabled action starts at the last mouse position
 * and is retargeted to the hovered rendition's back destination on every hover; scroll followed by
 * scrollPerform retargets it when another rendition shows the same tile path in the same display.
 */
package com.dalvelia.web.app.host.client.gui;

import com.dalvelia.web.app.host.client.ovl.contextmenu.action.EventAction;

public class HoverAction {
	protected static HoverAction instance = new HoverAction();
	public static HoverAction getInstance() { return instance; }
	
	protected int dsNr = 1;
	protected String renId;
	protected int mouseX = -1;
	protected int mouseY = -1;
	protected EventAction currAction;
	
	/**
	 * Ends any previous action first; before any hover the start point is (-1, -1).
	 */
	public void enableHoverAction( EventAction action ) {
		if( currAction != null ) currAction.end();
		currAction = action;
		currAction.updateDestination(renId + ".back");
		currAction.start( mouseX, mouseY, mouseX, mouseY, 0, 0 );
	}
	
	public void hover( int dsNr, String renId, int mouseX, int mouseY ) {
		this.dsNr = dsNr;
		this.renId = renId;
		this.mouseX = mouseX;
		this.mouseY = mouseY;
		if( currAction != null ) {
			currAction.updateDestination(renId + ".back");
			currAction.drag( mouseX, mouseY );
		}
	}
	
	public void touch( int dsNr, String renId ) {
		this.dsNr = dsNr;
		this.renId = renId;
	}
	
	protected String scrolledRen = "";
	protected String scrolledPath = "";
	
	public void scroll( String renId, String tilePath ) {
		this.renId = renId;
		scrolledRen = renId;
		scrolledPath = tilePath;
	}
	
	/**
	 * Acts once per rendition change: scrolledRen is updated, so a repeat call with the same renId
	 * returns early.
	 */
	public void scrollPerform( int dsNr, String tilePath, String renId ) {
		if( currAction == null ) return;
		if( this.dsNr != dsNr ) return;
		if( !scrolledPath.equals( tilePath ) ) return;
		if( renId.equals( scrolledRen ) ) return;
		scrolledRen = renId;
		if( currAction != null ) {
			currAction.updateDestination(renId + ".back");
			currAction.drag( mouseX, mouseY );
		}
	}
	
	public void disableHoverAction() {
		if( currAction != null ) {
			currAction.end();
		}
		currAction = null;
	}
	
	public String getRenId() {
		return renId;
	}
	
}
