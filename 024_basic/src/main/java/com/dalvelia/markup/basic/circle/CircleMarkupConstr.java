/*
 * Creates a CircleMarkup with no scope, taking the patient space transform from the TrafoStack
 * that callers must pass at params[2].
 */
package com.dalvelia.markup.basic.circle;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.IMarkupConstr;
import com.dalvelia.renderer.trafo.TrafoStack;

public class CircleMarkupConstr implements IMarkupConstr {

	@Override
	public IMarkup createMarkup(int uid, Object[] params, IMarkupLayer layer) {
		return new CircleMarkup(uid, null, ((TrafoStack)params[2]).getPatientSpaceTrafo(), layer);
	}

}
