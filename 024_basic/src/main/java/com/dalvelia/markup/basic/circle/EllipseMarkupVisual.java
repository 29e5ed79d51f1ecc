package com.dalvelia.markup.basic.circle;

import com.dalvelia.markup.basic.InteractiveMarkupVisual;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.markup.sc.StateMapper;
import com.dalvelia.markup.style.MarkupStyle;
import com.dalvelia.markup.style.MarkupStyle.FillStyle;
import com.dalvelia.markup.style.MarkupStyle.ShadowStyle;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.utils.math.QRndDouble;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Visual of an ellipse markup.
 */
public class EllipseMarkupVisual extends InteractiveMarkupVisual<EllipseMarkup> 
{
	protected TrafoStack tStackRen;
	protected String foRRen;
	protected String foROvl;
	
	/**
	 * Creates an ellipse markup visual.
	 * @param markup The ellipse markup.
	 * @param tStackRenderer Transformation stack of the responsible renderer.
	 */
	public EllipseMarkupVisual(EllipseMarkup markup, TrafoStack tStackRenderer) 
	{
		super(markup); 
		
		this.tStackRen = tStackRenderer;
		this.foROvl = markup.getFrameOfReference();
		this.foRRen = tStackRenderer.getPatientSpaceTrafo().getFoRUid();
	}
	
	
	@Override
	public void meta2d(JSONObject content) 
	{
		MarkupStyle style = markup.getStyle();
		
		if (style.getFillStyle() == FillStyle.Shutter)
			return;		
		
		draw2d(null, content, null, null, 0, 0);
	}	
	
	
	@Override
	public void paint2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) 
	{
		MarkupStyle style = markup.getStyle();
		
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
	
		Point3d[] patientPoints = markup.getPoints(tStackRenderer);
		
		if (patientPoints != null)
		{
			Point3d[] points = new Point3d[patientPoints.length];
			
			// Create copy of points
			for(int i=0; i<patientPoints.length; i++)
				points[i] = new Point3d(patientPoints[i]);
			
			// Axis lengths are taken in patient space before transforming, so the annotation shows
			// patient units.
			Vector2d major = new Vector2d(points[1].x-points[0].x, points[1].y-points[0].y);		
			Vector2d minor = new Vector2d(points[3].x-points[2].x, points[3].y-points[2].y);
			double maLen = major.length();
			double miLen = minor.length();
			
			for(int i = 0; i<points.length; i++)
			{
				pa2di.transform(points[i]);
				points[i].x -= xDisplace;
				points[i].y -= yDisplace;
	
				// Any point off the display plane by more than half a unit stops drawing; overlay
				// entries stop here.
				if (Math.abs(points[i].z) > 0.5)
					return;
			}
			
			// Initialize data required for drawing the ellipse
			Point2d ctr = new Point2d((points[0].x + points[1].x)*0.5, (points[0].y + points[1].y)*0.5);
			Vector2d maj = new Vector2d(points[1].x-points[0].x, points[1].y-points[0].y);
			// Minor axis from point 2 to 3; only its length is used, the rotation comes from the
			// major axis.
			Vector2d min = new Vector2d(points[3].x-points[2].x, points[3].y-points[2].y);
			
			JSONObject lineOvl = new JSONObject();
	        overlays.put(lineOvl);
	        lineOvl.put("type", "markup.line");		//TODO: should be generic
	        lineOvl.put("id", "" + markup.getUid());

	        // Handles
	        for(int i=0; i<points.length; i++)
	        	lineOvl.put("p" + i, MarkupUtils.createPoint(points[i].x, points[i].y));         
			
	        MarkupStyle style = markup.getStyle();
	        ShadowStyle shadow = style.getShadowStyle();
	        FillStyle fill = style.getFillStyle();
	        
	        draw(lineOvl, ctr, maj, min, shadow, fill, style);

			if (gc != null)
				burnIn(gc, ctr, maj, min, shadow, fill, style);
			
	        // Metadata based on properties
			if (style.isShowAnnotation())
			{					
				String s = "ma/mi=" + QRndDouble.rnd2(maLen) + tStackRenderer.getUnit() + "/" + QRndDouble.rnd2(miLen) + tStackRenderer.getUnit();
				
		        // Draw the text
				MarkupUtils.drawAnnotation(lineOvl, s, points, style.getColor(markup.getLayer()));
	
			    // Burn-in
			    if (gc != null)
			    	burnInAnnotation(gc, s, points, style.getColor(markup.getLayer()), style.getFont());
			}
		}
		else
		{
			// Only patient space transformation fits. Create an entry of the markup
			// into the overlay.
			
			// A markup can be visible, although the metadata cannot be determined.
			if (tStackRen.getPatientSpaceTrafo() == markup.getPatientSpaceTrafo())
			{
		        JSONObject lineOvl = new JSONObject();
		        overlays.put(lineOvl);
		        lineOvl.put("type", "markup.line");		//TODO: should be generic
		        lineOvl.put("id", "" + markup.getUid());
			}
		}
	}	
	

	private void draw(JSONObject ovl, Point2d ctr, Vector2d maj, Vector2d min, ShadowStyle shadow, FillStyle fill, MarkupStyle style)
	{
		// Do not change Shutter images
		if (fill == FillStyle.Shutter)
			return;
		
		JSONArray cmds = new JSONArray();
		ovl.put("gcs", cmds);
		
		MarkupUtils.drawStyle(cmds, shadow, fill, style.getColor(markup.getLayer()));
		
		JSONObject d = new JSONObject();
		d.put("c", MarkupUtils.createPoint(ctr.x, ctr.y));
		// Half axes are emitted, i.e. the semi-major and semi-minor vectors.
		d.put("p", MarkupUtils.createPoint(maj.x * 0.5, maj.y * 0.5));
		d.put("s", MarkupUtils.createPoint(min.x * 0.5, min.y * 0.5));
		cmds.put(new JSONObject().put("c", "p").put("p", "e").put("d", d));
	}
	

	private void burnIn(Graphics2D gc, Point2d ctr, Vector2d maj, Vector2d min, ShadowStyle shadow, FillStyle fill, MarkupStyle style)
	{
		gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		gc.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

		// Axis lengths and rotation of the major axis
		double maL = maj.length();
		double miL = min.length();
		Vector2d axis = new Vector2d(1,0);
		// Vector angle is unsigned in 0..pi, so the sign is taken from the y component.
		double angle = axis.angle(maj);
		// angle() is unsigned, the direction follows the y component
		if (maj.y < 0)
			angle = -angle;
		
		// The rotation must be undone at the end, otherwise later painting on gc is rotated too.
		AffineTransform save = gc.getTransform();
		// Rotating about the center lets the ellipse be drawn axis aligned, major axis along x.
		gc.transform(AffineTransform.getRotateInstance(angle, ctr.x, ctr.y));

		// Shadow
		if (shadow == ShadowStyle.Outline)
		{
			gc.setColor(new Color(100,100,100));
			gc.setStroke(new BasicStroke(style.getLineWidth() + 1.0f));
			gc.draw(new Ellipse2D.Double(ctr.x - maL*0.5  + 0.5, ctr.y - miL*0.5 + 0.5, maL - 1, miL - 1));
		}
		else if (shadow == ShadowStyle.Normal)
		{
			gc.setColor(new Color(100,100,100));
			gc.setStroke(new BasicStroke(style.getLineWidth()));
			// Normal shadow is offset 1.5 pixels in the rotated frame, so it follows the ellipse's
			// orientation.
			gc.draw(new Ellipse2D.Double(ctr.x - maL*0.5 + 1.5, ctr.y - miL*0.5 + 1.5, maL - 0, miL - 0));
		}

		gc.setColor(style.getColor(markup.getLayer()));
		gc.setStroke(new BasicStroke(style.getLineWidth()));
		// Bounds inset by half a pixel, e.g. axes 20 and 10 give a 19 by 9 box.
		Shape shape = new Ellipse2D.Double(ctr.x - maL*0.5 + 0.5, ctr.y - miL*0.5 + 0.5, maL - 1, miL - 1);
		
		if (fill == FillStyle.Filled)
		{
			gc.fill(shape);
		}
		else
			gc.draw(shape);	
		
		gc.setTransform(save);
	}

	
	@Override
	public void paint3d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) 
	{

	}


	@Override
	public void secondaryCapture(DicomObject sc) 
	{
		// Put the params into the DICOM object
		EllipseMarkupDcmConstr.storeMarkup(sc, this);
	}

}
