package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererConstr;
import com.dalvelia.renderer.IUpstream;

import java.util.List;
import java.util.Map;

/**
 * Builds the JSON signal renderer; the first extra argument must be the instance list, and a call
 * with no extra arguments throws ArrayIndexOutOfBoundsException.
 */
public class NeuroRendererJSONConstr implements IRendererConstr {

	public IRenderer createRenderer(IUpstream pre, Map<String, Object> params, Object... args) {
		return new NeuroRendererJSON((List) args[0], params);
	}

	public String getUI() {
		return "ImageBoxTile.NeuroSignal";
	}

}
