package com.dalvelia.web.app.host.client.ovl.contextmenu;

import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.AbsolutePanel;

/*
 * A virtual panel which contains all children needed for the context menu overlay.
 */
public class ContextMenuPanel extends AbsolutePanel{
	
	/**
	 * Owning overlay; load events and disc updates are forwarded to it.
	 */
	protected ContextMenuOverlay ovl;
	
	protected int panelWidth;
	protected int panelHeight;
	
	protected int innerRadius;
	protected int outerRadius;
	
	protected int yOffset;
	
	public ContextMenuPanel(ContextMenuOverlay ovl, int panelWidth, int panelHeight, int innerRadius, int outerRadius, int yOffset){
		this.ovl = ovl;
		this.panelWidth = panelWidth;
		this.panelHeight = panelHeight;
		this.innerRadius = innerRadius;
		this.outerRadius = outerRadius;
		this.yOffset = yOffset;
		
		// Receives context menu events so onBrowserEvent can suppress the browser menu.
		sinkEvents(Event.ONCONTEXTMENU);
		
		setStylePrimaryName("overlay-contextmenu");
	}
	
	@Override
	protected void onLoad(){
		super.onLoad();
		
		// Runs after attach so discs can set up once they are in the document.
		ovl.onLoad();
	}
	
	@Override
	public void onBrowserEvent(Event event){
		super.onBrowserEvent(event);
		
		// Keeps right clicks and scrolling inside the menu from reaching the page;
		// "DOMMouseScroll" is matched by name as it has no event constant.
		if(Event.ONCONTEXTMENU == event.getTypeInt() || Event.ONSCROLL == event.getTypeInt() || Event.ONMOUSEWHEEL == event.getTypeInt() || "DOMMouseScroll".equals(event.getType())){
			event.stopPropagation();
			event.preventDefault();
		}
	}
	
	/**
	 * @return int - the width of this panel
	 */
	public int getPanelWidth(){
		return panelWidth;
	}
	
	/**
	 * @return int - the height of this panel
	 */
	public int getPanelHeight(){
		return panelHeight;
	}
	

	
	/**
	 * @return int - the inner radius
	 */
	public int getInnerRadius(){
		return innerRadius;
	}
	
	/**
	 * @return int - the outer radius of this panel
	 */
	public int getOuterRadius(){
		return outerRadius;
	}
	
	public int getYOffset(){
		return yOffset;
	}
	
	public void removeOverlay(){
		ovl.removeOverlay();
	}
	
	/**
	 * calls activate on the corresponding contextmenuoverlay
	 */
	public void updateDiscs(){
		ovl.activate();
	}

}
