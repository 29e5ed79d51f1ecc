/*
 * Widget contract that adds a numeric index, an image-set key and unregistering from a gui root.
 */
package com.dalvelia.ui;

public interface IDsWidget extends IWidget {
	
	public int getDsNr ();
	public String getImgSetKey ();
	public void unregister (IGuiRoot gui);

}
