package com.dalvelia.web.lib.portal.client.ui;

import com.google.gwt.user.client.ui.FlowPanel;

/**
 * Bar above a list page with a left, centre and right area that subclasses fill.
 */
public class Controls extends FlowPanel {

	protected IControlHandler target;

	protected FlowPanel leftPan = new FlowPanel();
	protected FlowPanel cntrPan = new FlowPanel();
	protected FlowPanel rightPan = new FlowPanel();

	public Controls(IControlHandler target) {
		this.target = target;

		setStylePrimaryName("controls");
		leftPan.setStylePrimaryName("controls-left");
		add(leftPan);
		cntrPan.setStylePrimaryName("controls-center");
		add(cntrPan);
		rightPan.setStylePrimaryName("controls-right");
		add(rightPan);
	}

	public void triggerRequest() {
		target.triggerRequest();
	}

	/**
	 * Controls with a query button enable or disable it here; the bar itself has none.
	 */
	public void setQueryEnabled(boolean enabled) {
	}
}
