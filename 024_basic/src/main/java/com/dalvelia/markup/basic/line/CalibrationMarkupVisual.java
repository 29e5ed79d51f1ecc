/*
 * Draws the calibration ruler as JSON overlay commands and, when a Graphics2D is given, burns it
 * into the image as well. draw2d maps the markup's data points to display space, picks a detail
 * level from the on-screen length, fills the shared tick arrays and label anchors, then writes a
 * line overlay with hot spots, ruler paths and annotations. Font metrics are cached in fm by
 * meta2d or paint2d and must exist before draw2d, since computeAnchor measures text with them.
 * computeAnchor also fills the hotSpotDim arrays that computeHotSpot reads right after, so that
 * order inside draw2d matters.
 */
package com.dalvelia.markup.basic.line;

import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.markup.markups.MarkupVisual;
import com.dalvelia.markup.sc.StateMapper;
import com.dalvelia.markup.style.MarkupStyle;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

public class CalibrationMarkupVisual extends MarkupVisual<CalibrationMarkup> {

	// *****************************************************************************
    
    protected TrafoStack tStackRen;
	
	/**
	 * Frame-of-reference UIDs of the markup and of the renderer; draw2d emits nothing when they
	 * differ.
	 */
	protected String foRRen;
	protected String foROvl;
    
    /**
     * Reused on every draw, cmTicks + 1 entries each: tick base points on the ruler and the outer
     * tick ends.
     */
    protected Point2d[] ticksFrom;
    protected Point2d[] ticksTo;
    /**
     * Width and height in pixels of the start, middle and end labels, written by computeAnchor.
     */
    protected int[] hotSpotDimS = new int[2];
    protected int[] hotSpotDimM = new int[2];
    protected int[] hotSpotDimE = new int[2];
    
	// *****************************************************************************
    
    protected static final int Full = 2;
    /**
     * Ordered so that mode > Mini means Part or Full and mode > Part means Full.
     */
    protected static final int Part = 1;
    protected static final int Mini = 0;
    
	// *****************************************************************************
    
    protected FontMetrics fm;
    
	// *****************************************************************************
	
    /****************************************************************
     * calibration markup visual constructor
     * @param markup calibration markup
     * @param tStackRenderer the tStack of the canvas
     *****************************************************************/
    public CalibrationMarkupVisual(CalibrationMarkup markup, TrafoStack tStackRenderer) {
    	
        super(markup);

        this.tStackRen = tStackRenderer;
        
    	this.foROvl = markup.getFrameOfReference();
    	this.foRRen = tStackRenderer.getPatientSpaceTrafo().getFoRUid();
        
        // compute the bar
        ticksFrom = new Point2d[markup.getCmTicks() + 1];
        ticksTo = new Point2d[markup.getCmTicks() + 1];
        for (int i = 0; i < ticksFrom.length; i++)
        	ticksFrom[i] = new Point2d();
        for (int i = 0; i < ticksTo.length; i++)
        	ticksTo[i] = new Point2d();
    }
	
	// *****************************************************************************
	
	public CalibrationMarkup getMarkup() {
		return markup;
	}
	
	// *****************************************************************************
	
	@Override
	public void meta2d(JSONObject content) {

		if (fm == null) {
			// A 1×1 image supplies a Graphics2D only to measure the style font when no paint has
			// run yet.
			Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
			fm = g.getFontMetrics(getMarkup().getStyle().getFont());
			g.dispose();
		}

		// execute with empty trafo to receive the json
		draw2d(null, content, null, null, 0, 0);
	}
	
	@Override
	public void paint2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
		
		// compute meassures
		if (fm == null) {
			
			Font f = getMarkup().getStyle().getFont();
		    // Metrics are cached from the first paint or meta2d; draw2d needs them.
		    fm = gc.getFontMetrics(f);
		}

		// execute in case we have a rep valid
		if (trafoMap == null)
			return;
		
		draw2d(gc, content, trafoMap, params, xDisplace, yDisplace);
	}
	
	// *****************************************************************************
	
    public void draw2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
    	
    	// only draw in case the foR are equal
    	if (!foROvl.equals(foRRen))
    		return;
    	
    	// the base trafo
        TrafoStack tStackRenderer = StateMapper.mapTrafoStack(trafoMap, tStackRen);
        
        // the data to display trafo
        Matrix4d da2di = tStackRenderer.getDataToDisplay();
    	
    	// the points in data to display
        Point3d[] dataPoints = getMarkup().getPoints();
        // Copies so that the display transform and the displacement leave the markup's stored data
        // points unchanged.
        Point3d[] points = new Point3d[dataPoints.length];
        for (int i = 0; i < dataPoints.length; i++)
        	points[i] = new Point3d(dataPoints[i]);
        
        int cmTicks = getMarkup().getCmTicks();
        
        // compute the screen space coordinates
        for (int i = 0; i < points.length; i++) {

        	da2di.transform(points[i]);
        	points[i].x -= xDisplace;
        	points[i].y -= yDisplace;
        	
        	// A point more than 0.5 off the display plane in z ends the call with no overlay
        	// content and no drawing.
        	if (Math.abs(points[i].z) > 0.5)
        		return;
        }
        
        // partial / full
        double dx = points[1].x - points[0].x; 
        double dy = points[1].y - points[0].y;
        
        double len = Math.sqrt(dx * dx + dy * dy);
        // Thresholds on the on-screen length: 120 gives Full with three labels, 70 gives Part with
        // start and end labels, 40 gives Mini with only the end label.
        int mode = Mini;
        if (len > 90)
        	mode = Full;
        else if (len > 50)
        	mode = Part;
        else
        	mode = Mini;
        
        // After the division dx, dy is one tick step; with cmTicks 10 there are 11 ticks from
        // point 0 to point 1 inclusive.
        dx /= cmTicks;
        dy /= cmTicks;
        
        // compute the ticks
        for (int i = 0; i < cmTicks + 1; i++) {
        	
        	ticksFrom[i].x = points[0].x + i * dx;
        	ticksFrom[i].y = points[0].y + i * dy;
        }
        
        // the normal vector to the ruler
        double dl = Math.sqrt(dx * dx + dy * dy);
        // The step rotated by a quarter turn, normalised and scaled to 10 pixels. Example: a ruler
        // from (100,200) to (200,200) gives step (10,0), dl 10, normal (0,-10), so the ticks point
        // up.
        double nx = dy / dl * 10;
        double ny = - dx / dl * 10;
        
        for (int i = 0; i < cmTicks + 1; i++) {
        	
        	double scale = 1d;
        	// The end ticks and the middle tick (0, 5 and 10) are 1.5 times longer, 15 instead of
        	// 10.
        	if (i == 0 || i == cmTicks / 2 || i == cmTicks)
        		scale = 1.5;
        	
        	ticksTo[i].x = ticksFrom[i].x + nx * (scale);
        	ticksTo[i].y = ticksFrom[i].y + ny * (scale);
        }
        
        // prepare text
        boolean small = getMarkup().getCalibrationLength() == 1;
        Font f = getMarkup().getStyle().getFont();
        
        String sS = small ? "0mm" : "0cm";
        String sM = small ? (cmTicks / 2) + "mm" : (cmTicks / 2) + "cm";
        // Length 1 gives "0mm", "5mm", "1cm"; length 10 gives "0cm", "5cm", "10cm".
        String sE = small ? (cmTicks / 10) + "cm" : (cmTicks) + "cm";
        
        Point2d posS = mode > Mini ? computeAnchor(fm, nx * 0.1, ny * 0.1, ticksFrom[0], sS, hotSpotDimS) : null;
        Point2d posM = mode > Part ? computeAnchor(fm, nx * 0.1, ny * 0.1, ticksFrom[cmTicks / 2], sM, hotSpotDimM) : null;
        // Scaling by 0.1 turns the normal back into a unit vector. In Mini mode the end label is
        // placed at the middle tick, because the start and middle labels are absent.
        Point2d posE = mode > Mini ? computeAnchor(fm, nx * 0.1, ny * 0.1, ticksFrom[cmTicks], sE, hotSpotDimE) : computeAnchor(fm, nx * 0.1, ny * 0.1, ticksFrom[cmTicks/2], sE, hotSpotDimE);

        // check annotations
		JSONArray overlays = assureContainer(content);
		
		// the line
		JSONObject lineOvl = new JSONObject();
		overlays.put(lineOvl);
		lineOvl.put("type", "markup.line");
		lineOvl.put("id", "" + getMarkup().getUid());
		for (int i = 0; i < points.length; i++)
			lineOvl.put("p" + i, MarkupUtils.createPoint(points[i].x, points[i].y));
		
		// Hot-spot keys are numbered only for labels that exist, so Mini mode yields just h0.
		int cnt = 0;
		
		JSONObject hS = computeHotSpot(posS, hotSpotDimS);
		if (hS != null)
			lineOvl.put("h" + cnt++, hS);

		hS = computeHotSpot(posM, hotSpotDimM);
		if (hS != null)
			lineOvl.put("h" + cnt++, hS);
		
		hS = computeHotSpot(posE, hotSpotDimE);
		if (hS != null)
			lineOvl.put("h" + cnt++, hS);
		
		drawRuler(lineOvl, points);
		drawText(lineOvl, posS, sS, posM, sM, posE, sE);

		// meta2d passes a null gc, in which case only the JSON content is filled.
		if (gc != null) {

			burnInRuler(gc, points);
        	burnInText(gc, f, posS, sS, posM, sM, posE, sE);
		}
    }
    
    private Point2d computeAnchor(FontMetrics f, double nx, double ny, Point2d nearest, String text, int[] size) {
    	
    	int txtWidth = f.stringWidth(text);
    	int txtHeight = f.getHeight() - 0;
    	
    	// The full text size goes into size for the hot spot, while the halves below place the
    	// label.
    	size[0] = txtWidth;
    	size[1] = txtHeight;
    	
    	txtWidth /= 2;
    	txtHeight /= 2;
    	
    	// Extent of the half text box along the unit normal; the centre is pushed that far plus 4
    	// pixels against the normal, away from the ticks. Example: normal (0,-1) and text 30×16
    	// give halves 15 and 8, len 8, diag -12, so the centre is 12 below the tick and the
    	// returned baseline origin is (x-15, y+16).
    	double len = Math.abs(nx * txtWidth) + Math.abs(ny * txtHeight);
    	
    	double diag = -Math.abs(len) - 4;
    	double xCtr = nearest.x + nx * diag;
    	double yCtr = nearest.y + ny * diag;
    	
    	return new Point2d(xCtr - txtWidth, yCtr + txtHeight - 4);
    }
    
    private JSONObject computeHotSpot(Point2d pos, int[] dims) {
    	
    	if (pos == null)
    		return null;
    	
		JSONObject hotSpot = new JSONObject();
		hotSpot.put("x", (int)pos.x);
		// The anchor is the text baseline, so the box starts one text height above it; "a" carries
		// the "calib" action tag.
		hotSpot.put("y", (int)pos.y - dims[1]);
		hotSpot.put("w", dims[0]);
		hotSpot.put("h", dims[1]);
		hotSpot.put("a", "calib");
		
		return hotSpot;
    }
    
	protected void drawRuler(JSONObject ovl, Point3d[] points) {

		JSONArray cmds = new JSONArray();
		ovl.put("gcs", cmds);

    	MarkupUtils.drawStyle(cmds, MarkupStyle.ShadowStyle.Outline, MarkupStyle.FillStyle.None, Color.white);

		// With two points a single path command covers the whole line; each tick then follows as
		// its own line command.
		for (int i = 0; i < points.length - 1; i++)
	    	cmds.put(new JSONObject().put("c", "p").put("p", "l").put("d", MarkupUtils.createPoints(points)));
	    
	    for (int i = 0; i < ticksFrom.length; i++)
	    	cmds.put(new JSONObject().put("c", "p").put("p", "l").put("d", MarkupUtils.createLines(ticksFrom[i], ticksTo[i])));
	}	
	
    protected void burnInRuler(Graphics2D gc, Point3d[] points) {
    	
    	// A grey 3-pixel pass first, then a white 2-pixel pass on top of it, giving a white ruler
    	// with a grey edge; reversing the order would hide the white.
    	gc.setColor(new Color(100, 100, 100));
    	gc.setStroke(new BasicStroke(3f));
	    for (int i = 0; i < points.length - 1; i++)
	    	gc.draw(new Line2D.Double(points[i].x, points[i].y, points[i + 1].x, points[i + 1].y));       
	    
	    for (int i = 0; i < ticksFrom.length; i++)
	    	gc.draw(new Line2D.Double(ticksFrom[i].x, ticksFrom[i].y, ticksTo[i].x, ticksTo[i].y));     
	
    	gc.setColor(Color.white);
    	gc.setStroke(new BasicStroke(2f));
	    for (int i = 0; i < points.length - 1; i++)
	    	gc.draw(new Line2D.Double(points[i].x, points[i].y, points[i + 1].x, points[i + 1].y));       
	    
	    for (int i = 0; i < ticksFrom.length; i++)
	    	gc.draw(new Line2D.Double(ticksFrom[i].x, ticksFrom[i].y, ticksTo[i].x, ticksTo[i].y));
    }
    
	protected void drawText(JSONObject ovl, Point2d posS, String sS, Point2d posM, String sM, Point2d posE, String sE) {
		
		// The JSON annotation sits 16 above the anchor, while burnInText draws at the anchor
		// itself.
		if (posS != null)
			MarkupUtils.drawAnnotation(ovl, sS, posS.x, posS.y - 16, Color.white);
		if (posM != null)
			MarkupUtils.drawAnnotation(ovl, sM, posM.x, posM.y - 16, Color.white);
		if (posE != null)
			MarkupUtils.drawAnnotation(ovl, sE, posE.x, posE.y - 16, Color.white);
	}
    
	protected void burnInText(Graphics2D gc, Font f, Point2d posS, String sS, Point2d posM, String sM, Point2d posE, String sE) {

    	gc.setColor(Color.white);
		gc.setFont(f);
				
		if (posS != null)
			gc.drawString(sS, (float)posS.x, (float)posS.y);
		if (posM != null)
			gc.drawString(sM, (float)posM.x, (float)posM.y);
		if (posE != null)
			gc.drawString(sE, (float)posE.x, (float)posE.y);
		
		// outline on top
		if (posS != null)
			drawOutline(gc, sS, f, posS);
		if (posM != null)
			drawOutline(gc, sM, f, posM);
		if (posE != null)
			drawOutline(gc, sE, f, posE);
    }
    
    private void drawOutline(Graphics2D gc, String s, Font f, Point2d pos) {
        
        // The outline shape is relative to the text origin, so the context is translated to the
        // anchor and translated back afterwards to leave later drawing unshifted.
        TextLayout tl = new TextLayout(s, f, gc.getFontRenderContext());
        Shape shape = tl.getOutline(null);
        
        gc.setStroke(new BasicStroke(0.8f));
        gc.setColor(new Color(100, 100, 100));
        
        gc.translate(pos.x, pos.y);        
        gc.draw(shape);
        gc.translate(-pos.x, -pos.y);
    }
	
    @Override
	public void paint3d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {

		// 3D views get the same flat overlay as 2D views.
		paint2d(gc, content, trafoMap, params, xDisplace, yDisplace);
	}
	
	@Override
	public void secondaryCapture(DicomObject sc) {

		// Appends this ruler as a DICOM graphic annotation through storeMarkup.
		CalibrationMarkupDcmConstr.storeMarkup(sc, this);
	}
}
