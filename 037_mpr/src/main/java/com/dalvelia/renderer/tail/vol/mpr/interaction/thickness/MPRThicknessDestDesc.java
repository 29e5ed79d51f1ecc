package com.dalvelia.renderer.tail.vol.mpr.interaction.thickness;

import com.dalvelia.renderer.gui.IButtonDescDest;

/**
 * Class that indicates that thickness button events should be send to the front part of this
 * MPR renderer.
 * 
 *
 */
public class MPRThicknessDestDesc implements IButtonDescDest {

    @Override
    public String getDestination(String sessionId, String channelId, int rendererId) {
        // Routes to the front end of this renderer; e.g. channel "a" and renderer 3 give
        // "ch.a.ui.ds.3.front".
        return "ch." + channelId + ".ui.ds." + rendererId + ".front";
    }

}
