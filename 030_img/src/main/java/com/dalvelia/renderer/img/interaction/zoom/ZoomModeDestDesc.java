/*
 * Sends zoom-mode buttons to the UI front of every display set in the channel.
 */
package com.dalvelia.renderer.img.interaction.zoom;

import com.dalvelia.renderer.gui.IButtonDescDest;

public class ZoomModeDestDesc implements IButtonDescDest {

    public String getDestination(String sessionId, String chan, int dsId) {
        return "ch." + chan + ".ui.ds.*.front";
    }
}
