package com.dalvelia.web.app.dcm.client.query.data;

/**
 * This interface is used to provide access to the session data structure 
 * in meaning of multi selection.
 * 
 *
 */

public interface IMulti {

	/**
	 * Whether the multi selection currently holds data.
	 */
	boolean isCharged();
}
