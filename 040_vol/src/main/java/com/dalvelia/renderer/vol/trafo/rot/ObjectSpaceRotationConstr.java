/*
 * Constructor entry whose createTrafoView creates an ObjectSpaceRotationTrafo with the inherited
 * id.
 */
package com.dalvelia.renderer.vol.trafo.rot;

import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.TrafoConstr;

public class ObjectSpaceRotationConstr extends TrafoConstr {

    public ObjectSpaceRotationConstr() {
        super();
    }

    public ITrafo createTrafoView() {
        return new ObjectSpaceRotationTrafo(id);
    }

}
