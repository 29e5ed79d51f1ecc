/*
 * Builds a LiveSyncMarkup from a positional array: index 1 is the display set number, 2 and 3 are
 * strings, and 6 is the live point.
 */
package com.dalvelia.markup.basic.livesync;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.IMarkupConstr;
import com.dalvelia.thirdparty.vecmath.Point3dFoR;

public class LiveSyncMarkupConstr implements IMarkupConstr{
	
	@Override
	public IMarkup createMarkup(int uid, Object[] params, IMarkupLayer layer) {
		return new LiveSyncMarkup(uid, (Integer)params[1], (String)params[2], (String)params[3], (Point3dFoR)params[6]);
	}

}
