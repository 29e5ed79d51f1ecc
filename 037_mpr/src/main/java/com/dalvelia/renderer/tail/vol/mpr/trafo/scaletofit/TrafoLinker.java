/*
 * Groups the scale-to-fit MPR trafos of several trafo stacks so they agree on one scale and on
 * when rendering may start. Each registration pairs a stack with its trafo. The width, height and
 * scale queries walk these pairs and return the minimum, and isRenderingPossible checks that every
 * stack can produce pixels up to the scale-to-fit step. The readiness result is cached once it is
 * true and is cleared by each new registration.
 */
package com.dalvelia.renderer.tail.vol.mpr.trafo.scaletofit;

import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Matrix4d;

public class TrafoLinker {
  
  protected class Link {
    public ScaleToFitMPRTrafo trafo;
    public TrafoStack tStack;
    
    public Link(TrafoStack tStack, ScaleToFitMPRTrafo trafo) {
      this.trafo = trafo;
      this.tStack = tStack;
    }
  }
  
  protected List<Link> links = new ArrayList<Link>();
  
  public void register(TrafoStack tStack, ScaleToFitMPRTrafo link) {
    links.add(new Link(tStack, link));
    // A newly added stack may not be ready yet, so the readiness check must run again.
    isPossible = false;
  }
  
  public void unregister(ScaleToFitMPRTrafo trafo) {
    int i = 0;
    synchronized (links) {
      // Finds the first entry holding this exact trafo instance by identity; if none matches, the
      // list stays unchanged.
      for (; (i < links.size()) && (links.get(i).trafo != trafo); i++);
      if (i < links.size())
        links.remove(i);
    }
  }
  
  public int getMinimumDispWidth() {
    // With no links this stays Integer.MAX_VALUE, which the caller treats as an unknown size.
    int minWi = Integer.MAX_VALUE;
    for (int i = 0; i < links.size(); i++) {
      int wi = links.get(i).tStack.getDispWidth();
      if (wi < minWi)
        minWi = wi;
    }
    return minWi;
  }
  
  public int getMinimumDispHeight() {
    int minHi = Integer.MAX_VALUE;
    for (int i = 0; i < links.size(); i++) {
      int hi = links.get(i).tStack.getDispHeight();
      if (hi < minHi)
        minHi = hi;
    }
    return minHi;
  }
  
  public double getMinimumScale(ScaleToFitMPRTrafo trafo, Matrix4d prior) {
    double scale = Double.MAX_VALUE;
    // An empty linker falls back to the asking trafo's own cached scale.
    if (links.isEmpty())
      return trafo.getScale(prior);
    for (int i = 0; i < links.size(); i++) {
      Link l = links.get(i);
      // Only trafos that isSame reports as matching are counted, each using the matrix of its own
      // stack before the scale-to-fit step, and the smallest wins; for example, scales 1.5 and 0.8
      // give 0.8. If none match, Double.MAX_VALUE is returned.
      if (trafo.isSame(l.trafo)) {
        double s = l.trafo.getScale(l.tStack.getStackBefore("vol.mpr.scaletofit"));
        if (s < scale)
          scale = s;
      }
    }
    
    return scale;
  }
  
  
  /**
   * Once true it stays true until the next register call.
   */
  protected boolean isPossible = false;
  
  public boolean isRenderingPossible() {
    if (isPossible)
      return true;
    
    for (int i = 0; i < links.size(); i++) {
      Link l = links.get(i);
      // A negative pixel ticket before the scale-to-fit step in any one stack blocks rendering for
      // all linked stacks.
      if (l.tStack.getPixelTicketBefore("vol.mpr.scaletofit") < 0)
        return false;
    }
    isPossible = true;
    
    return true;
  }
  
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append("ScaleToFitMPR.TrafoLinker@" + Integer.toHexString(hashCode()) + " [");
    for (Iterator<Link> itr = links.iterator(); itr.hasNext(); ) {
      Link l = itr.next();
      buf.append(Integer.toHexString(l.tStack.hashCode()) + " ");
    }
    buf.append("]");
    return buf.toString();
  }
  
}
