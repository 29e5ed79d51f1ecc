/*
 * Groups MPRAlignTrafo/TrafoStack pairs that share one MPR center. setCenterPat maps a point from
 * its own frame of reference into each stack's frame through the inherited transform, then sets it
 * on that trafo. Stacks with no registration to the point's frame are skipped. reset applies
 * linkedReset to every member.
 */
package com.dalvelia.renderer.tail.vol.mpr.trafo.align;

import com.dalvelia.renderer.tail.vol.mpr.trafo.AbstractTrafoLinker;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.vecmath.Point3dFoR;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;

public class TrafoLinker extends AbstractTrafoLinker {


  protected class Link {
    public MPRAlignTrafo trafo;
    public TrafoStack tStack;
    
    public Link( TrafoStack tStack, MPRAlignTrafo trafo ) {
      this.trafo = trafo;
      this.tStack = tStack;
    }
  }
  
  protected List<Link> links = new ArrayList<Link>();
  
  public void register( TrafoStack tStack, MPRAlignTrafo trafo ) {
    // Entries are not checked for duplicates, so registering the same trafo twice adds two links.
    links.add( new Link(tStack,trafo) );
  }
  
  public void unregister( MPRAlignTrafo trafo ) {
    int i=0;
    synchronized(links) {
      // Entries are matched by identity, and only the first matching entry is removed.
      for(;i<links.size();i++) {
        if (links.get(i).trafo == trafo)
          break;
      }
      if (i < links.size())
        links.remove(i);
    }
  }
  
  public void setCenterPat( Point3dFoR center ) {
    for(int i=0;i<links.size();i++) {
      Link l = links.get(i);
      Point3d ctr = transform(l.tStack,center);
      // A null result means no registration exists, so that trafo keeps its previous center.
      if (ctr != null)
        MPRAlign.setCenterPatInt(l.trafo,l.tStack,ctr);
    }
  }

  public void reset() {
    for(int i=0;i<links.size();i++) {
      links.get(i).trafo.linkedReset();
    }
  }
  
  public String toString() {
    StringBuilder buf = new StringBuilder();
    // Each member is listed by the hex hash code of its stack.
    buf.append("MPRAlign.TrafoLinker@"+Integer.toHexString(hashCode())+" [");
    for (Iterator<Link> itr=links.iterator(); itr.hasNext();) {
      Link l = itr.next();
      buf.append(Integer.toHexString(l.tStack.hashCode())+" ");
    }
    buf.append("]");
    return buf.toString();
  }

}
