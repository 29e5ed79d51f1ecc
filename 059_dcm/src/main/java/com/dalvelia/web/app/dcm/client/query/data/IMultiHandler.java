package com.dalvelia.web.app.dcm.client.query.data;

/**
 * This interface is used as a callback for collecting 
 * the nodes of the multi selection. 
 * 
 *
 */

public interface IMultiHandler {

	/**
	 * Adds this node's data to the collected selection.
	 */
	void collect(MultiInfo mul);
}
