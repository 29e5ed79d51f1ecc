package com.dalvelia.renderer.base;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererConstr;
import com.dalvelia.renderer.IUpstream;

import java.util.Map;

/**
 * The renderer of tiles without data ("empty").
 */
public class EmptyRendererConstr implements IRendererConstr {

	public IRenderer createRenderer(IUpstream pre, Map<String, Object> params, Object... args) {
		return new EmptyRenderer(params);
	}
}
