package com.dalvelia.web.app.dcm.client.query.data;

/**
 * This interface is used as a callback for toggling a 
 * node from the multi selection. 
 * 
 *
 */

public interface IToggleCallback extends RequestAndPendingCallback {

	/**
	 * Called when a node is switched in or out of the selection.
	 */
	void toggle();
}
