/*
 * Constructor entry that creates an ImageRescaleTrafo carrying this constructor's id.
 */
package com.dalvelia.renderer.img.trafo.rescale;

import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.TrafoConstr;

public class ImageRescaleConstr extends TrafoConstr {

	public ITrafo createTrafoView() {
		return new ImageRescaleTrafo(id);
	}

}
