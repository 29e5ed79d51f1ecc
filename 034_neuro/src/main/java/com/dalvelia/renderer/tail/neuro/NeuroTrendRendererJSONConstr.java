/*
 * Builds the JSON trend renderer, taking its Markers from the "markers" param and ignoring the
 * upstream and extra args; getUI names the matching client tile.
 */
package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererConstr;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;

import java.util.Map;

public class NeuroTrendRendererJSONConstr implements IRendererConstr {
	public IRenderer createRenderer( IUpstream pre, Map<String,Object> params, Object ... args ) {

		return new NeuroTrendRendererJSON(params, (Markers)params.get("markers"));
	}
	public String getUI() {
		return "ImageBoxTile.NeuroTrend";
	}
}
