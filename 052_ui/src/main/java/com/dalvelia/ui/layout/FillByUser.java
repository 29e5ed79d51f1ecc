/*
 * Lets the user reshape a page layout interactively around another fill strategy it wraps. It
 * tracks the widgets already placed and a pending placeholder rectangle: extend grows the layout
 * on one side and shrinks existing widgets to make room, insert finds the free space around a
 * point, and markDSBounds copies one display set's rectangle. The next fill call scales newly seen
 * widgets into that placeholder and then clears it. Navigation links come from the page's "linked"
 * descriptor plus, once per linking call, an offset copy of a stored sequence; sync links are
 * delegated to the wrapped strategy.
 */
package com.dalvelia.ui.layout;

import com.dalvelia.renderer.links.Linked;
import com.dalvelia.ui.IDsWidget;
import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.WidgetDescr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point2d;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class FillByUser implements IFillStrategy {

    /**
     * The no-argument form covers the whole page, (0,0) to (1,1).
     */
    private static class Bounds {
        public double fromX = 0;
        public double fromY = 0;
        public double toX = 1;
        public double toY = 1;
        public Bounds() {
        }
        public Bounds(double fromX, double fromY, double toX, double toY) {
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }
    }

    /**
     * Counts of columns and rows the page has been divided into by extend, starting at 1x1 and
     * reset by resetBounds.
     */
    protected int xDim = 1;
    protected int yDim = 1;
    protected IFillStrategy origFill;
    protected Set<IWidget> allWigs;
    protected Bounds placeHolder;
    protected DicomElement naviHolder;
    protected List<DicomObject> naviLinks;


    /**
     * Each "linked" entry with links becomes a DICOM object listing them as reference display
     * sets.
     */
    public FillByUser(IFillStrategy origFill, List<? extends IWidget> origWigs, WidgetDescr pgDescr) {
        this.origFill = origFill;
        allWigs = new HashSet<IWidget>(origWigs);
        Linked[] linked = (Linked[])pgDescr.get("linked");
        if(linked != null) {
            naviLinks = new ArrayList<DicomObject>();
            for(int i = 0; i < linked.length; i++) {
                int[] lis = linked[i].getLinks();
                if(lis != null) {
                    DicomObject navisOff = new BasicDicomObject();
                    navisOff.putInts(0x00720218, VR.US, lis); // (0072,0218) reference display sets
                    naviLinks.add(navisOff);
                }
            }
        }
    }

    @Override
    public void mode(String mode) {
    }

    /**
     * For "R" at xDim 1: xResc is 0.5, xDim becomes 2, xMove 0, so existing widgets shrink into
     * the left half and the placeholder starts at x 0.5 with width 0.5 and spans from..to
     * vertically; "L" also shifts everything right by xOff/xDim = 0.5.
     */
    public void extend(String dir, double from, double to) {
        double xAdd = 0;
        double yAdd = 0;
        double xOff = 0;
        double yOff = 0;
        Point2d pt = null;
        if("T".equals(dir)) {
            yAdd = 1;
            yOff = 1;
            pt = new Point2d(from, 0);
        } else if("B".equals(dir)) {
            yAdd = 1;
            pt = new Point2d(from, 1-(1/(double)(yDim+1)));
        } else if("L".equals(dir)) {
            xAdd = 1;
            xOff = 1;
            pt = new Point2d(0, from);
        } else if("R".equals(dir)) {
            xAdd = 1;
            pt = new Point2d(1-(1/(double)(xDim+1)), from);
        }
        // xAdd is a double, so this divides in floating point although xDim is an int.
        double xResc = xDim/(xDim + xAdd);
        double yResc = yDim/(yDim + yAdd);
        xDim += xAdd;
        yDim += yAdd;
        double xMove = xOff/xDim;
        double yMove = yOff/yDim;
        Iterator<IWidget> wigItr = allWigs.iterator();
        while(wigItr.hasNext()) {
            IWidget wig = wigItr.next();
            rescale(xMove, yMove, xResc, yResc, wig);
        }
        double wi = 1/(double)xDim;
        double hi = 1/(double)yDim;
        // Along the extended side the placeholder runs from..to; across it, it is one new cell
        // wide or high.
        if("T".equals(dir) || "B".equals(dir)) {
            wi = to - from;
        } else {
            hi = to - from;
        }
        placeHolder = new Bounds(pt.x, pt.y, pt.x+wi, pt.y+hi);
    }

    /**
     * The sequence is held until the next resolveNaviLinks, which applies it once.
     */
    public void linking(DicomObject dcm) {
        naviHolder = dcm.get(0x00720214); // (0072,0214) navigation indicator sequence
    }

    /**
     * Maps each coordinate v to move + v*resc; fill reuses it with the placeholder origin and size
     * to fit a widget's full-page coordinates into the placeholder.
     */
    private void rescale(double xMove, double yMove, double xResc, double yResc, IWidget wig) {
        IWidget diS = wig;
        IWidget ibx = (IWidget) ((IWidget) diS.getChildren().get(0)).getChildren().get(0);
        WidgetDescr descr = ibx.getDescr();
        double fX = Double.valueOf((String) descr.get("fromX"));
        double fY = Double.valueOf((String) descr.get("fromY"));
        double tX = Double.valueOf((String) descr.get("toX"));
        double tY = Double.valueOf((String) descr.get("toY"));
        tX = xMove + tX*xResc;
        tY = yMove + tY*yResc;
        fX = xMove + fX*xResc;
        fY = yMove + fY*yResc;
        descr.put("fromX", ""+fX);
        descr.put("fromY", ""+fY);
        descr.put("toX", ""+tX);
        descr.put("toY", ""+tY);
    }

    /**
     * Starting from the whole page, every widget that shares the point's row or column trims the
     * bounds to its nearest edge; e.g. point (0.7,0.5) and a widget at (0,0)-(0.5,1) set fromX to
     * 0.5. insert ignores the boolean result.
     */
    public void insert(double xPos, double yPos) {
        Bounds bounds = new Bounds();
        Iterator<IWidget> wigItr = allWigs.iterator();
        while(wigItr.hasNext()) {
            IWidget wig = wigItr.next();
            limit(xPos, yPos, bounds, wig);
        }
        placeHolder = bounds;
    }

    private boolean limit(double xPos, double yPos, Bounds bounds, IWidget wig) {
        IWidget diS = wig;
        IWidget ibx = (IWidget) ((IWidget) diS.getChildren().get(0)).getChildren().get(0);
        WidgetDescr descr = ibx.getDescr();
        double fX = Double.valueOf((String) descr.get("fromX"));
        double fY = Double.valueOf((String) descr.get("fromY"));
        double tX = Double.valueOf((String) descr.get("toX"));
        double tY = Double.valueOf((String) descr.get("toY"));
        // A widget containing the point leaves the bounds unchanged.
        if(xPos > fX && xPos < tX && yPos > fY && yPos < tY) {
            return true;
        }
        // A widget overlapping the point's column raises fromY to its bottom when it lies above
        // the point, otherwise lowers toY to its top.
        if(xPos > fX && xPos < tX) {
            if(yPos > tY) {
                if(tY > bounds.fromY) {
                    bounds.fromY = tY;
                }
            } else {
                if(fY < bounds.toY) {
                    bounds.toY = fY;
                }
            }
        }
        // Same trimming horizontally for a widget overlapping the point's row.
        if(yPos > fY && yPos < tY) {
            if(xPos > tX) {
                if(tX > bounds.fromX) {
                    bounds.fromX = tX;
                }
            } else {
                if(fX < bounds.toX) {
                    bounds.toX = fX;
                }
            }
        }
        return false;
    }

    /**
     * Uses the first tracked widget with the given display set number; with no match the
     * placeholder is the whole page.
     */
    public void markDSBounds(int dsNr) {
        Bounds bounds = new Bounds();
        Iterator<IWidget> wigItr = allWigs.iterator();
        while(wigItr.hasNext()) {
            IDsWidget wig = (IDsWidget) wigItr.next();
            if(wig.getDsNr() != dsNr) continue;
            IWidget diS = wig;
            IWidget ibx = (IWidget) ((IWidget) diS.getChildren().get(0)).getChildren().get(0);
            WidgetDescr descr = ibx.getDescr();
            bounds.fromX = Double.valueOf((String) descr.get("fromX"));
            bounds.fromY = Double.valueOf((String) descr.get("fromY"));
            bounds.toX = Double.valueOf((String) descr.get("toX"));
            bounds.toY = Double.valueOf((String) descr.get("toY"));
            break;
        }
        placeHolder = bounds;
    }

    /**
     * Clears the tracked widgets so the next fill treats every widget as new; any pending
     * placeholder is kept.
     */
    public void resetBounds() {
        xDim = 1;
        yDim = 1;
        allWigs.clear();
    }

    public IFillStrategy getOrig() {
        return origFill;
    }

    @Override
    public String getName() {
        return origFill.getName();
    }

    /**
     * pgNr is ignored; tracked widgets keep their positions, new ones are scaled into the
     * placeholder when set, and clearing it limits the placeholder to one batch.
     */
    @Override
    public void fill(List<? extends IWidget> diSes, int pgNr) {
        for(int i = 0; i < diSes.size(); i++) {
            IWidget wig = diSes.get(i);
            if(allWigs.contains(wig)) continue;
            if(placeHolder != null) {
                rescale(placeHolder.fromX, placeHolder.fromY,
                        placeHolder.toX-placeHolder.fromX, placeHolder.toY-placeHolder.fromY, wig);
            }
            allWigs.add(wig);
        }
        placeHolder = null;
    }

    @Override
    public List<DicomObject> resolveNaviLinks(List<? extends IWidget> diSes, List<DicomObject> newDss, int pgNr, int dsOff) {
        if(naviHolder != null) {
            int dsNrOffset = dsOff;
            for (int i = 0; i < naviHolder.countItems(); i++) {
                DicomObject navis = naviHolder.getDicomObject(i);
                int[] navi = navis.getInts(0x00720218);
                int[] naviOff = new int[navi.length];
                for (int j = 0; j < naviOff.length; j++) {
                    naviOff[j] = navi[j]+dsNrOffset;
                }
                DicomObject navisOff = new BasicDicomObject();
                navisOff.putInts(0x00720218, VR.US, naviOff);
                if(naviLinks == null) {
                    naviLinks = new ArrayList<DicomObject>();
                }
                naviLinks.add(navisOff);
            }
            naviHolder = null;
        }
        return naviLinks;
    }

    @Override
    public List<DicomObject> resolveSyncLinks(List<? extends IWidget> diSes, List<DicomObject> newDss, int pgNr) {
        return origFill.resolveSyncLinks(diSes, newDss, pgNr);
    }

}
