/*
 * Creates a new ImageSpaceTranslationTrafo that carries the id field inherited from TrafoConstr.
 */
package com.dalvelia.renderer.img.trafo.trans;

import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.TrafoConstr;

public class ImageSpaceTranslationConstr extends TrafoConstr {

	public ITrafo createTrafoView() {
		return new ImageSpaceTranslationTrafo(id);
	}

}
