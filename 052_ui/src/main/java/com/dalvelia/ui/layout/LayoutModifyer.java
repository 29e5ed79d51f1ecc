/*
 * Stretches the image boxes of a presentation group vertically so that their Y bounds together run
 * from 0 to 1, and can undo and redo this. modify walks the group's second child, then each
 * display set, its children and their image box widgets, reading fromX, fromY, toX and toY strings
 * from each descriptor. The first visit to a widget records its original bounds. reapply writes
 * those bounds back and then calls modify again.
 */
package com.dalvelia.ui.layout;

import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.WidgetDescr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayoutModifyer {

  private static class OriginalValues {
    public double fX;
    public double fY;
    public double tX;
    public double tY;
    
    public OriginalValues(double fX, double fY, double tX, double tY) {
      this.fX = fX;
      this.fY = fY;
      this.tX = tX;
      this.tY = tY;
    }
  }
  
  /**
   * Keyed by widget and only added to, so each entry holds the bounds first seen for that box;
   * reapply restores them.
   */
  protected Map<IWidget, OriginalValues> originals = new HashMap<IWidget, OriginalValues>();
  
  public LayoutModifyer modify(IWidget pgWig) {
    // adapts layout of inner vertical structure into defined window
    IWidget dssWig = pgWig.getChildren().get(1);
    
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = Double.MIN_VALUE;
    double maxY = Double.MIN_VALUE;
    List<? extends IWidget> dsWigs = dssWig.getChildren();
    for (int d = 0; d < dsWigs.size(); d++) {
      IWidget dsWig = dsWigs.get(d);
      List<? extends IWidget> ixWigs = dsWig.getChildren();
      for (int x = 0; x < ixWigs.size(); x++) {
        IWidget ixWig = ixWigs.get(x);
        List<? extends IWidget> ibWigs = ixWig.getChildren();
        for (int i = 0; i < ibWigs.size(); i++) {
          IWidget ibWig = ibWigs.get(i);
          WidgetDescr descr = ibWig.getDescr();
          double fX = Double.parseDouble((String)descr.get("fromX"));
          double fY = Double.parseDouble((String)descr.get("fromY"));
          double tX = Double.parseDouble((String)descr.get("toX"));
          double tY = Double.parseDouble((String)descr.get("toY"));
          if (!originals.containsKey(ibWig))
            originals.put(ibWig, new OriginalValues(fX, fY, tX, tY));
          if (fX < minX) minX = fX;
          if (fY < minY) minY = fY;
          if (tX > maxX) maxX = tX;
          if (tY > maxY) maxY = tY;
        }
      }
    }
    // compute scaling and offset
    double shift = 0.;
    double scale = 1.;
    // Only Y is rescaled. E.g. boxes spanning 0.25 to 0.75 give shift 0.25, span 0.5 and scale 2,
    // so a box from 0.25 to 0.5 becomes 0 to 0.5.
    shift = minY;
    scale = maxY-minY;
    // A span of exactly 1 or of 0 returns null and changes nothing.
    if (scale == 1.)
      return null;
    if (scale == 0.)
      return null;
    scale = 1./scale;
    
    for (int d = 0; d < dsWigs.size(); d++) {
      IWidget dsWig = dsWigs.get(d);
      List<? extends IWidget> ixWigs = dsWig.getChildren();
      for (int x = 0; x < ixWigs.size(); x++) {
        IWidget ixWig = ixWigs.get(x);
        List<? extends IWidget> ibWigs = ixWig.getChildren();
        for (int i = 0; i < ibWigs.size(); i++) {
          IWidget ibWig = ibWigs.get(i);
          WidgetDescr descr = ibWig.getDescr();
          double fY = Double.parseDouble((String)descr.get("fromY"));
          double tY = Double.parseDouble((String)descr.get("toY"));
          fY = (fY - shift) * scale;
          tY = (tY - shift) * scale;
          descr.put("fromY", Double.toString(fY));
          descr.put("toY", Double.toString(tY));
        }
      }
    }
    // Returning this signals that bounds were changed, so the caller can keep this modifier for
    // reapply.
    return this;
  }
  
  /**
   * Restoring first keeps already-scaled values from being scaled again; boxes without recorded
   * originals are rescaled from their current values.
   */
  public void reapply(IWidget pgWig) {
    // restores the original image box bounds, then adapts them again
    IWidget dssWig = pgWig.getChildren().get(1);
    List<? extends IWidget> dsWigs = dssWig.getChildren();
    for (int d = 0; d < dsWigs.size(); d++) {
      IWidget dsWig = dsWigs.get(d);
      List<? extends IWidget> ixWigs = dsWig.getChildren();
      for (int x = 0; x < ixWigs.size(); x++) {
        IWidget ixWig = ixWigs.get(x);
        List<? extends IWidget> ibWigs = ixWig.getChildren();
        for (int i = 0; i < ibWigs.size(); i++) {
          IWidget ibWig = ibWigs.get(i);
          WidgetDescr descr = ibWig.getDescr();
          OriginalValues orig = originals.get(ibWig);
          if (orig != null) {
            descr.put("fromX", Double.toString(orig.fX));
            descr.put("fromY", Double.toString(orig.fY));
            descr.put("toX", Double.toString(orig.tX));
            descr.put("toY", Double.toString(orig.tY));
          }
        }
      }
    }
    modify(pgWig);
  }
}
