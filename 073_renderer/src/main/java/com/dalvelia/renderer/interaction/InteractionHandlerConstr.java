package com.dalvelia.renderer.interaction;

import com.dalvelia.renderer.IDownstream;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Creates the handler of one interaction for a renderer (extension point
 * {@link InteractionHandlerFactory#ExtPt}, the name is the event of the interaction; its param
 * children go to {@link #params}).
 */
public abstract class InteractionHandlerConstr {

	/**
	 * the {@code <param name="..." value="..."/>} of the registration
	 */
	protected Map<String, String> params = new HashMap<String, String>();

	public void setParam(String name, String value) {
		params.put(name, value);
	}

	/**
	 * @return null when the renderer does not take this interaction (the event may then be handled
	 *         elsewhere, see {@link #getDestination})
	 */
	public abstract IInteractionHandler createInteractionHandler(IDownstream ren);

	/**
	 * @return where the client sends the events, null for the renderer it acts on
	 */
	public String getDestination(String sessionId, String chan, int dsId) {
		return null;
	}

	/**
	 * @return action type of the client ("event", "popup.cine", ...)
	 */
	public String getActionType() {
		return "event";
	}

	/**
	 * @return values the client shows with the action, null for none
	 */
	public JSONObject getDefaults(IDownstream ren) {
		return null;
	}
}
