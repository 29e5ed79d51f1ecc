/*
 * Contract for a tile whose renderer is set from an upstream template and can be read back.
 */
package com.dalvelia.ui;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.IUpstream;

public interface IIbxTileWidget {
	
	public void setRenderer (IUpstream template);
	public IRenderer getRenderer ();
	
}
