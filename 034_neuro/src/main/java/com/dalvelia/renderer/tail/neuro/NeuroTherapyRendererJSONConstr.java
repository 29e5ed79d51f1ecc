/*
 * Builds the RGB renderer variant from the instance list passed as the first extra argument, and
 * names the client UI component that displays it.
 */
package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererConstr;
import com.dalvelia.renderer.IUpstream;

import java.util.List;
import java.util.Map;

public class NeuroTherapyRendererJSONConstr implements IRendererConstr {

	public IRenderer createRenderer(IUpstream pre, Map<String, Object> params, Object... args)
	{
		// args[0] must be a List of IInstance; the cast is unchecked, and pre is not used.
		return new NeuroTherapyRendererJSON((List<IInstance>) args[0], params);
	}

	public String getUI() {
		return "ImageBoxTile.NeuroTherapy";
	}
}
