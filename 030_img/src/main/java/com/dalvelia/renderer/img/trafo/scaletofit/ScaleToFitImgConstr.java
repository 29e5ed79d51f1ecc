/*
 * Constructor entry that creates a ScaleToFitImgTrafo carrying this constructor's id.
 */
package com.dalvelia.renderer.img.trafo.scaletofit;

import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.TrafoConstr;

public class ScaleToFitImgConstr extends TrafoConstr {

	public ITrafo createTrafoView() {
		return new ScaleToFitImgTrafo(id);
	}

}
