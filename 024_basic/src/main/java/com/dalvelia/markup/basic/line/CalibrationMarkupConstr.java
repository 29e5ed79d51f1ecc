/*
 * Builds a CalibrationMarkup with no scope from creation parameters, taking the TrafoStack from
 * params[2] and the Calibration from params[3]; the constructor then sends the initial spacing and
 * reposition events.
 */
package com.dalvelia.markup.basic.line;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.IMarkupConstr;
import com.dalvelia.renderer.patientspace.Calibration;
import com.dalvelia.renderer.trafo.TrafoStack;

public class CalibrationMarkupConstr implements IMarkupConstr {

	@Override
	public IMarkup createMarkup(int uid, Object[] params, IMarkupLayer layer) {
		
		TrafoStack tStack = (TrafoStack)params[2];
		
		Calibration calibration = (Calibration)params[3];
		
		return new CalibrationMarkup(uid, null, tStack.getPatientSpaceTrafo(), layer, calibration);
	}
}
