/*
 * Builds the ARGB trend renderer, taking its Markers from the "markers" param and ignoring the
 * upstream and extra args.
 */
package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererConstr;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;

import java.util.Map;

public class NeuroTrendRendererSwingConstr implements IRendererConstr {
	public IRenderer createRenderer( IUpstream pre, Map<String,Object> params, Object ... args ) {
		return new NeuroTrendRendererSwing(params, (Markers)params.get("markers"));
	}
}
