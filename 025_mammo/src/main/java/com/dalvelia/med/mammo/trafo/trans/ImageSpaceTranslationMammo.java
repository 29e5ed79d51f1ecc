/*
 * View of a translation trafo bound to one trafo stack; it also hands out the linker that its
 * trafo joined.
 */
package com.dalvelia.med.mammo.trafo.trans;

import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslation;
import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslationTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

public class ImageSpaceTranslationMammo
extends
	ImageSpaceTranslation {

	

	public ImageSpaceTranslationMammo(ImageSpaceTranslationTrafo trafo,
			TrafoStack stack) {
		super(trafo, stack);
	}
	

	/**
	 * The trafo given to the constructor must be an ImageSpaceTranslationMammoTrafo, or this cast
	 * throws ClassCastException.
	 */
	public TrafoLinker getLinker() {
		return ((ImageSpaceTranslationMammoTrafo)trafo).getLinker();
	}

}
