/*
 * Supplies the cine popup's defaults, a frame rate and a play mode, which are read once from
 * configuration and cached in the instance. No handler object is created.
 */
package com.dalvelia.renderer.img.interaction.cine;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.IDownstream;
import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandlerConstr;

import org.json.JSONObject;

public class CineSpeedHandlerConstr extends InteractionHandlerConstr {

	protected int fps = -1;

	protected String mode;

	public CineSpeedHandlerConstr() {
	}

	@Override
	public IInteractionHandler createInteractionHandler(IDownstream ren) {
		return null;
	}

	@Override
	public String getActionType() {
		return "popup.cine";
	}

	@Override
	public JSONObject getDefaults(IDownstream ren) {
		// fps starts at -1, so the first call loads the defaults and later calls reuse the cached
		// values.
		if (fps < 0) initDefaults();

		JSONObject obj = new JSONObject();
		obj.put("fps", fps);
		obj.put("mode", mode);
		return obj;
	}

	protected synchronized void initDefaults() {
		// Checked again under the lock, so a caller that waited does not reload once fps is
		// positive.
		if (fps > 0) return;

		try {
			fps = Integer.parseInt(ConfigAccess.getConfig().getString("tools.cine.fps"));
		} catch (Throwable th) {
			System.out.println("{" + EventManager.getInstance().getSessionId() + "} WARN default cine frame-rate not configured at" +
					" \"tools.cine.fps\"! using \"20\" by default. ");
			fps = 20;
		}

		// The mode is always "Forward" and is not read from configuration.
		mode = "Forward";
	}
}
