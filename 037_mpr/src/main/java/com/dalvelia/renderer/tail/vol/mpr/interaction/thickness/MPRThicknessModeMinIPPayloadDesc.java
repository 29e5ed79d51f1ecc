/*
 * Button payload that switches the thickness mode to MinIP, sent as a one-key JSON object that
 * handleSingle reads as mode.
 */
package com.dalvelia.renderer.tail.vol.mpr.interaction.thickness;

import com.dalvelia.renderer.gui.IButtonDescPayload;

import org.json.JSONObject;

/**
 * Payload for the switch MinIP thickness button.
 * 
 *
 */
public class MPRThicknessModeMinIPPayloadDesc implements IButtonDescPayload {

    @Override
    public String getPayload(int rendererId, String channelId) {
	JSONObject payload = new JSONObject();
	payload.put("mode", "MinIP");
	return payload.toString();
    }

}
