/*
 * Base for disc interactions: subclasses decide the hit test and the resulting action, and the
 * widget, controller and renderer lookups go through the owning disc. The focus hooks do nothing
 * unless overridden.
 */
package com.dalvelia.web.app.host.client.ovl.contextmenu.discs;

import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.app.host.client.ovl.contextmenu.ContextMenuPanel;
import com.dalvelia.web.app.host.client.ovl.contextmenu.GlobalInteractionController;
import com.dalvelia.web.lib.shared.client.action.IAction;

public abstract class DiscInteraction {

	protected Disc disc;
	
	public DiscInteraction(Disc disc){
		this.disc = disc;
	}
	
	public abstract boolean isInside(int x, int y);
	public abstract IAction getAction();
	public ContextMenuPanel getWidget() {
		return this.disc.getWidget();
	}
	
	public GlobalInteractionController getIAController() {
		return this.disc.getContextMenu().getIAController();
	}

	public Widget getRenderer() {
		return this.disc.getRenderer();
	}
	
	public void grabFocus() {
		
	}
	
	public void releaseFocus() {
		
	}
}
