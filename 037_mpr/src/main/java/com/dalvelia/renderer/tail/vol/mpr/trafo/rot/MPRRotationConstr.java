/*
 * Builds the MPR rotation trafo, giving it this constructor's id.
 */
package com.dalvelia.renderer.tail.vol.mpr.trafo.rot;

import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.TrafoConstr;

public class MPRRotationConstr extends TrafoConstr {
	
	public ITrafo createTrafoView() {
		return new MPRRotationTrafo( id );
	}

}
