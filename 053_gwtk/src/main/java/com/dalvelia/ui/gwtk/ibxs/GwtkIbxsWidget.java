/*
 * Container widget that sends fullscreen and renderer-visibility requests on to its first child,
 * which it casts to GwtkIbxWidget.
 */
package com.dalvelia.ui.gwtk.ibxs;

import com.dalvelia.ui.WidgetDescr;
import com.dalvelia.ui.gwtk.container.GwtkContainerWidget;
import com.dalvelia.ui.gwtk.ibx.GwtkIbxWidget;

import java.util.List;

public class GwtkIbxsWidget extends GwtkContainerWidget {
	public GwtkIbxsWidget(WidgetDescr desc) {
		super(desc);
	}
	
	/**
	 * Needs at least one child, and child 0 must be a GwtkIbxWidget, or the get or the cast
	 * throws.
	 */
	public void setFullscreenMode(int ibxNr, boolean isFullscreen) {
		((GwtkIbxWidget)children.get(0)).setFullscreenMode(ibxNr, isFullscreen);
	}

	public void visibleRenderers(List<String> renPaths) {
		((GwtkIbxWidget)children.get(0)).visibleRenderers(renPaths);
	}
}
