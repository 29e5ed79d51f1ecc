/*
 * Builds the button payload {"mode":"Free"}, which ZoomModeHandler maps to free zoom with fit
 * scaling.
 */
package com.dalvelia.renderer.img.interaction.zoom;

import com.dalvelia.renderer.gui.IButtonDescPayload;

import org.json.JSONObject;

public class ZoomModeHandlerFreePayloadDesc implements IButtonDescPayload {
    
    public String getPayload(int dsNr, String rendererId) {
        JSONObject payload = new JSONObject();
        payload.put("mode", "Free");
        return payload.toString();
    }
}
