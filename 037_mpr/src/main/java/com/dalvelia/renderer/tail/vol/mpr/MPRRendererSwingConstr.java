/*
 * Factory that creates the Swing variant of the MPR renderer.
 */
package com.dalvelia.renderer.tail.vol.mpr;

import com.dalvelia.renderer.tail.vol.mpr.internal.init.MPRInit;

import java.util.Map;

public class MPRRendererSwingConstr extends MPRRendererConstr {
	@Override
	protected MPRRenderer createRenderer(Map<String, Object> params, MPRInit init) {
		return new MPRRendererSwing(params, init);
	}
}
