/*
 * Factory that creates the JSON variant of the MPR renderer.
 */
package com.dalvelia.renderer.tail.vol.mpr;

import com.dalvelia.renderer.tail.vol.mpr.internal.init.MPRInit;

import java.util.Map;

public class MPRRendererJSONConstr extends MPRRendererConstr {

	@Override
	protected MPRRenderer createRenderer(Map<String,Object> params, MPRInit init) {
		return new MPRRendererJSON(params, init);
	}
	
}
