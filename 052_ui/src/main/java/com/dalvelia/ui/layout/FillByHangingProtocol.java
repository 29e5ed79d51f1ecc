/*
 * Lays out display-set widgets from DICOM hanging-protocol templates kept per page number. The
 * constructor reduces each template's display sets to bounding rectangles normalized to the
 * template's own extent, decides whether template copies are repeated in a row, a column or a
 * grid, and precomputes linking groups for reference, navigation and synchronization. fill tiles
 * as many whole copies of the page template as the widget list holds. The two resolve methods pass
 * the current widgets and any new display sets through those groups and return DICOM objects
 * carrying the resulting index lists.
 */
package com.dalvelia.ui.layout;

import com.dalvelia.ui.IDsWidget;
import com.dalvelia.ui.IWidget;
import com.dalvelia.ui.WidgetDescr;
import com.dalvelia.utils.arrays.Arr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class FillByHangingProtocol implements IFillStrategy {

    /**
     * Hori repeats template copies side by side in one row, Vert stacks them in one column, Rect
     * uses a near-square grid.
     */
    private enum MayorDir {Hori, Vert, Rect};

    /**
     * Starts inverted (from 1, to 0) so the first image box position replaces all four edges
     * through the min/max updates.
     */
    private static class FillArea {
        public double frX = 1;
        public double toX = 0;
        public double frY = 1;
        public double toY = 0;
    }

    private static class FillInfo {
        public List<FillArea> templates;
        public MayorDir dir;
        public Linking refeLink;
        public Linking naviLink;
        public Linking syncLink;
        public FillInfo(List<FillArea> templates, MayorDir dir, Linking refeLink, Linking naviLink, Linking syncLink) {
            this.templates = templates;
            this.dir = dir;
            this.refeLink = refeLink;
            this.naviLink = naviLink;
            this.syncLink = syncLink;
        }
        public int getTemplateSize() {
            return templates.size();
        }
    }

    /**
     * Keyed by page number; fill expects an entry for the page it is given.
     */
    protected Map<Integer, FillInfo> pgTemplates = new HashMap<Integer, FillInfo>();


    public FillByHangingProtocol(Map<Integer, List<DicomObject>> templates, DicomElement naviSeq, DicomElement syncSeq) {
        Iterator<Map.Entry<Integer, List<DicomObject>>> itr = templates.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<Integer, List<DicomObject>> e = itr.next();
            int pgNr = e.getKey();
            List<DicomObject> dss = e.getValue();
            List<FillArea> fas = new ArrayList<FillArea>(dss.size());
            double xMin = 1;
            double xMax = 0;
            double yMin = 1;
            double yMax = 0;
            for (int i = 0; i < dss.size(); i++) {
                DicomObject ds = dss.get(i);
                FillArea fa = new FillArea();
                // Each display set becomes the union rectangle of its image boxes' spatial
                // positions, read as fromX, fromY, toX, toY.
                DicomElement ibs = ds.get(0x00720300); // (0072,0300) image boxes
                for (int j = 0; j < ibs.countItems(); j++) {
                    DicomObject ib = ibs.getDicomObject(j);
                    double[] pos = ib.getDoubles(0x00720108); // (0072,0108) spatial position
                    if (pos[0] < fa.frX) {
                        fa.frX = pos[0];
                    }
                    if (pos[1] < fa.frY) {
                        fa.frY = pos[1];
                    }
                    if (pos[2] > fa.toX) {
                        fa.toX = pos[2];
                    }
                    if (pos[3] > fa.toY) {
                        fa.toY = pos[3];
                    }
                }
                if (fa.frX < xMin) {
                    xMin = fa.frX;
                }
                if (fa.frY < yMin) {
                    yMin = fa.frY;
                }
                if (fa.toX > xMax) {
                    xMax = fa.toX;
                }
                if (fa.toY > yMax) {
                    yMax = fa.toY;
                }
                fas.add(fa);
            }
            // The copy direction follows the template extent: full width stacks copies vertically,
            // full height puts them side by side, anything else uses a grid; e.g. y spanning
            // 0..0.5 gives v=0.5, and a box at y 0.25..0.5 becomes 0.5..1.
            double h = xMax - xMin;
            double v = yMax - yMin;
            MayorDir dir = h == 1 ? MayorDir.Vert : (v == 1 ? MayorDir.Hori : MayorDir.Rect);
            for (int i = 0; i < fas.size(); i++) {
                FillArea fa = fas.get(i);
                fa.frX = (fa.frX-xMin)/h;
                fa.toX = (fa.toX-xMin)/h;
                fa.frY = (fa.frY-yMin)/v;
                fa.toY = (fa.toY-yMin)/v;
            }
            // Reference and navigation groups both come from naviSeq under different tags; sync
            // groups come from syncSeq.
            Linking refeLink = compose(dss, naviSeq, 0x00720218, fas.size());
            Linking naviLink = compose(dss, naviSeq, 0x00720216, fas.size());
            Linking syncLink = compose(dss, syncSeq, 0x00720212, fas.size());
            pgTemplates.put(pgNr, new FillInfo(fas, dir, refeLink, naviLink, syncLink));
        }
    }

    /**
     * For each sequence item, collects the template positions whose display set number is in that
     * item's list under tag; e.g. list [3,5] with set 3 at position 0 and set 5 at position 1
     * gives group {0,1}, marked closed once it holds as many positions as the list has numbers.
     * Returns null when the sequence is absent.
     */
    protected Linking compose(List<DicomObject> dss, DicomElement naviSeq, int tag, int templateSize) {
        
        if (naviSeq == null) {
            return null;
        }

        Map<Integer, Linking.LinkingGroup> grps = new HashMap<Integer, Linking.LinkingGroup>();
        for (int d = 0; d < dss.size(); d++) {
            DicomObject ds = dss.get(d);
            int dsNr = ds.getInt(0x00720202); // (0072,0202) display set number
            for (int n = 0; n < naviSeq.countItems(); n++) {
                DicomObject navi = naviSeq.getDicomObject(n);
                int[] set = navi.getInts(tag);
                if (set != null && Arr.find(set, dsNr) != -1) {
                    Linking.LinkingGroup grp = grps.get(n);
                    if (grp == null) {
                        grps.put(n, grp = new Linking.LinkingGroup());
                    }
                    grp.grp.add(d);
                    if (set.length == grp.grp.size()) {
                        grp.closed = true;
                    }
                }
            }
        }
        return new Linking(grps, templateSize);
    }

    @Override
    public void mode(String mode) {

    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void fill(List<? extends IWidget> diSes, int pgNr) {
        FillInfo fi = pgTemplates.get(pgNr);
        int maxTokens = diSes.size();
        int tmplSize = fi.getTemplateSize();
        // Integer division counts whole template copies; leftover widgets past the last full copy
        // keep their previous coordinates.
        maxTokens = maxTokens / tmplSize;
        int cols = fi.dir == MayorDir.Hori ? maxTokens : 1;
        int rows = fi.dir == MayorDir.Hori ? 1 : maxTokens;
        // Rect example: 5 copies give sqrt 2.24, so dim 3, and since 3*2 >= 5 one row is dropped,
        // giving a 3x2 grid; 4 copies give an exact 2x2.
        if (fi.dir == MayorDir.Rect) {
            double sq = Math.sqrt(maxTokens);
            int dim = (int) sq;
            if(dim != sq) {
                dim++;
            }
            cols = dim;
            rows = dim;
            if(cols*(rows-1) >= maxTokens) {
                rows--;
            }
        }
        double wi = 1/(double)cols;
        double hi = 1/(double)rows;
        for (int d = 0; d < maxTokens; d++) {
            int c = d % cols;
            int r = d / cols;
            for(int t = 0; t < tmplSize; t++) {
                // Copies are consecutive in the widget list: copy d occupies indices d*tmplSize
                // through d*tmplSize+tmplSize-1.
                IWidget diS = diSes.get(t+d*tmplSize);
                IWidget ibx = (IWidget) ((IWidget) diS.getChildren().get(0)).getChildren().get(0);
                WidgetDescr descr = ibx.getDescr();
                FillArea fa = fi.templates.get(t);
                // The template's normalized rectangle is scaled into its cell and offset by the
                // cell origin.
                double fX = c*wi + wi*fa.frX;
                double fY = r*hi + hi*fa.frY;
                double tX = c*wi + wi*fa.toX;
                double tY = r*hi + hi*fa.toY;
                descr.put("fromX", ""+fX);
                descr.put("fromY", ""+fY);
                descr.put("toX", ""+tX);
                descr.put("toY", ""+tY);
            }
        }
    }

    @Override
    public List<DicomObject> resolveNaviLinks(List<? extends IWidget> diSes, List<DicomObject> newDss, int pgNr, int dsOff) {
        FillInfo fi = pgTemplates.get(pgNr);
        if (fi == null) {
            return null;
        }
        List<DicomObject> compo = null;
        // The reference pass creates the result objects and the navigation pass writes its tag
        // into the same objects by group index.
        if (fi.refeLink != null) {
            compo = resolve(compo, diSes, newDss, fi.refeLink, 0x00720218, fi.getTemplateSize());
        }
        if (fi.naviLink != null) {
            compo = resolve(compo, diSes, newDss, fi.naviLink, 0x00720216, fi.getTemplateSize());
        }
        if (compo == null) {
            return compo;
        }
        // The first reference list found is copied into every object that has navigation links but
        // no reference list of its own.
        int[] refis = null;
        for (int i = 0; i < compo.size() && refis == null; i++) {
            refis = compo.get(i).getInts(0x00720218);
        }
        for (int i = 0; i < compo.size(); i++) {
            DicomObject comp = compo.get(i);
            if (comp.contains(0x00720216) && !comp.contains(0x00720218)) {
                comp.putInts(0x00720218, VR.US, refis);
            }
        }
        return compo;
    }

    @Override
    public List<DicomObject> resolveSyncLinks(List<? extends IWidget> diSes, List<DicomObject> newDss, int pgNr) {
        FillInfo fi = pgTemplates.get(pgNr);
        if (fi != null && fi.syncLink != null) {
            return resolve(null, diSes, newDss, fi.syncLink, 0x00720212, fi.getTemplateSize());
        }
        return null;
    }

    /**
     * Feeds each current widget's display set number with its list position to the linking,
     * calling pass after each full template copy, then does the same for the new display sets with
     * positions restarting at 0. Group i from finish is written under tag into object i, reusing
     * objects already in dcms and appending new ones as needed.
     */
    protected List<DicomObject> resolve(List<DicomObject> dcms, List<? extends IWidget> diSes, List<DicomObject> newDss, Linking lnk, int tag, int templateSize) {
        lnk.start();
        for (int i = 0; i < diSes.size(); i++) {
            lnk.add(((IDsWidget) diSes.get(i)).getDsNr(), i);
            if ((i + 1) % templateSize == 0) {
                lnk.pass();
            }
        }
        if (newDss != null) {
            for (int i = 0; i < newDss.size(); i++) {
                lnk.add(newDss.get(i).getInt(0x00720202), i);
                if ((i + 1) % templateSize == 0) {
                    lnk.pass();
                }
            }
        }
        List<int[]> grps = lnk.finish();
        if (dcms == null) {
            dcms = new ArrayList<DicomObject>(grps.size());
        }
        for (int i = 0; i < grps.size(); i++) {
            DicomObject dcm = null;
            if (i < dcms.size()) {
                dcm = dcms.get(i);
            } else {
                dcms.add(dcm = new BasicDicomObject());
            }
            dcm.putInts(tag, VR.US, grps.get(i));
        }
        return dcms;
    }
}
