/*
 * Declares the "zoommode" tool entry with the flag false.
 */
package com.dalvelia.renderer.img.interaction.zoom;

import com.dalvelia.renderer.gui.ToolsAvailable;

public class ZoomModeAvailable extends ToolsAvailable {

    public ZoomModeAvailable() {
        super("zoommode", false);
    }
}
