/*
 * Factory that builds a FusionRendererJSON, using the upstream renderer's id as its own and the
 * given params.
 */
package com.dalvelia.renderer.mid.fusion;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererConstr;
import com.dalvelia.renderer.IUpstream;

import java.util.Map;

/**
 * Constructs a FusionRendererJSON for the given upstream renderer.<br>
 * 
 * 
 */
public class FusionRendererJSONConstr implements IRendererConstr {

	public IRenderer createRenderer(IUpstream pre,Map<String, Object> params, Object... args) {
		// The noRegister entry is written into the caller's map before construction, so the caller
		// still sees it afterwards.
		params.put("noRegister","true");
		return new FusionRendererJSON(pre.getRendererId(),params);
	}

}
