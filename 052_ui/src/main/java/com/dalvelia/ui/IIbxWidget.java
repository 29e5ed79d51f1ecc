package com.dalvelia.ui;

import com.dalvelia.renderer.IRenderer;

import java.util.List;

public interface IIbxWidget extends INaviHandlerProvider {
	
	/**
	 * Replaces the renderers of all tiles in one call.
	 */
	public void setAllRenderers (List<? extends IRenderer> rens); // support for setting renderers of all tiles (ibx/dsWidget mass-update)
	
}
