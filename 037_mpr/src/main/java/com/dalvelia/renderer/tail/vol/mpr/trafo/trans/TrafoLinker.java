/*
 * Keeps the MPR translation trafos of several trafo stacks in step. setCenterPat converts a
 * frame-of-reference point into each registered stack's space with the inherited transform and
 * applies it through MPRTranslation.setCenterPatInt. reset returns every linked trafo to its
 * volume middle.
 */
package com.dalvelia.renderer.tail.vol.mpr.trafo.trans;

import com.dalvelia.renderer.tail.vol.mpr.trafo.AbstractTrafoLinker;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.vecmath.Point3dFoR;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;

public class TrafoLinker extends AbstractTrafoLinker {
  
  protected class Link {
    public MPRTranslationTrafo trafo;
    public TrafoStack tStack;
    
    public Link(TrafoStack tStack, MPRTranslationTrafo trafo) {
      this.trafo = trafo;
      this.tStack = tStack;
    }
  }
  
  protected List<Link> links = new ArrayList<Link>();
  
  public void register(TrafoStack tStack, MPRTranslationTrafo link) {
    // Duplicates are not checked, so registering the same trafo twice adds two entries, and
    // unregister removes only the first.
    links.add(new Link(tStack, link));
  }
  
  public void unregister(MPRTranslationTrafo trafo) {
    int i = 0;
    synchronized (links) {
      // Looks the trafo up by identity; if it is absent, nothing is removed.
      for (; (i < links.size()) && (links.get(i).trafo != trafo); i++);
      if (i < links.size())
        links.remove(i);
    }
  }

  public void setCenterPat(Point3dFoR center, Point3dFoR centerPreMul) {
    for (int i = 0; i < links.size(); i++) {
      Link l = links.get(i);
      Point3d ctr = transform(l.tStack, center);
      // A null result skips that stack, and the pre-multiplied center is converted only when the
      // center was.
      if (ctr != null) {
        Point3d cPM = transform(l.tStack, centerPreMul);
        MPRTranslation.setCenterPatInt(l.trafo, l.tStack, ctr, cPM);
      }
    }
  }

  public void reset() {
    // Calls linkedReset, not reset, so the reset does not recurse back into this linker.
    for (int i = 0; i < links.size(); i++)
      links.get(i).trafo.linkedReset();
  }
  
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append("MPRTranslation.TrafoLinker@" + Integer.toHexString(hashCode()) + " [");
    for (Iterator<Link> itr = links.iterator(); itr.hasNext(); ) {
      Link l = itr.next();
      buf.append(Integer.toHexString(l.tStack.hashCode()) + " ");
    }
    buf.append("]");
    return buf.toString();
  }
  
}
