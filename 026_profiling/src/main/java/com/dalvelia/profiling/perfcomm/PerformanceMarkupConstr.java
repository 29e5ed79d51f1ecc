/*
 * Builds a PerformanceMarkup from the given uid and parameters when the markup system asks this
 * constructor for a new markup.
 */
package com.dalvelia.profiling.perfcomm;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.IMarkupConstr;

public class PerformanceMarkupConstr implements IMarkupConstr {

	@Override
	public IMarkup createMarkup(int uid_, Object[] params, IMarkupLayer layer) {
		return new PerformanceMarkup(uid_, params);
	}

}
