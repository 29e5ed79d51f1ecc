/*
 * Creates an AngleMarkup for drawing; params[2] must be a TrafoStack, and its patient trafo gives
 * the frame of reference that the scope is derived from.
 */
package com.dalvelia.markup.basic.angle;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.IMarkupConstr;
import com.dalvelia.renderer.trafo.TrafoStack;

public class AngleMarkupConstr implements IMarkupConstr {

	public IMarkup createMarkup(int uid, Object[] params, IMarkupLayer layer) {
		return new AngleMarkup(uid, null, ((TrafoStack)params[2]).getPatientSpaceTrafo(), layer);
	}

}
