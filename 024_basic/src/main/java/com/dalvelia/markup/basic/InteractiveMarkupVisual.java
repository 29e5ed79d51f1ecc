package com.dalvelia.markup.basic;

import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.markup.markups.MarkupVisual;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.TextLayout;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

public abstract class InteractiveMarkupVisual<M extends IMarkup> extends MarkupVisual<M> {

	public InteractiveMarkupVisual(M markup) {
		super(markup);
	}

	/**
	 * Burn in the annotation at the position derived from the points.
	 */
	protected void burnInAnnotation(Graphics2D gc, String s, Point3d[] points, Color col, Font f) {
		Point2d pos=MarkupUtils.getPos(points);
		burnInAnnotation(gc, s, pos, col, f);
	}
	
	/**
	 * Burn in the annotation lines, one line per string, starting at the position derived from the points.
	 */
	protected void burnInAnnotation(Graphics2D gc, String[] s, Point3d[] points, Color col, Font f) {
		Point2d pos=MarkupUtils.getPos(points);
		int fontSize=f.getSize();
		for (int i=0; i<s.length; i++) {
			burnInAnnotation(gc, s[i], pos, col, f);
			// Each further line moves down by the font size in points, not by the font's line
			// height.
			pos.y+=fontSize;
		}
	}

	/**
	 * Burn in the annotation with left top point of origin.
	 */
	protected void burnInAnnotation(Graphics2D gc, String s, Point2d pos, Color col, Font f) {
		double x=pos.x;
		double y=pos.y;
		// drawString places the baseline, so adding the size makes pos the top left corner.
		y+=f.getSize();
		 
		gc.setColor(col);
		gc.setFont(f);
		gc.drawString(s, (float)x, (float)y);
		
		//Draw the text outline
		TextLayout tl=new TextLayout(s, f, gc.getFontRenderContext());
		Shape shape=tl.getOutline(null);
		gc.setStroke(new BasicStroke(.8f)); //thin outline
		gc.setColor(new Color(100, 100, 100)); //dark grey outline
		// The outline shape is relative to the origin; translate to the text position and back so
		// later drawing is unaffected.
		gc.translate(x, y);
		gc.draw(shape);
		gc.translate(-x, -y);
	}

	
	protected final static void clampAndConvertTextPos(FontMetrics fm, String s, Font f, double minX, double minY, double maxX, double maxY, Point2d inTextCenterPos, Point2d outTextLeftTopPos) {
    	int sw=fm.stringWidth(s);
    	// Ascent minus descent is used as the visible text height.
    	int sh=fm.getAscent()-fm.getDescent();
    	
    	//Center the text on the given position
    	double in=0; //inner padding for the tool text
    	double x1=inTextCenterPos.x - sw/2d - in; //left
    	double y1=inTextCenterPos.y - sh/2d - in; //top
    	if (x1<minX) x1=minX; //left
    	if (y1<minY) y1=minY; //top
    	double x2=x1+sw+in*2; //right
    	double y2=y1+sh+in*2; //bottom
    	// When the text is wider than the box, the right edge is kept and the left may end up
    	// below minX.
    	if (x2>maxX) { double dx=x2-maxX; x2=maxX; x1-=dx; } //right wins left
    	if (y2>=maxY) { double dy=y2-maxY; y2=maxY; y1-=dy; } //bottom wins top
    	
    	outTextLeftTopPos.x=x1;
    	// Converts the clamped top into the y that burnInAnnotation expects, which adds the font
    	// size back.
    	outTextLeftTopPos.y=y1+sh/2d-f.getSize()/2d-(f.getSize()-sh)/2d; //top+H/2 = center of rendered text, corrected with respect to the font size
	}

}
