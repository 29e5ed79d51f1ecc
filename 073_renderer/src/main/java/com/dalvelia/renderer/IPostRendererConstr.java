package com.dalvelia.renderer;

import java.util.Map;

/**
 * Works on every renderer after it is created and joined to its upstream renderer (extension point
 * {@link RendererFactory#ExtPtPost}).
 */
public interface IPostRendererConstr {

	public void init(IRenderer ren, IUpstream pre, Map<String, Object> params, Object... args);
}
