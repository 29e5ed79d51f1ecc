/*
 * A volume intersection reported as type "vol"; the constructor passes only the renderer up and
 * ignores both trafo stacks, so no geometry is computed.
 */
package com.dalvelia.markup.basic.localizer;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;

/**
 * 
 * Volume intersection
 * 
 */
public class IntersectionVolumetric extends Intersection {
	public IntersectionVolumetric(TrafoStack planeStack, TrafoStack rendererStack, IRenderer ren) {
		super(ren);
	}
	
	@Override
	public String getType() {
		return "vol";
	}
}
