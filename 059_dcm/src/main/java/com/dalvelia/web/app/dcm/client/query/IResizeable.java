/*
 * Callback for widgets that react to a new width and height.
 */
package com.dalvelia.web.app.dcm.client.query;

public interface IResizeable {
	void onResize(int width, int height);
}
