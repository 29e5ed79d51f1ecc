package com.dalvelia.markup.basic.line;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.IMarkupConstr;
import com.dalvelia.renderer.trafo.TrafoStack;

/**
 * A <code>LineMarkupConstr</code> is a <code>Lm</code> factory for a simple line markup.
 */
public class LineMarkupConstr implements IMarkupConstr {

	@Override
	public IMarkup createMarkup(int uid, Object [] params, IMarkupLayer layer) {
		// params[2] must be a TrafoStack, or the cast throws.
		return new LineMarkup(uid, null, ((TrafoStack) params[2]).getPatientSpaceTrafo(), layer);
	}
}
