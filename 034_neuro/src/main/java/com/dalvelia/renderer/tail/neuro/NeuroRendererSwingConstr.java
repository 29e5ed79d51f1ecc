/*
 * Builds the Swing signal renderer from the instance list in the first extra argument and the
 * given params, ignoring the upstream.
 */
package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererConstr;
import com.dalvelia.renderer.IUpstream;

import java.util.List;
import java.util.Map;

public class NeuroRendererSwingConstr implements IRendererConstr {

	public IRenderer createRenderer(IUpstream pre, Map<String, Object> params, Object... args) {
		return new NeuroRendererSwing((List) args[0], params);
	}

}
