/*
 * Flow panel that holds the frame thumbnails inside the strip; its inline position style is
 * cleared at construction, and it gets the capture-movie-space style.
 */
package com.dalvelia.web.usecases.client.internal.baby.capture;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.FlowPanel;

public class MovieSpace extends FlowPanel {

    public MovieSpace() {
        super();
        Style style = getElement().getStyle();
        style.clearPosition();

        setStylePrimaryName("capture-movie-space");
    }

}
