/*
 * A contract for a control panel, adding a resize callback and a mobile check to the two
 * interfaces it extends.
 */
package com.dalvelia.web.app.tfeditor.client.composite;

import com.dalvelia.web.app.tfeditor.client.IPresetHandler;
import com.dalvelia.web.lib.shared.client.gui.gallery.IOverlappedWidget;

public interface ITFControlPanel extends IPresetHandler, IOverlappedWidget {
	public void onResize();
	public boolean isMobile();
}
