/*
 * Renderer state for the MPR view: it keeps the MPRRenderer to update and, on top of the inherited
 * blending, interpolates slice thickness between two keyframe states.
 */
package com.dalvelia.renderer.tail.vol.mpr.state;

import com.dalvelia.renderer.IBlendingDescr;
import com.dalvelia.renderer.img.state.RendererState;
import com.dalvelia.renderer.sec.state.RendererStateSEC;
import com.dalvelia.renderer.tail.vol.mpr.MPRRenderer;

public class RendererStateMPR extends RendererStateSEC {

  protected MPRRenderer mprRen;

  public void setUpdateTarget( MPRRenderer mprRen ) {
    this.mprRen = mprRen;
  }


  public void blend( RendererState prev, RendererState next, RendererState prevPrev, RendererState nextNext, double factor, IBlendingDescr bdscr ) {
    super.blend(prev, next, prevPrev, nextNext, factor, bdscr);
    // Factor weights prev, so factor 1 yields prev's thickness and 0 yields next's; for example
    // factor 0.25 with thicknesses 2 and 6 gives 0.5 + 4.5 = 5. Both neighbours must be
    // RendererStateMPR, or the cast throws.
    this.setThickness(   ( (RendererStateMPR) prev ).getThickness() * factor + ( (RendererStateMPR) next ).getThickness() * (1-factor) );
  }
  
  
  @Override
  public RendererStateMPR clone() {
    try {
      // Any exception raised during cloning makes this return null instead of propagating.
      RendererStateMPR c = (RendererStateMPR)super.clone();
      c.thickness = thickness;
      return c;
    } catch (Exception e) {
      return null;
    }
  }
  

}
