/*
 * Builds a ScaleToFitMPRTrafo that carries this constructor's id whenever a trafo view is
 * requested.
 */
package com.dalvelia.renderer.tail.vol.mpr.trafo.scaletofit;

import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.TrafoConstr;

public class ScaleToFitMPRConstr extends TrafoConstr {

  @Override
  public ITrafo createTrafoView() {
    return new ScaleToFitMPRTrafo(id);
  }

}
