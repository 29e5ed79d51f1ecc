/*
 * Cropping page, created under the "cropping-panel" name, whose only child is a cropping menu
 * given the page-switch callback.
 */
package com.dalvelia.web.usecases.client.internal.baby.cropping;

import com.dalvelia.web.usecases.client.internal.baby.IPageSwitchCallback;
import com.dalvelia.web.usecases.client.internal.baby.Page;

/**
 * The minimal Cropping page hierarchy class
 *
 */
public class Cropping extends Page {
	protected CroppingMenu menu;
	
	public Cropping(IPageSwitchCallback pgs) {
		super("cropping-panel");
		menu = new CroppingMenu(pgs);
		add(menu);
	}
}
