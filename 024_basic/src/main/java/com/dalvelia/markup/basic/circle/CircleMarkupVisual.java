/*
 * Turns a circle markup, given as a center point and a rim point, into a JSON overlay entry and,
 * when a Graphics2D is passed, also paints it with Java2D. meta2d and paint2d both lead into
 * draw2d. draw2d checks the frame of reference, maps the transform stack and projects the points
 * to display space. It then emits handles and drawing commands through draw and an optional
 * measurement annotation, and burnIn repeats the same geometry on the graphics context.
 * Measurement values are cached in props and recomputed only when the markup's state ticket
 * changes. The shutter image is shared by burnIn and shrink under the instance lock.
 */
package com.dalvelia.markup.basic.circle;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.markup.basic.InteractiveMarkupVisual;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.markup.sc.StateMapper;
import com.dalvelia.markup.style.MarkupStyle;
import com.dalvelia.markup.style.MarkupStyle.FillStyle;
import com.dalvelia.markup.style.MarkupStyle.ShadowStyle;
import com.dalvelia.markup.util.ShutterPainter;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.utils.math.QRndDouble;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Visual of a circle markup.
 */
public class CircleMarkupVisual extends InteractiveMarkupVisual<CircleMarkup> 
{
	/**
	 * Cached measurements (radius, circumference, area, value statistics, err) that are reused
	 * across draws and refreshed in draw2d only when the markup ticket differs from propsTicket.
	 */
	protected CircleMarkupProperties props = new CircleMarkupProperties();
	/**
	 * Starts at -1, so the first annotated draw recomputes props unless the markup's ticket is
	 * also -1.
	 */
	protected int propsTicket = -1;
	protected TrafoStack tStackRen;
	protected String foRRen;
	protected String foROvl;
	protected IInstance refInst;
	/**
	 * Shutter image that ShutterPainter.prepare builds or reuses and shrink releases; it is only
	 * touched inside synchronized(this).
	 */
	protected BufferedImage shutter;


	/**
	 * Creates a circle markup visual.
	 * @param markup The circle markup.
	 * @param tStackRenderer Transformation stack of the responsible renderer.
	 * @param refInst Referenced instance used for the value statistics.
	 */
	public CircleMarkupVisual(CircleMarkup markup, TrafoStack tStackRenderer, IInstance refInst) 
	{
		super(markup); 
		
		this.tStackRen = tStackRenderer;
		this.refInst = refInst;
		// Both frame of reference UIDs are captured once here; draw2d draws nothing while they
		// differ.
		this.foROvl = markup.getFrameOfReference();
		this.foRRen = tStackRenderer.getPatientSpaceTrafo().getFoRUid();
	}


	 
	public CircleMarkup getMarkup() 
	{
		return markup;
	}
	
	
	@Override
	public void meta2d(JSONObject content) 
	{
		MarkupStyle style = markup.getStyle();
		
		// Shutter-filled circles add no metadata overlay, so the appender is not updated for them
		// either.
		if (style.getFillStyle() == FillStyle.Shutter)
			return;		
		
		draw2d(null, content, null, null, 0, 0);
		// Runs after draw2d, which may just have refreshed props when the annotation is shown.
		markup.updateAppender(refInst, props);
	}	
	
	
	@Override
	public void paint2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) 
	{
		MarkupStyle style = markup.getStyle();
		
		// With no trafo map only shutter circles are painted; every other fill style returns here.
		if (trafoMap == null && style.getFillStyle() != FillStyle.Shutter)
			return;
		
		draw2d(gc, content, trafoMap, params, xDisplace, yDisplace);
	}	
	
	
	/**
	 * Draws to 2d overlays or paints to a graphics context.
	 * @param gc The graphics context in case of a burn-in. Can be null.
	 * @param content Json object or array to add the content.
	 * @param trafoMap Transformation map of the overlay state.
	 * @param params Parameter of the overlay state.
	 * @param xDisplace Additional displacement in x.
	 * @param yDisplace Additional displacement in y.
	 */
	public void draw2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) 
	{
		if (!foROvl.equals(foRRen))
			return;

		TrafoStack tStackRenderer = StateMapper.mapTrafoStack(trafoMap, tStackRen);
		Matrix4d pa2di = tStackRenderer.getPatientToDisplay();
	
		JSONArray overlays = assureContainer(content);
	
		// A null result means the points cannot be mapped into this stack, which the else branch
		// below handles.
		Point3d[] patientPoints = markup.getPoints(tStackRenderer);
		
		if (patientPoints != null)
		{
			// Works on copies so that the display transform and displacement below do not change
			// the markup's own points.
			Point3d[] points = new Point3d[patientPoints.length];
			
			// Create copy of points
			for(int i=0; i<patientPoints.length; i++)
				points[i] = new Point3d(patientPoints[i]);
			
			for(int i = 0; i<points.length; i++)
			{
				pa2di.transform(points[i]);
				points[i].x -= xDisplace;
				points[i].y -= yDisplace;
	
				// If any point lies more than 0.5 off the display plane, nothing is drawn; no
				// overlay entry has been added yet at this point.
				if (Math.abs(points[i].z) > 0.5)
					return;
			}
			
			// Index 0 is the center and index 1 the rim, so r is their display-space distance; for
			// example, center (10,10) and rim (13,14) give r = 5.
			double x = points[1].x-points[0].x;
			double y = points[1].y-points[0].y;
			double r = Math.sqrt(x*x+y*y);
			
			JSONObject lineOvl = new JSONObject();
	        overlays.put(lineOvl);
	        lineOvl.put("type", "markup.circle");	//TODO: should be generic
	        lineOvl.put("id", "" + markup.getUid());

	        // Handles
	        for(int i=0; i<points.length; i++)
	        	lineOvl.put("p" + i, MarkupUtils.createPoint(points[i].x, points[i].y));         
			
	        MarkupStyle style = markup.getStyle();
	        ShadowStyle shadow = style.getShadowStyle();
	        FillStyle fill = style.getFillStyle();
	        
	        draw(lineOvl, points, r, shadow, fill, style);

			// Burn-in runs only when a graphics context is given, as in paint2d, while the JSON
			// commands are built in both cases.
			if (gc != null)
				burnIn(gc, points, r, shadow, fill, style, tStackRenderer);
			
	        // Metadata based on properties
			if (style.isShowAnnotation())
			{
	        	int ticket = markup.getStateMetaTicket();
	        	
	        	// Update properties
	        	if (ticket != propsTicket) 
	        	{
	        		propsTicket = ticket;
	        		// Recomputed from the untransformed patient points, not the display points.
	        		props.updateValues(patientPoints, tStackRenderer, refInst);
		        }
	        	
	        	Point3d[] position = new Point3d[1];
	        	// The annotation is anchored r below the center in display y, at the circle's
	        	// lower edge.
	        	position[0] = new Point3d(points[0].x, points[0].y + r, 0);
	        	
	        	String u = refInst.getValueTrafo().getUnit();
				String[] s = null;
	        	
	        	// Below 25 percent err the value statistics (min < avg < max, sigma) are shown;
	        	// otherwise only the geometry and err appear.
	        	if (props.err < 25)
	        	{
					s = new String[5];
					s[0] = "r= " + QRndDouble.rnd1(props.radius) + tStackRenderer.getUnit();
					s[1] = "U= " + QRndDouble.rnd1(props.circ) + tStackRenderer.getUnit();
					s[2] = "A= " + QRndDouble.rnd1(props.area) + tStackRenderer.getUnit() + "\u00B2";
					s[3] = QRndDouble.rnd1(props.min) + " < " + QRndDouble.rnd1(props.avg) + " < " + QRndDouble.rnd1(props.max) + " " + u;
					s[4] = "\u03C3=" + QRndDouble.rnd1(props.std) + " err=" + QRndDouble.rnd1(props.err) + "%";
	        	}
	        	else
	        	{
					s = new String[4];
					s[0] = "r= " + QRndDouble.rnd1(props.radius) + tStackRenderer.getUnit();
					s[1] = "U= " + QRndDouble.rnd1(props.circ) + tStackRenderer.getUnit();
					s[2] = "A= " + QRndDouble.rnd1(props.area) + tStackRenderer.getUnit() + "\u00B2";
					s[3] = "err=" + QRndDouble.rnd1(props.err) + "%";
	        	}
						        	
		        // Draw the text
			    MarkupUtils.drawAnnotation(lineOvl, s, position, style.getColor(markup.getLayer()));
				
			    // Burn-in
			    if (gc != null)
			    	burnInAnnotation(gc, s, position, style.getColor(markup.getLayer()), style.getFont());
			}
		}
		else
		{
			// Only patient space transformation fits. Create an entry of the markup
			// into the overlay.
			
			// A markup can be visible, although the metadata cannot be determined.
			if (tStackRen.getPatientSpaceTrafo() == markup.getPatientSpaceTrafo())
			{
		        // Adds a bare entry (type and id, with no handles or commands) only when the
		        // renderer and the markup share the identical patient space trafo object.
		        JSONObject lineOvl = new JSONObject();
		        overlays.put(lineOvl);
		        lineOvl.put("type", "markup.circle");	//TODO: should be generic
		        lineOvl.put("id", "" + markup.getUid());
			}
		}
	}	
	

	/**
	 * Emits a circle command at the center with the given radius, plus a horizontal and a vertical
	 * line that together form a 10-pixel cross through the center.
	 */
	private void draw(JSONObject ovl, Point3d[] pts, double radius, ShadowStyle shadow, FillStyle fill, MarkupStyle style)
	{
		// Do not change Shutter images
		if (fill == FillStyle.Shutter)
			return;
		
		JSONArray cmds = new JSONArray();
		ovl.put("gcs", cmds);
		
		MarkupUtils.drawStyle(cmds, shadow, fill, style.getColor(markup.getLayer()));
		
		// Half-length of each cross arm, in display pixels.
		int dim = 5;
		
		Point3d[] hori = new Point3d[2];
		hori[0] = new Point3d(pts[0].x - dim, pts[0].y, 0);
		hori[1] = new Point3d(pts[0].x + dim, pts[0].y, 0);

		Point3d[] vert = new Point3d[2];
		vert[0] = new Point3d(pts[0].x, pts[0].y - dim, 0);
		vert[1] = new Point3d(pts[0].x, pts[0].y + dim, 0);

		cmds.put(new JSONObject().put("c","p").put("p","c").put("d", MarkupUtils.createPoint(pts[0].x, pts[0].y, radius)));
		cmds.put(new JSONObject().put("c","p").put("p","l").put("d", MarkupUtils.createPoints(hori)));
		cmds.put(new JSONObject().put("c","p").put("p","l").put("d", MarkupUtils.createPoints(vert)));	
	}
	

	private void burnIn(Graphics2D gc, Point3d[] points, double radius, ShadowStyle shadow, FillStyle fill, MarkupStyle style, TrafoStack tStack)
	{
		gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		gc.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

		// Shadow
		if (shadow == ShadowStyle.Outline)
		{
			gc.setColor(new Color(100,100,100));
			gc.setStroke(new BasicStroke(style.getLineWidth() + 1.0f));
			// The bounding box is inset by 0.5 on each side, so the center is kept and the radius
			// becomes r - 0.5, while the wider stroke forms the outline.
			gc.draw(new Ellipse2D.Double(points[0].x - radius + 0.5, points[0].y - radius + 0.5, 2*radius - 1, 2*radius - 1));
		}
		else if (shadow == ShadowStyle.Normal)
		{
			gc.setColor(new Color(100,100,100));
			gc.setStroke(new BasicStroke(style.getLineWidth()));
			// The normal shadow keeps the full radius r and is shifted by 2 pixels in x and y.
			gc.draw(new Ellipse2D.Double(points[0].x - radius + 2, points[0].y - radius + 2, 2*radius - 0, 2*radius - 0));
		}
		
		Color col = style.getColor(markup.getLayer());

		gc.setColor(col);
		gc.setStroke(new BasicStroke(style.getLineWidth()));
		Shape shape = new Ellipse2D.Double(points[0].x - radius + 0.5, points[0].y - radius + 0.5, 2*radius - 1, 2*radius - 1);
		
		if (fill == FillStyle.Filled)
		{
			gc.fill(shape);
		}
		else if (fill == FillStyle.Shutter)
		{
			// Shares the lock with shrink, so the image cannot be cleared while it is prepared or
			// drawn.
			synchronized(this) {
				// The shutter covers the full display width and height and is drawn from the
				// origin, not relative to the circle.
				shutter = ShutterPainter.prepare(shutter, tStack.getDispWidth(), tStack.getDispHeight(), col, shape);
				gc.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
				gc.drawImage(shutter, 0, 0, null);
			}
		}
		else
			gc.draw(shape);	
	}
	
	
	/**
	 * Circles produce no 3D output.
	 */
	@Override
	public void paint3d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) 
	{

	}	

	
	@Override
	public void shrink() 
	{
		synchronized(this) {
			// Frees the cached image; the next shutter burn-in rebuilds it through
			// ShutterPainter.prepare.
			shutter = null;
		}
	}
	

	@Override
	public void secondaryCapture(DicomObject sc) 
	{
		// Put the params into the DICOM object
		CircleMarkupDcmConstr.storeMarkup(sc, this);
	}

}
