/*
 * Makes the view's zoom trafo the linkable variant and gives it the inherited id.
 */
package com.dalvelia.med.mammo.trafo.zoom;

import com.dalvelia.renderer.img.trafo.zoom.ImageSpaceZoomConstr;
import com.dalvelia.renderer.trafo.ITrafo;

public class ImageSpaceZoomMammoConstr
extends
	ImageSpaceZoomConstr {
	
	public ITrafo createTrafoView() {
		return new ImageSpaceZoomMammoTrafo(id);
	}
}
