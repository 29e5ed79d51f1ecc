package com.dalvelia.renderer.state;

import org.json.JSONObject;

public interface IRendererStateProvider {

	public IRendererState getRendererState();

	/**
	 * Called with a changed transfer function, its parameters under "params".
	 */
	public void updateTF(JSONObject tf);
}
