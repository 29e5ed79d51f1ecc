package com.dalvelia.markup.basic.point;

import com.dalvelia.markup.basic.InteractiveMarkupVisual;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.markup.sc.StateMapper;
import com.dalvelia.markup.style.MarkupStyle;
import com.dalvelia.markup.style.MarkupStyle.FillStyle;
import com.dalvelia.markup.style.MarkupStyle.ShadowStyle;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Basic visualization of the {@link PointMarkup} object.
 * The point markup object is a single pixel that is displayed at the renderer. 
 * 
 * <p>Burn In: The point is drawn without antialiasing directly into the
 * graphics context of the renderer.
 * 
 * <p>Secondary Capture: Data related to the markup is not stored.
 */
public class PointMarkupVisual extends InteractiveMarkupVisual<PointMarkup> {

    protected TrafoStack tStackRen;
    protected String foRRen;
    protected String foROvl;

    public PointMarkupVisual(PointMarkup markup, TrafoStack tStackRenderer) {
        super(markup);

        // The renderer stack is kept so that each draw can map it through the caller's trafo map.
        this.tStackRen = tStackRenderer;
        // Both frame-of-reference UIDs are taken once here and compared on every draw.
        this.foROvl = markup.getFrameOfReference();
        this.foRRen = tStackRenderer.getPatientSpaceTrafo().getFoRUid();
    }

    @Override
    public void meta2d(JSONObject content) {

        // Without a graphics context or trafo map only the client overlay is built and nothing is
        // burned in.
        draw2d(null, content, null, null, 0, 0);
    }

    @Override
    public void paint2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap,
                        Map<String, Object> params, int xDisplace, int yDisplace) {

        // Painting needs the trafo map; without it nothing is drawn and no overlay is added.
        if (trafoMap == null) {
            return;
        }

        draw2d(gc, content, trafoMap, params, xDisplace, yDisplace);
    }

    public void draw2d(Graphics2D gc, JSONObject content, Map<TrafoStack, 
                       TrafoStack> trafoMap, Map<String, Object> params, 
                       int xDisplace, int yDisplace) {
        
        // do not draw if renderer and markup are not in the same frame of references
        if (!foROvl.equals(foRRen)) {
            return;
        }

        // map the renderer trafo stack
        TrafoStack tStackRenderer = StateMapper.mapTrafoStack(trafoMap, tStackRen);

        // patient to display transformation
        Matrix4d pa2di = tStackRenderer.getPatientToDisplay();

        // get overlay (for maybe new annotations)
        JSONArray overlays = assureContainer(content);
        
        // pixel pos in patient space (no border)
        Point3d[] patientPoints = markup.getPoints(tStackRenderer);
        // A markup that has no points yet still gets an id-only overlay, but only on its own
        // patient space, so other renderers do not add duplicates.
        if (patientPoints == null) {
        	// no points available
        	if (tStackRen.getPatientSpaceTrafo() != markup.getPatientSpaceTrafo()) {
        		// only the renderer sharing the markup's patient space trafo shows an overlay
        		return;
        	}
        	// overlay without point data
        	JSONObject lineOvl = new JSONObject();
            // The overlay is added to the container before its fields are set; an early return
            // below still leaves no half-built entry.
            overlays.put(lineOvl);

            lineOvl.put("type", "markup.point");
            lineOvl.put("id", ""+markup.getUid());
        	
        	return;
        }
        
        // pixel pos in display space (no border)
        Point3d[] points = new Point3d[patientPoints.length];
        // The points are copied because the transform below works in place and would otherwise
        // move the markup's own coordinates.
        for (int i = 0; i < patientPoints.length; i++) {
        	points[i] = new Point3d(patientPoints[i]);
        }
        // transform points from patient to screen space
        for (int i = 0; i < points.length; i++) {
            // After the patient-to-display transform z is the distance from the display plane; a
            // point more than half a unit off it is not shown on this slice.
            pa2di.transform(points[i]);
            points[i].x = points[i].x - xDisplace;
            points[i].y = points[i].y - yDisplace;
            
            // assure that point is on the display plane
            if (Math.abs(points[i].z) > 0.5) {
            	// Returning here leaves no overlay at all for this markup, not a partial one.
            	return;
            }
        }
        
        // create client overlay representation
        JSONObject lineOvl = new JSONObject();
        // The overlay is only created after every point passed the plane check.
        overlays.put(lineOvl);

        lineOvl.put("type", "markup.point");
        lineOvl.put("id", ""+markup.getUid());

        for (int i = 0; i < points.length; i++) {
            // Each point is stored under its own key, for example p0 for a single point.
            lineOvl.put("p"+i, MarkupUtils.createPoint(points[i].x, points[i].y));
        }

        // get current style configuration
        MarkupStyle style = markup.getStyle();
        ShadowStyle shadow = style.getShadowStyle();
                
        // draw the point
        draw(lineOvl, points, shadow, style);

        if (gc != null) {
            // write to image
            burnIn(gc, points, shadow, style);
        }

        // add annotations
        if (style.isShowAnnotation()) {

            // annotation label
            String unit = "Point";
            
            // The annotation goes to both the client overlay and, when a graphics context exists,
            // the burned-in image, using the same label and color.
            MarkupUtils.drawAnnotation(lineOvl, unit, points, style.getColor(markup.getLayer()));
            if (gc != null) {
                burnInAnnotation(gc, unit, points, style.getColor(markup.getLayer()), style.getFont());  
            }
        }
    }

    private void draw(JSONObject ovl, Point3d[] pts, ShadowStyle shadow, MarkupStyle style) {
        
        JSONArray cmds = new JSONArray();
        // The command array is attached first and filled afterwards, so the overlay holds the
        // final list.
        ovl.put("gcs", cmds);

        // setup current style
        MarkupUtils.drawStyle(cmds, shadow, FillStyle.None, style.getColor(markup.getLayer()));

        // draw point command
        cmds.put(new JSONObject()
                .put("c", "p")
                .put("p", "p")
                .put("d", MarkupUtils.createPoints(pts)));
    }

    private void burnIn(Graphics2D gc, Point3d[] points, ShadowStyle shadow, MarkupStyle style) {

        // Antialiasing is off so that the point stays a hard-edged pixel in the burned-in image.
        gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF); 
        gc.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE); 

        // draw shadow
        if (shadow == ShadowStyle.Outline) {
            gc.setColor(new Color(100, 100, 100)); // TODO configurable
            gc.setStroke(new BasicStroke(style.getLineWidth()+1));
            // Adding 0.5 before the int cast rounds the coordinate to the nearest pixel, for
            // example 10.6 becomes 11, then the outline shadow is moved one pixel up and left.
            gc.drawLine((int) (points[0].x + 0.5) - 1, (int) (points[0].y + 0.5) - 1, (int) (points[0].x + 0.5) - 1, (int) (points[0].y + 0.5) - 1);
        } else if (shadow == ShadowStyle.Normal) {
            gc.setColor(new Color(100, 100, 100)); // TODO configurable
            gc.setStroke(new BasicStroke(style.getLineWidth()));
            // A line from a point to itself draws a single dot of the stroke width.
            gc.drawLine((int) (points[0].x + 0.5), (int) (points[0].y + 0.5), (int) (points[0].x + 0.5), (int) (points[0].y + 0.5));
        }
        
        // draw point
        gc.setColor(style.getColor(markup.getLayer()));
        gc.setStroke(new BasicStroke(style.getLineWidth()));
        // The point itself is drawn at the same one-pixel up-left offset as the outline shadow.
        gc.drawLine((int) (points[0].x + 0.5) - 1, (int) (points[0].y + 0.5) - 1, (int) (points[0].x + 0.5) - 1, (int) (points[0].y + 0.5) - 1);
    }

    @Override
    public void paint3d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap,
                        Map<String, Object> params, int xDisplace, int yDisplace) {
        // not implemented
    }

    @Override
    public void secondaryCapture(DicomObject sc) {
        
        // The store call writes nothing, so the secondary capture holds no data for this markup.
        PointMarkupDcmConstr.storeMarkup(sc, this);
    }

}
