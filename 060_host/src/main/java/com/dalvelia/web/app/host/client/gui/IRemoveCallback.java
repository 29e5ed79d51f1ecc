package com.dalvelia.web.app.host.client.gui;

/**
 * Gives removal checks and default page dimensions when a rendition's own size is not yet known.
 */
public interface IRemoveCallback {
	
	public void checkRemove();

    /**
     * @return Width the rendition is assumed to have if not known otherwise.
     */
    public int getPageWidth();

    /**
     * @return Height the rendition is assumed to have if not known otherwise.
     */
    public int getPageHeight();
}
