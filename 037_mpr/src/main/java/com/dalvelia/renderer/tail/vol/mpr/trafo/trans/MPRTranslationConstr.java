/*
 * Builds an MPRTranslationTrafo that carries this constructor's id whenever a trafo view is
 * requested.
 */
package com.dalvelia.renderer.tail.vol.mpr.trafo.trans;

import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.TrafoConstr;

public class MPRTranslationConstr extends TrafoConstr {
  
  @Override
  public ITrafo createTrafoView() {
    return new MPRTranslationTrafo(id);
  }
  
}
