/*
 * Lets a component receive new pixel dimensions from its container.
 */
package com.dalvelia.web.app.uploader.client.wizard;

public interface IResizeable
{
	public void setSize( int width, int height );
}
