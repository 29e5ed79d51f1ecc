package com.dalvelia.web.app.maskeditor.client.composite;

import com.dalvelia.web.app.maskeditor.client.IMasksHandler;
import com.dalvelia.web.lib.shared.client.gui.gallery.IOverlappedWidget;

/**
 * This interface defines methods that are implemented by the panel which allows to interact with the masks.
 * 
 */
public interface IMaskControlPanel extends IMasksHandler, IOverlappedWidget {

	/**
	 * This method is called by the framework, if the client has resized. On the call the implementing widget can resize
	 * its dimensions.
	 */
	public void onResize();
}
