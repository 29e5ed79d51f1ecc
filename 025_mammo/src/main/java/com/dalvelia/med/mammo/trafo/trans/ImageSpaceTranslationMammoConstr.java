/*
 * Makes the view's translation trafo the linkable variant and gives it the inherited id.
 */
package com.dalvelia.med.mammo.trafo.trans;

import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslationConstr;
import com.dalvelia.renderer.trafo.ITrafo;

public class ImageSpaceTranslationMammoConstr
extends
	ImageSpaceTranslationConstr {
	
	public ITrafo createTrafoView() {
		return new ImageSpaceTranslationMammoTrafo(id);
	}
}
