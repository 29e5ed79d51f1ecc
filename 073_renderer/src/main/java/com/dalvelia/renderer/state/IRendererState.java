package com.dalvelia.renderer.state;

import org.json.JSONObject;

/**
 * The user settable state of a renderer: its transfer function ("params" of a preset).
 */
public interface IRendererState {

	public void setRendererProvider(IRendererStateProvider renProv);

	/**
	 * Sets a new transfer function, also the one a reset goes back to.
	 */
	public void setTf(JSONObject tf);

	/**
	 * Changes the transfer function (e.g. by window/level).
	 */
	public void adjustTf(JSONObject tf);

	public JSONObject getTf();

	public JSONObject getInitialTf();
}
