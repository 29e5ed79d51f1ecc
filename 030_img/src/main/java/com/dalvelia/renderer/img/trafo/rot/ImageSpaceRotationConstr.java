/*
 * Constructor entry that creates an ImageSpaceRotationTrafo carrying this constructor's id.
 */
package com.dalvelia.renderer.img.trafo.rot;

import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.TrafoConstr;

public class ImageSpaceRotationConstr extends TrafoConstr {

	public ITrafo createTrafoView() {
		return new ImageSpaceRotationTrafo(id);
	}

}
