package com.dalvelia.renderer.tail.vol.mpr.interaction.thickness;

import com.dalvelia.renderer.gui.IButtonDescPayload;

import org.json.JSONObject;

/**
 * Class that indicates that averaging thickness mode should be put in the payload of the switch
 * mode buttons.
 * 
 *
 */
public class MPRThicknessModeAveragePayloadDesc implements IButtonDescPayload {


    @Override
    public String getPayload(int rendererId, String channelId) {
	JSONObject payload = new JSONObject();
	// The button payload selects "Average" mode; handleSingle reads it through the "mode" key.
	payload.put("mode", "Average");
	return payload.toString();
    }

}
