/*
 * Draws a small inset showing the full data extent as a grey rectangle and the currently visible
 * area as a white quadrilateral in data coordinates. The constructor caches the data size, the
 * horizontal justification and the orientation matrix. paint2d turns the four display corners into
 * data coordinates, stores them in fields and, when a Graphics2D is given, draws the inset with
 * burnIn. meta2d exports those stored corners, so it shows the state of the latest paint2d, or
 * zeros before the first one.
 */
package com.dalvelia.med.mammo.markup.quadrant;

import com.dalvelia.markup.markups.MarkupVisual;
import com.dalvelia.markup.sc.StateMapper;
import com.dalvelia.renderer.img.trafo.center.Centering;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuadrantVisual extends MarkupVisual<QuadrantMarkup> {

    /**
     * Semi-transparent grey for the data extent rectangle.
     */
    protected static final Color colData = new Color(128, 128, 128, 128);
    /**
     * White, mostly opaque, for the visible-area outline.
     */
    protected static final Color colDisp = new Color(255, 255, 255, 200);
    /**
     * The inset is capped at maxFac times the display size and at maxDim pixels, and it sits
     * border pixels from the bottom edge and from the left or right edge.
     */
    protected static final int border = 20;
    protected static final int maxDim = 500;
    protected static final double maxFac = 0.2;

    protected TrafoStack tStackRen;

    protected Matrix4d ori;

    /**
     * Display corners in data coordinates, written by paint2d and read by meta2d and
     * updateDispPoints.
     */
    protected Point3d tlImg = new Point3d();
    protected Point3d trImg = new Point3d();
    protected Point3d blImg = new Point3d();
    protected Point3d brImg = new Point3d();

    /**
     * Data width and height from the patient space trafo; just is the horizontal justification,
     * where -1 puts the inset on the right.
     */
    protected int daWi;
    protected int daHi;
    protected int just;

    public QuadrantVisual(QuadrantMarkup markup, TrafoStack tStackRenderer) {
        super(markup);

        tStackRen = tStackRenderer;

        daWi = tStackRenderer.getPatientSpaceTrafo().getXSize();
        daHi = tStackRenderer.getPatientSpaceTrafo().getYSize();

        // The "img.center" view must be a Centering, or the cast throws a ClassCastException.
        Centering ctr = (Centering) (Object) tStackRenderer.createTrafoView("img.center");
        just = ctr.getHoriJustification();

        // orientation applied around the horizontal center of the data
        Matrix4d oriBefore = tStackRenderer.getStackBeforeIncluding("img.orientation");
        // ori applies moveFrom, then the orientation, then moveTo, so the orientation pivots on
        // the horizontal data center. With an xSize of 1001, integer division gives shifts of -500
        // and +500.
        Matrix4d moveTo = new Matrix4d();
        moveTo.setIdentity();
        moveTo.m03 = tStackRenderer.getPatientSpaceTrafo().getXSize() / 2;
        Matrix4d moveFrom = new Matrix4d();
        moveFrom.setIdentity();
        moveFrom.m03 = -tStackRenderer.getPatientSpaceTrafo().getXSize() / 2;
        ori = new Matrix4d();
        ori.setIdentity();
        ori.mul(moveTo);
        ori.mul(oriBefore);
        ori.mul(moveFrom);
    }

    /**
     * Appends one overlay entry to the container from assureContainer, holding the id,
     * justification, data size and the four corners stored by the last paint2d.
     */
    public void meta2d(JSONObject content) {

        JSONArray overlays = assureContainer(content);
        JSONObject quadOvl = new JSONObject();
        overlays.put(quadOvl);

        quadOvl.put("type", "markup.quadrant");
        quadOvl.put("id", "" + markup.getUid());

        quadOvl.put("ju", just);

        quadOvl.put("dw", daWi);
        quadOvl.put("dh", daHi);
        quadOvl.put("tl", toJSON(tlImg));
        quadOvl.put("tr", toJSON(trImg));
        quadOvl.put("bl", toJSON(blImg));
        quadOvl.put("br", toJSON(brImg));
    }

    /**
     * Truncates x and y to int and drops z.
     */
    protected JSONArray toJSON(Point3d pt) {
        JSONArray arr = new JSONArray();

        arr.put((int) pt.x);
        arr.put((int) pt.y);

        return arr;
    }

    public void paint2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap,
            Map<String, Object> params, int xDisplace, int yDisplace) {

        // The stored renderer stack is mapped to the one used for this paint; when no mapping
        // exists, nothing is drawn and the corners stay unchanged.
        TrafoStack tStackRenderer = StateMapper.mapTrafoStack(trafoMap, tStackRen);

        if (tStackRenderer == null) {
            return;
        }

        Matrix4d dispToDataTrafo = tStackRenderer.getDisplayToData();

        // di2da first maps a display point to data coordinates and then applies ori, because the
        // product is ori times dispToDataTrafo.
        Matrix4d di2da = new Matrix4d();
        di2da.setIdentity();
        di2da.mul(ori);
        di2da.mul(dispToDataTrafo);

        int w = tStackRenderer.getDispWidth();
        int h = tStackRenderer.getDispHeight();

        // Display corners are (0,0), (w,0), (0,h) and (w,h).
        tlImg.set(0, 0, 0);
        trImg.set(w, 0, 0);
        blImg.set(0, h, 0);
        brImg.set(w, h, 0);

        di2da.transform(tlImg);
        di2da.transform(trImg);
        di2da.transform(blImg);
        di2da.transform(brImg);

        // Without a Graphics2D the corners are still refreshed, so meta2d keeps working.
        if (gc != null) {
            burnIn(gc, w, h);
        }
    }

    private void burnIn(Graphics2D gc, int width, int height) {

        Point2d orDsp = new Point2d();
        Point2d diDsp = new Point2d();
        Point2d tlDsp = new Point2d();
        Point2d trDsp = new Point2d();
        Point2d blDsp = new Point2d();
        Point2d brDsp = new Point2d();

        // Order expected by updateDispPoints: data origin, data diagonal, then the top-left,
        // top-right, bottom-left and bottom-right view corners.
        Point2d[] pts = new Point2d[6];
        pts[0] = orDsp;
        pts[1] = diDsp;
        pts[2] = tlDsp;
        pts[3] = trDsp;
        pts[4] = blDsp;
        pts[5] = brDsp;
        updateDispPoints(width, height, pts);

        gc.setStroke(new BasicStroke(2));

        gc.setColor(colData);
        // The data extent is drawn as an axis-aligned rectangle from the origin and diagonal
        // points.
        gc.drawLine((int) orDsp.x, (int) orDsp.y, (int) diDsp.x, (int) orDsp.y);
        gc.drawLine((int) diDsp.x, (int) orDsp.y, (int) diDsp.x, (int) diDsp.y);
        gc.drawLine((int) diDsp.x, (int) diDsp.y, (int) orDsp.x, (int) diDsp.y);
        gc.drawLine((int) orDsp.x, (int) diDsp.y, (int) orDsp.x, (int) orDsp.y);

        gc.setColor(colDisp);
        // The view outline joins all four corners, because rotation can make it a general
        // quadrilateral.
        gc.drawLine((int) tlDsp.x, (int) tlDsp.y, (int) trDsp.x, (int) trDsp.y);
        gc.drawLine((int) trDsp.x, (int) trDsp.y, (int) brDsp.x, (int) brDsp.y);
        gc.drawLine((int) brDsp.x, (int) brDsp.y, (int) blDsp.x, (int) blDsp.y);
        gc.drawLine((int) blDsp.x, (int) blDsp.y, (int) tlDsp.x, (int) tlDsp.y);
    }

    /**
     * Fits the inset into the smaller of the two display-derived limits, then scales the data into
     * it at one aspect-preserving factor. For a 1000x800 display with 2000x3000 data: maxWi=200
     * and maxHi=160, so facSc=0.2, scaWi=200 and scaHi=160. Then fac=min(0.1, 0.0533)=0.0533,
     * giving datWi=106 and datHi=160. offX is 874 when just is -1 and 20 otherwise, and offY=620.
     * The data diagonal maps to (980.7, 780).
     */
    protected void updateDispPoints(int width, int height, Point2d[] pts) {

        int maxWi = (int) Math.min(width * maxFac, maxDim);
        int maxHi = (int) Math.min(height * maxFac, maxDim);

        double facWi = (double) maxWi / (double) width;
        double facHi = (double) maxHi / (double) height;
        double facSc = Math.min(facWi, facHi);

        double scaWi = (int) (width * facSc);
        double scaHi = (int) (height * facSc);

        double facWd = scaWi / (double) daWi;
        double facHd = scaHi / (double) daHi;
        double fac = Math.min(facWd, facHd);

        double datWi = (int) (daWi * fac);
        double datHi = (int) (daHi * fac);

        int offX = (just == -1 ? (int) (width - border - datWi) : border);
        int offY = (int) (height - border - datHi);

        Point2d orImg = new Point2d(0, 0);
        Point2d diImg = new Point2d(daWi, daHi);

        pts[0].set(trans(orImg.x, fac, offX), trans(orImg.y, fac, offY));
        pts[1].set(trans(diImg.x, fac, offX), trans(diImg.y, fac, offY));

        pts[2].set(trans(tlImg.x, fac, offX), trans(tlImg.y, fac, offY));
        pts[3].set(trans(trImg.x, fac, offX), trans(trImg.y, fac, offY));
        pts[4].set(trans(blImg.x, fac, offX), trans(blImg.y, fac, offY));
        pts[5].set(trans(brImg.x, fac, offX), trans(brImg.y, fac, offY));
    }

    /**
     * Scales a data coordinate by the inset factor and adds the pixel offset.
     */
    protected double trans(double val, double data, int off) {
        return val * data + off;
    }

    public void paint3d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap,
            Map<String, Object> params, int xDisplace, int yDisplace) {

    }
}
