package com.dalvelia.web.lib.portal.client.ui;

import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Image;

/**
 * Busy icon for a running request: it is added to the target only if the request still runs
 * 250 ms after it started, so fast answers never flash it; cancel stops it and removes the icon.
 */
public class BusyDisplay extends Timer {

	public enum Icon {
		Grey("icons/busyGrey.gif");

		protected final String url;

		Icon(String url) {
			this.url = url;
		}
	}

	protected HasWidgets target;
	protected Image busy;

	public BusyDisplay(HasWidgets target, Icon icon, String style) {
		this.target = target;
		busy = new Image(icon.url);
		busy.setStylePrimaryName(style);
		schedule(250);
	}

	@Override
	public void run() {
		target.add(busy);
	}

	@Override
	public void cancel() {
		super.cancel();
		busy.removeFromParent();
	}
}
