/*
 * Constructor entry whose createTrafoView builds a VolumeRescaleTrafo carrying the inherited id.
 */
package com.dalvelia.renderer.vol.trafo.rescale;

import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.TrafoConstr;

public class VolumeRescaleConstr extends TrafoConstr {

    public VolumeRescaleConstr() {
        super();
    }

    public ITrafo createTrafoView() {
        return new VolumeRescaleTrafo(id);
    }
}
