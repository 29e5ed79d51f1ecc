/*
 * Draws a text markup (an optional text box, an optional anchor line with an arrowhead, and
 * multi-line rotated text) into a Graphics2D, and adds a matching "markup.line" entry to a JSON
 * overlay container. paint2d first maps the renderer's transform stack and converts the markup's
 * patient-space points to display coordinates, shifted by the given displacement. It stops when
 * the frames of reference differ or when a point lies off the display plane. Grey shadows are
 * drawn first, then the layer-coloured shapes, then the text, which is rotated using
 * resolveDirection and computeAngle. secondaryCapture hands storage into a DICOM object to
 * TextMarkupDcmConstr.
 */
package com.dalvelia.markup.basic.text;

import com.dalvelia.markup.basic.InteractiveMarkupVisual;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.markup.sc.StateMapper;
import com.dalvelia.markup.style.MarkupStyle;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.util.Map;
import java.util.StringTokenizer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import org.dcm4che2.data.DicomObject;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Visual for the text markup.
 */
public class TextMarkupVisual extends  InteractiveMarkupVisual<TextMarkup>  
{
	/**
	 * Renderer transform stack captured at construction; paint2d maps it through trafoMap before
	 * each use.
	 */
	protected TrafoStack tStackRen;
	protected String foRRen;
	protected String foROvl;
	
	/**
	 * Both frame-of-reference UIDs are read once here and compared on every paint2d call.
	 */
	public TextMarkupVisual(TextMarkup markup, TrafoStack tStackRenderer)
	{
		super(markup);
		this.tStackRen = tStackRenderer;
		this.foROvl = this.markup.getFrameOfReference();
		this.foRRen = tStackRenderer.getPatientSpaceTrafo().getFoRUid();
	}
	
	
	public void paint2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map <String, Object> params, int xDisplace, int yDisplace)
	{

		// When the frames differ, nothing is drawn and no overlay entry is added.
		if(this.foROvl.equals(this.foRRen)==false) return;
		
		TrafoStack tStackRenderer = StateMapper.mapTrafoStack(trafoMap, tStackRen);
		Matrix4d pa2di = tStackRenderer.getPatientToDisplay();

		JSONArray overlays=assureContainer(content);

		Point3d bb[] = null;
		// Copies are transformed below, so the points returned here are not modified in place.
		Point3d patientPoints[] = this.markup.getPoints(tStackRenderer);
		
		Vector2d textDirection = new Vector2d(1,0);
		
		if(patientPoints!=null)
		{
			bb = new Point3d[patientPoints.length];
			for(int i=0;i<bb.length;i++)
				bb[i] = new Point3d(patientPoints[i]);
			
			for(int i=0;i<bb.length;i++)
			{	
				pa2di.transform(bb[i]);
				bb[i].x-=xDisplace;
				bb[i].y-=yDisplace;
				
				// A converted point more than half a unit from the display plane z=0 ends painting
				// with no overlay entry.
				if(Math.abs(bb[i].z)>0.5) return;
			}
			// Check the text direction, e.g. written left-right or something else
			{
				// resolveDirection reads only bb[0] and bb[1], so a non-null point array needs at
				// least two entries.
				resolveDirection(bb,	textDirection);
			}
		}
		
		// If this mark-up is anchored...
		Point3d aPoint = null;
		Point3d anchorPoint = this.markup.getAnchorPoint(tStackRenderer);
		if(anchorPoint!=null)
		{
			aPoint = new Point3d(anchorPoint);
			pa2di.transform(aPoint);
			aPoint.x -= xDisplace;
			aPoint.y -= yDisplace;
			
			if(Math.abs(aPoint.z)>0.5) return;
			
			// If no valid text box position exists generate dummy position
			if(bb==null)
			{
				bb = new Point3d[2];
				
				// With no box points, a zero-size box is placed at the anchor plus (10,10), e.g.
				// anchor (50,80) gives both corners at (60,90).
				bb[0] = new Point3d(aPoint.x+10,aPoint.y+10,0);
				bb[1] = new Point3d(aPoint.x+10,aPoint.y+10,0);				
			}
		}
		

		if(bb==null)
		{
			// With neither points nor anchor, an entry without points is added only when both
			// objects hold the same patient-space trafo instance.
			if(this.tStackRen.getPatientSpaceTrafo()==this.markup.getPatientSpaceTrafo())
			{
				JSONObject lineOvl = new JSONObject();
				overlays.put(lineOvl);
				
				lineOvl.put("type", "markup.line");
				lineOvl.put("id", ""+this.markup.getUid());
			}
			return;
		}
		
		// The 0.5 offsets snap to pixel centres and the right edge gets one extra pixel, e.g.
		// bb[0]=(10,20), bb[1]=(110,60) gives top-left (10.5,20.5) and bottom-right (111.5,60.5).
		double bbTlx = bb[0].x+0.5;
		double bbTly = bb[0].y+0.5;
				
		double bbBrx = bb[1].x+0.5+1;
		double bbBry = bb[1].y+0.5;
				
		// Draw a rotated text...
		
		MarkupStyle style = this.markup.getStyle();
	
		// These hints stay set on gc after this method returns.
		gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		gc.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

		// Prepare something for the hot spot
		int arrX [] = null;
		int arrY [] = null;
		
		// Anchor point Shadow 
		if(anchorPoint!=null && this.markup.isAnchorPointVisible())
		{
			MarkupStyle.ShadowStyle shadowA = style.getAnchorStyle();
			
			// Draw a line..
			Vector2d vec =  new Vector2d((bbTlx+bbBrx)*0.5,bbBry);
			// vec becomes the unit vector from the anchor toward the midpoint of the box's bottom
			// edge.
			vec.x-=aPoint.x;
			vec.y-=aPoint.y;
			vec.normalize();
			
			arrX = new int[3];
			arrY = new int[3];
			
			// Arrowhead tip lies one unit behind the anchor, with its base 4 units toward the box
			// and 3 to each side; anchor (0,0) and midpoint (0,10) give points (0,-1), (-3,4),
			// (3,4).
			arrX[0] = (int)((aPoint.x-vec.x)+0.5);
			arrX[1] = (int)((aPoint.x+vec.x*4-vec.y*3)+0.5);
			arrX[2] = (int)((aPoint.x+vec.x*4+vec.y*3)+0.5);
			
			arrY[0] = (int)((aPoint.y-vec.y)+0.5);
			arrY[1] = (int)((aPoint.y+vec.y*4+vec.x*3)+0.5);
			arrY[2] = (int)((aPoint.y+vec.y*4-vec.x*3)+0.5);
			
			
			// Outline draws a wider grey line in place, Normal draws a grey copy shifted by (1,1),
			// and any other style draws no shadow.
			if(shadowA==MarkupStyle.ShadowStyle.Outline)
			{
				gc.setColor(new Color(100, 100, 100));
				gc.setStroke(new BasicStroke(style.getLineWidth()+1.0f));
				gc.draw(new Line2D.Double((bbTlx+bbBrx)*0.5,bbBry,aPoint.x,aPoint.y));
				
				gc.fillPolygon(arrX, arrY,3);
			}				
			else if(shadowA==MarkupStyle.ShadowStyle.Normal)
			{
				gc.setColor(new Color(100, 100, 100));
				gc.setStroke(new BasicStroke(style.getLineWidth()));
				gc.draw(new Line2D.Double((bbTlx+bbBrx)*0.5+1,bbBry+1,aPoint.x+1,aPoint.y+1));
				
				gc.fillPolygon(arrX, arrY,3);
			}
		}
		
		// Text box Shadow 
		if(patientPoints!=null&&style.isTextBoxVisible())
		{
			MarkupStyle.ShadowStyle shadowB = style.getTextBoxStyle();
			
			if(shadowB==MarkupStyle.ShadowStyle.Outline)
			{
				gc.setColor(new Color(100, 100, 100));
				gc.setStroke(new BasicStroke(style.getLineWidth()+1.0f));
				gc.draw(new Line2D.Double(bbTlx,bbTly,bbBrx,bbTly));
				gc.draw(new Line2D.Double(bbBrx,bbTly,bbBrx,bbBry));
				gc.draw(new Line2D.Double(bbBrx,bbBry,bbTlx,bbBry));
				gc.draw(new Line2D.Double(bbTlx,bbBry,bbTlx,bbTly));
			}				
			else if(shadowB==MarkupStyle.ShadowStyle.Normal)
			{
				gc.setColor(new Color(100, 100, 100));
				gc.setStroke(new BasicStroke(style.getLineWidth()));
				gc.draw(new Line2D.Double(bbTlx+1,bbTly+1,bbBrx+1,bbTly+1));
				gc.draw(new Line2D.Double(bbBrx+1,bbTly+1,bbBrx+1,bbBry+1));
				gc.draw(new Line2D.Double(bbBrx+1,bbBry+1,bbTlx+1,bbBry+1));
				gc.draw(new Line2D.Double(bbTlx+1,bbBry+1,bbTlx+1,bbTly+1));
			}
		}
		
		// the actual markup 
		gc.setColor(style.getColor(this.markup.getLayer()));
		// The coloured shapes are drawn after the shadows so that they cover them.
		gc.setStroke(new BasicStroke(style.getLineWidth()));

		// Anchor point
		if(anchorPoint!=null && this.markup.isAnchorPointVisible())
		{
			gc.draw(new Line2D.Double((bbTlx+bbBrx)*0.5,bbBry,aPoint.x,aPoint.y));
			
			// arrX and arrY are non-null here because this condition matches the one that filled
			// them.
			gc.fillPolygon(arrX, arrY,3);
		}
		
		// Text box
		if(patientPoints!=null&&style.isTextBoxVisible())
		{
			gc.draw(new Line2D.Double(bbTlx,bbTly,bbBrx,bbTly));
			gc.draw(new Line2D.Double(bbBrx,bbTly,bbBrx,bbBry));
			gc.draw(new Line2D.Double(bbBrx,bbBry,bbTlx,bbBry));
			gc.draw(new Line2D.Double(bbTlx,bbBry,bbTlx,bbTly));
		}
		
		AffineTransform save = gc.getTransform();
		
		// Draw the rotated font
		{
			// Rotation is about the box's top-left corner, so the text turns together with that
			// corner.
			gc.transform(AffineTransform.getRotateInstance(computeAngle(textDirection),bbTlx, bbTly));
			
			
			int fontSize = style.getFontSize();
			Font f = style.getFont();
			String s = this.markup.getText();
		
			Point2d pos = new Point2d(bbTlx, bbTly);
			// The first baseline sits one font size below the box top, inset by 2 pixels.
			pos.y+=fontSize;
			pos.x+=2;

			// Draw a bold font
			{
				// Draw the font outline
				gc.setStroke(new BasicStroke(2.0f));
				gc.setColor(new Color(100, 100, 100));
				// A grey glyph outline drawn with a 2-pixel stroke, then filled text on top, gives
				// the text a border; the box width is used for alignment.
				drawOutline(gc, (float)pos.x, (float)pos.y,bbBrx-bbTlx,style.getTextAlign(),fontSize,f,s);
			}
			// Reset the line width for the filling
			gc.setStroke(new BasicStroke(1.0f));

			
			// Draw the font with the layer color
			{
				gc.setColor(style.getColor(this.markup.getLayer()));
				gc.setFont(f);
				drawText(gc, (float)pos.x, (float)pos.y,bbBrx-bbTlx,style.getTextAlign(),fontSize,f,s);
			}	
		}
		
		// Restoring the saved transform keeps the rotation out of later drawing on gc.
		gc.setTransform(save);
		
		JSONObject lineOvl = new JSONObject();
		overlays.put(lineOvl);
		
		lineOvl.put("type", "markup.line");
		lineOvl.put("id", ""+this.markup.getUid());
		// Writes p0, p1, … from the displaced display points, without the pixel-centre offsets.
		for(int i=0;i<bb.length;i++)
			lineOvl.put("p"+i, MarkupUtils.createPoint(bb[i].x,bb[i].y));
	}
		
	protected void drawOutline(Graphics2D gc, float xPos, float yPos,double width, MarkupStyle.TextAlign align, int fontHeight, Font f, String content)
	{
		FontRenderContext frc = gc.getFontRenderContext();
		StringTokenizer tok = new StringTokenizer(content, "\n");
		while(tok.hasMoreTokens())
		{
			String line = tok.nextToken();
			
			TextLayout  tl = new TextLayout(line,f,frc);
			Shape shape= tl.getOutline(null);
						
			double offset = 0;
			
			if(align==MarkupStyle.TextAlign.Right) 			offset = width-f.getStringBounds(line, frc).getWidth();
			else if(align==MarkupStyle.TextAlign.Center) 	offset = (width-f.getStringBounds(line, frc).getWidth())*0.5;
				
			// The translation is undone after each line, so gc returns to its incoming transform.
			gc.translate(xPos+offset, yPos);
			gc.draw(shape);
			gc.translate(-xPos-offset,-yPos);
			
			yPos+=fontHeight;
		}
	}
	
	/**
	 * Uses the same line splitting and offsets as drawOutline, so the fill lines up with the
	 * outline.
	 */
	protected void drawText(Graphics2D gc, float xPos, float yPos,double width,MarkupStyle.TextAlign align, int fontHeight, Font f, String content)
	{		
		FontRenderContext frc = gc.getFontRenderContext();
		StringTokenizer tok = new StringTokenizer(content, "\n");
		while(tok.hasMoreTokens())
		{
			String line = tok.nextToken();
		
			double offset = 0;
			if(align==MarkupStyle.TextAlign.Right)			offset = width-f.getStringBounds(line, frc).getWidth();
			else if(align==MarkupStyle.TextAlign.Center)	offset = (width-f.getStringBounds(line, frc).getWidth())*0.5;
				
			gc.drawString(line, (float)(xPos+offset),yPos);
			yPos+=fontHeight;
		}
	}
	
	/**
	 * Picks an axis from the corner order: bb[1] right of and below bb[0] gives (1,0), left and
	 * below gives (0,1), right and above gives (0,-1), left and above gives (-1,0); equal
	 * coordinates count as not flipped.
	 */
	protected void resolveDirection(Point3d pts[],Vector2d vec)
	{
		boolean hFlip = (pts[1].x-pts[0].x)<0;
		boolean vFlip = (pts[1].y-pts[0].y)<0;

		if(hFlip==false&&vFlip==false)
		{
			vec.x=1;
			vec.y=0;
		}
		else if(hFlip&&vFlip==false)
		{
			vec.x=0;
			vec.y=1;
		}	
		else if(hFlip==false&&vFlip)
		{
			vec.x=0;
			vec.y=-1;
		}
		else
		{
			vec.x=-1;
			vec.y=0;
		}
	}
	
	protected double computeAngle(Vector2d vec)
	{
		Vector2d vec1 = new Vector2d(1,0);
		// angle() returns a value in 0..π, so a negative y adds π: (0,1) gives π/2, (-1,0) gives π
		// and (0,-1) gives 3π/2.
		double angle = vec1.angle(vec);
		
		if(vec.y<0) angle+=Math.PI;
		
		return angle;
	}

	/**
	 * Adds no drawing and no overlay entry.
	 */
	public void paint3d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params,int xDisplace, int yDisplace)
	{
		// 3d markup not supported
	}



	public void secondaryCapture(DicomObject sc) 
	{
		// Passes this visual, not only the markup, to the DICOM writer.
		TextMarkupDcmConstr.storeMarkup(sc, this);
	}
}
