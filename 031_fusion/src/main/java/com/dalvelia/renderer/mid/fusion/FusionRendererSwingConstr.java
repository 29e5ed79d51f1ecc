/*
 * Factory that builds a FusionRendererSwing, using the upstream renderer's id as its own and the
 * given params.
 */
package com.dalvelia.renderer.mid.fusion;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererConstr;
import com.dalvelia.renderer.IUpstream;

import java.util.Map;

/**
 * Constructs a FusionRendererSwing for the given upstream renderer.<br>
 * 
 * 
 */
public class FusionRendererSwingConstr implements IRendererConstr {

	public IRenderer createRenderer(IUpstream pre,Map<String, Object> params,Object... args) {
		// The noRegister entry is written into the caller's map before construction, so the caller
		// still sees it afterwards.
		params.put("noRegister", "true");
		return new FusionRendererSwing(pre.getRendererId(),params);
	}

}
