package com.dalvelia.renderer.vol;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IRendererConstr;
import com.dalvelia.renderer.IUpstream;

import java.util.List;
import java.util.Map;

/**
 * Creates the volume rendering of the instances (args[0]).
 */
public class MIPRendererConstr implements IRendererConstr {

	@SuppressWarnings("unchecked")
	public IRenderer createRenderer(IUpstream pre, Map<String, Object> params, Object... args) {
		return new MIPRenderer(params, (List<IInstance>) args[0]);
	}
}
