package com.dalvelia.web.app.host.client.ovl.contextmenu.button;

import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * Panel that stacks a button and its progress widget; resizing it resizes both.
 */
public class ResizablePanel extends AbsolutePanel {

	@Override
	public void setPixelSize(int width, int height) {
		super.setPixelSize(width, height);
		for (Widget w : getChildren())
			w.setPixelSize(width, height);
	}
}
