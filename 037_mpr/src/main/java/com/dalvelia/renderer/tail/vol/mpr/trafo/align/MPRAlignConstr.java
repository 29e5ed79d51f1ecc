/*
 * Creates a new MPRAlignTrafo carrying the inherited id each time a trafo is requested.
 */
package com.dalvelia.renderer.tail.vol.mpr.trafo.align;

import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.TrafoConstr;

public class MPRAlignConstr extends TrafoConstr {

  public ITrafo createTrafoView() {
    return new MPRAlignTrafo(id);
  }

}
