/*
 * Applies one background-colour message to a volume renderer: an explicit colour is set directly,
 * and a message without one inverts the current background.
 */
package com.dalvelia.renderer.vol.interaction.backgroundcolor;

import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.vol.RendererStateVolume;
import com.dalvelia.renderer.vol.VolumeRenderer;

import org.json.JSONObject;

public class BackgroundColorHandler extends InteractionHandler {
	
	protected VolumeRenderer<RendererStateVolume> volRen;

	
	public BackgroundColorHandler(VolumeRenderer<RendererStateVolume> volRen) { 
		this.volRen = volRen;
	};
	

	@Override
	protected IInteractionHandler.Update handleSingle(JSONObject payload) { 
		
		if (payload.has("color")) {
			
			// The colour is read as a double and truncated, so a number sent with a fraction is
			// cut to an int.
			int color = (int)payload.getDouble("color");
			
			volRen.setBackground(color);
			
			// An explicit colour requests a repaint only if the payload also carries "updt";
			// inverting always requests one repaint.
			return payload.has("updt") ? IInteractionHandler.Update.Single : IInteractionHandler.Update.None;
		}
		else {

			volRen.invertBackground();

			return IInteractionHandler.Update.Single;
		}
	};
}
