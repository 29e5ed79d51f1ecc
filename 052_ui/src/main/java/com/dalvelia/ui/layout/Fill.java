/*
 * Lays widgets out on a grid chosen from a subclass table indexed by widget count, filling cells
 * row by row and collapsing widgets beyond the grid's capacity to zero size; neither link resolver
 * produces links.
 */
package com.dalvelia.ui.layout;

import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.WidgetDescr;

import java.util.List;

import org.dcm4che2.data.DicomObject;

public abstract class Fill implements IFillStrategy {

    /**
     * Entry i is the grid used for i widgets; the last entry also serves as the grid for any
     * larger count.
     */
    protected abstract Dims[] getOrder();


    @Override
    public void fill(List<? extends IWidget> diSes, int pgNr) {
        // With an order table of length 5 and 6 widgets, maxTokens is 4, so order[4] is used and
        // widgets 4 and 5 are collapsed.
        int maxTokens = Math.min(getOrder().length-1, diSes.size());
        Dims dims = getOrder()[maxTokens];
        double wi = 1/(double)dims.cols;
        double hi = 1/(double)dims.rows;
        for(int d = 0; d < maxTokens; d++) {
            IWidget diS = diSes.get(d);
            // Coordinates live on the descriptor of the first child of the widget's first child,
            // the same path the other fill strategies use.
            IWidget ibx = (IWidget) ((IWidget) diS.getChildren().get(0)).getChildren().get(0);
            WidgetDescr descr = ibx.getDescr();
            // Row-major placement: on a 2x2 grid widget 3 gets c=1, r=1 and spans (0.5,0.5) to
            // (1,1).
            int c = d % dims.cols;
            int r = d / dims.cols;
            double fX = c*wi;
            double fY = r*hi;
            double tX = c*wi + wi;
            double tY = r*hi + hi;
            descr.put("fromX", ""+fX);
            descr.put("fromY", ""+fY);
            descr.put("toX", ""+tX);
            descr.put("toY", ""+tY);
        }
        for(int d = maxTokens; d < diSes.size(); d++) { // 'erase' the following HP widgets from the display.
            IWidget diS = diSes.get(d);
            IWidget ibx = (IWidget) ((IWidget) diS.getChildren().get(0)).getChildren().get(0);
            WidgetDescr descr = ibx.getDescr();
            descr.put("fromX", "0");
            descr.put("fromY", "0");
            descr.put("toX", "0");
            descr.put("toY", "0");
        }
    }

    /**
     * Both link resolvers return null, so this layout supplies no navigation or sync links.
     */
    @Override
    public List<DicomObject> resolveNaviLinks(List<? extends IWidget> diSes, List<DicomObject> newDss, int pgNr, int dsOff) {
        return null;
    }

    @Override
    public List<DicomObject> resolveSyncLinks(List<? extends IWidget> diSes, List<DicomObject> newDss, int pgNr) {
        return null;
    }

}
