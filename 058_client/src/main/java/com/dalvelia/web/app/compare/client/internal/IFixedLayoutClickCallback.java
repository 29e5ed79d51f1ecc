package com.dalvelia.web.app.compare.client.internal;

/**
 * Callback for specifying a fixed layout.
 */
public interface IFixedLayoutClickCallback {
    /**
     * lyt is the grid name, such as "2x2"; imgName is the image file of the chosen button.
     */
    public void selected(String lyt, String imgName);
}
