/*
 * Scale-to-fit step for linked MPR views, which lets every trafo registered in one TrafoLinker
 * show its data at a common scale. getScale caches the base scale from the superclass computation,
 * with -1 meaning not yet computed, and resizeDisplay and clone clear that cache. computeScale
 * takes the linker's smallest scale among matching trafos and, in fit mode 0, multiplies it by the
 * ratio of this display to the smallest linked display. linkTrafo must run before computeScale,
 * getPixelTicket or finish, since each of them uses the linker.
 */
package com.dalvelia.renderer.tail.vol.mpr.trafo.scaletofit;

import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;
import com.dalvelia.renderer.trafo.ILinkableTrafo;
import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.trafo.scaletofit.ScaleToFitVolTrafo;

import javax.vecmath.Matrix4d;

public class ScaleToFitMPRTrafo extends ScaleToFitVolTrafo implements ILinkableTrafo {
  
  protected TrafoLinker link;
  protected double scale = -1;
  
  public ScaleToFitMPRTrafo(String id) {
    super(id);
  }
  
  @Override
  public Object linkTrafo(TrafoStack tStack, Object linkObj, int dsNr) {
    if (linkObj == null)
      link = new TrafoLinker();
    else
      link = (TrafoLinker) linkObj;
    
    link.register(tStack, this);
    return link;
  }
  
  /**
   * Calls the superclass computation, not the override below, so the linker can ask every trafo
   * for its base scale without recursing.
   */
  public double getScale(Matrix4d prior) {
    if (scale == -1)
      scale = super.computeScale(prior);
    return scale;
  }
  
  @Override
  protected double computeScale(Matrix4d prior) {
    double dispSca = 1;
    if (getFitMode() == 0) {
      int minWi = link.getMinimumDispWidth();
      int minHi = link.getMinimumDispHeight();
      
      // A size of zero or less counts as unknown, the same as the MAX_VALUE the linker returns
      // when it has no links.
      if (minWi <= 0)
        minWi = Integer.MAX_VALUE;
      
      if (minHi <= 0)
        minHi = Integer.MAX_VALUE;
      
      if ((minWi != Integer.MAX_VALUE) && (minHi != Integer.MAX_VALUE)) {
        // For example, an 800x600 display with smallest linked sizes 400 and 200 gives 2 and 3, so
        // the smaller factor, 2, keeps the image inside both bounds.
        double wiSca = dispWi / minWi;
        double hiSca = dispHi / minHi;
        dispSca = Math.min(wiSca, hiSca);
      }
    }
    return link.getMinimumScale(this, prior) * dispSca;
  }
  
  @Override
  public void resizeDisplay(int width, int height, IPatientSpaceInfo displayedData) {
    // Only a real size change drops the cached scale; repeated calls with the same size keep it.
    if ((dispWi != width) || (dispHi != height))
      scale = -1;
    super.resizeDisplay(width, height, displayedData);
  }
  
  @Override
  public int getPixelTicket() {
    // Until every linked stack can render up to this step, -1 is returned so that no linked view
    // renders alone.
    if (!link.isRenderingPossible())
      return -1;
    
    return super.getPixelTicket();
  }
  
  
  @Override
  public void finish() {
    link.unregister(this);
  }
  
  @Override
  public ITrafo clone() throws CloneNotSupportedException {
    ScaleToFitMPRTrafo c = (ScaleToFitMPRTrafo) super.clone();
    // The clone gets its own empty linker and an empty scale cache, so it shares nothing with the
    // original until linkTrafo is called.
    c.link = new TrafoLinker();
    c.scale = -1;
    
    return c;
  }

}
