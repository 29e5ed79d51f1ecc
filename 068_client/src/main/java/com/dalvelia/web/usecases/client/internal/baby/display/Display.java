/*
 * Page holding the display menu and, after it, a content panel. On hide and show it either
 * detaches and re-adds the content panel or only toggles its visibility, depending on the target
 * page.
 */
package com.dalvelia.web.usecases.client.internal.baby.display;

import com.dalvelia.web.usecases.client.internal.baby.IPageSwitchCallback;
import com.dalvelia.web.usecases.client.internal.baby.Page;

public class Display extends Page {
	protected DisplayMenu menu;
	protected DisplayContent disp;
	
	public Display(IPageSwitchCallback pgs, String locale) {
		super("display-panel");
		menu = new DisplayMenu(pgs);
		add(menu);
		disp = new DisplayContent(locale);
		disp.setStylePrimaryName("display-content");
		add(disp);
	}
	
	/**
	 * Set only while the content panel is detached, so show knows to add it back rather than
	 * unhide it.
	 */
	boolean removed = false;
	
	@Override
	public void hide(String replace) {
		if ("capture".equals(replace)) {
			removed = true;
			remove(disp);
		} else {
			disp.setVisible(false);
		}
	}
	
	@Override
	public void show() {
		if (removed) {
			removed = false;
			add(disp);
		} else {
			disp.setVisible(true);
		}
	}
}
