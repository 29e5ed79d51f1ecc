/*
 * Builds the JSON marker renderer, taking its marker set from the "markers" entry of params and
 * ignoring the upstream and extra arguments; getUI names the client tile type.
 */
package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererConstr;
import com.dalvelia.renderer.IUpstream;
import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;

import java.util.Map;

public class NeuroMarkerRendererJSONConstr implements IRendererConstr {

	public IRenderer createRenderer(IUpstream pre, Map<String, Object> params, Object... args) {
		return new NeuroMarkerRendererJSON(params, (Markers) params.get("markers"));
	}

	public String getUI() {
		return "ImageBoxTile.NeuroMarker";
	}

}
