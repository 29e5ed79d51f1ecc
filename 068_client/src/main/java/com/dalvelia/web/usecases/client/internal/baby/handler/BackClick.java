/*
 * Click handler that, on every click, asks the page-switch callback given at construction to
 * switch, passing null as the target.
 */
package com.dalvelia.web.usecases.client.internal.baby.handler;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.dalvelia.web.usecases.client.internal.baby.IPageSwitchCallback;

public class BackClick implements ClickHandler {

	protected IPageSwitchCallback pgs;
	
	public BackClick(IPageSwitchCallback pgs) {
		this.pgs = pgs;
	}
	
	@Override
	public void onClick(ClickEvent event) {
		pgs.switchTo(null);
	}
	
}
