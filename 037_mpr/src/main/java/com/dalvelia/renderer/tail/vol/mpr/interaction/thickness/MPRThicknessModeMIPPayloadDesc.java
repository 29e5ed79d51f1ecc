/*
 * Button payload that asks the thickness handler to switch the mode to MIP; the string is a JSON
 * object with only a mode key.
 */
package com.dalvelia.renderer.tail.vol.mpr.interaction.thickness;

import com.dalvelia.renderer.gui.IButtonDescPayload;

import org.json.JSONObject;

/**
 * Payload for the switch MIP button.
 *  
 *
 */
public class MPRThicknessModeMIPPayloadDesc implements IButtonDescPayload {

    @Override
    public String getPayload(int rendererId, String channelId) {
	JSONObject payload = new JSONObject();
	payload.put("mode", "MIP");
	return payload.toString();
    }

}
