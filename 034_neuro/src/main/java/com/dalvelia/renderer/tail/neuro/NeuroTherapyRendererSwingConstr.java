/*
 * Builds the alpha-buffer renderer variant from the instance list in args[0]; unlike the other
 * factory, it does not define getUI.
 */
package com.dalvelia.renderer.tail.neuro;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererConstr;
import com.dalvelia.renderer.IUpstream;

import java.util.List;
import java.util.Map;

public class NeuroTherapyRendererSwingConstr implements IRendererConstr {

	public IRenderer createRenderer(IUpstream pre, Map<String, Object> params, Object... args)
	{
		// The cast of args[0] is unchecked, and the pre argument is ignored.
		return new NeuroTherapyRendererSwing((List<IInstance>) args[0], params);
	}
}
