package com.dalvelia.renderer;

import java.util.Map;

/**
 * A rendering method resolved to the renderers that make it up.
 */
public interface IRendererDescr {

	/**
	 * @param pre ignored, the chain starts with a new front renderer
	 * @param args one list of the data: its elements go to the data renderers in order
	 * @return the front renderer of a new chain
	 */
	public IRenderer createRenderer(IUpstream pre, Map<String, Object> params, Object... args);

	/**
	 * @return kind of tile widget the chain needs, null for the standard one
	 */
	public String getUI();
}
