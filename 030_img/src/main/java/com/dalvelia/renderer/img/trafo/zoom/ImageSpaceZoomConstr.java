/*
 * Creates a new ImageSpaceZoomTrafo that carries the id field inherited from TrafoConstr.
 */
package com.dalvelia.renderer.img.trafo.zoom;

import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.TrafoConstr;

public class ImageSpaceZoomConstr extends TrafoConstr {

	public ITrafo createTrafoView() {
		return new ImageSpaceZoomTrafo(id);
	}

}
