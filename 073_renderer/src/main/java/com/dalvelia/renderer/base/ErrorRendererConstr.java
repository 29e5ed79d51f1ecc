package com.dalvelia.renderer.base;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererConstr;
import com.dalvelia.renderer.IUpstream;

import java.util.Map;

/**
 * The renderer of tiles whose data could not be shown ("error").
 */
public class ErrorRendererConstr implements IRendererConstr {

	public IRenderer createRenderer(IUpstream pre, Map<String, Object> params, Object... args) {
		return new ErrorRenderer(params);
	}
}
