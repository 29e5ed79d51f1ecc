/*
 * Maps drawing in a data coordinate range onto a GWT canvas and draws through its 2D context.
 * Callers set limits, call updateCoordinateSpace to read the canvas size, then draw; each drawing
 * method passes its points through convert, which leaves pixel values in xConv and yConv.
 * Polylines are built point by point with lineCoord and stroked by endLine, and sizes can be
 * scaled to a reference canvas size.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.dom.client.ImageElement;

public class CanvasHelper {
	public final Canvas canvas;
	public final Context2d gc;

	public boolean switchXY = false;
	public boolean mathCoordSystem = false; // use math coordinates (bottom up)
	public boolean keepAspectRatio = false;

	/**
	 * Read from the canvas only in updateCoordinateSpace; until then both are zero and every
	 * converted point lands at 0.
	 */
	private int spaceWidth, spaceHeight;
	private boolean newLine = true;
	private boolean limitsAvailable = false;

	// data and view orientation (left to right, right to left)
	private double xFrom= 0, xTo= 0;
	private double yFrom = 0, yTo = 0;
	private double xLast = Double.NaN, yLast = Double.NaN;
	private double xConv = 0, yConv = 0;

	// reference size: scale line width to canvas space size
	private double refFactor = 1;
	private boolean convertToReference = false;

	public CanvasHelper(Canvas cv) {
		this.canvas = cv;
		this.gc = canvas.getContext2d();
	}

	/**
	 * Makes scaleUnit multiply sizes by the smaller canvas side divided by this size; nothing in
	 * this class turns it off again.
	 */
	public void setReferenceSize(int size) {
		refFactor = size;
		convertToReference = true;
	}

	/**
	 * Forgets the last point and makes the next lineCoord start a new path; a path still open is
	 * not stroked.
	 */
	public void reset() {
		xLast = yLast = Double.NaN;
		newLine = true;
	}

	/**
	 * After this, updateCoordinateSpace keeps these limits. Each range must be non-empty, or
	 * convert divides by zero.
	 */
	public void setLimits(double xFrom, double xTo, double yFrom, double yTo) {
		this.xFrom = xFrom;
		this.xTo = xTo;
		this.yFrom = yFrom;
		this.yTo = yTo;
		limitsAvailable = true;
	}

	public double getXFrom() {
		return xFrom;
	}
	public double getXTo() {
		return xTo;
	}
	public double getYFrom() {
		return yFrom;
	}
	public double getYTo() {
		return yTo;
	}

	/**
	 * Call before drawing and whenever the canvas size changes; without limits, data units equal
	 * pixels.
	 */
	public void updateCoordinateSpace() {
		spaceWidth = canvas.getCoordinateSpaceWidth();
		spaceHeight = canvas.getCoordinateSpaceHeight();
		if( !limitsAvailable ) {
			xFrom = 0; xTo = spaceWidth;
			yFrom = 0; yTo = spaceHeight;
		}
	}


	/**
	 * Does nothing when no point was added since the last reset or endLine.
	 */
	public void endLine(boolean close) {
		if( newLine )
			return;

		if( close )
			gc.closePath();
		gc.stroke();
		newLine = true;
	}

	public void endLine() {
		endLine(false);
	}

	public void repeatLast() {
		if( Double.isNaN(xLast) || Double.isNaN(yLast) )
			return;
		addCoord(xLast, yLast);
	}

	/**
	 * Normalizes each value to 0..1 across its limits, then scales to pixels. With x limits 0 to
	 * 10 on a 200 by 100 space, x 5 gives 0.5 and 100 px; with keepAspectRatio it is scaled by 100
	 * and shifted by 50 to centre the square, again 100 px. With mathCoordSystem, a y of 25 px
	 * becomes 75.
	 */
	private void convert(double x, double y) {
		x = (x-xFrom)/(xTo-xFrom);
		y = (y-yFrom)/(yTo-yFrom);
		if( switchXY ) {
			double tmp = x;
			x = y;
			y = tmp;
		}
		if( keepAspectRatio ) {
			x *= Math.min(spaceWidth, spaceHeight);
			y *= Math.min(spaceWidth, spaceHeight);
			if( spaceHeight > spaceWidth ) {
				y += (spaceHeight-spaceWidth)/2;
			}
			else
				x += (spaceWidth-spaceHeight)/2;
		}
		else {
			x *= spaceWidth;
			y *= spaceHeight;
		}
		if( switchXY )
			x = spaceWidth-x;
		if( mathCoordSystem )
			y = spaceHeight-y;
		xConv = x;
		yConv = y;
	}

	public void clip(double x, double y, double w, double h) {
		gc.beginPath();
		rect(x, y, w, h);
		gc.clip();
	}

	public void rect(double x, double y, double w, double h) {
		rect(x, y, w, h, false);
	}

	public void fillRect(double x, double y, double w, double h) {
		rect(x, y, w, h, true);
	}

	public void fillText(String text, double x, double y) {
		String[] lines = text.split("\n");
		if( lines.length > 1 ) {
			double height = convertHeight(gc.measureText("M").getWidth()*1.2);
			for(String line : lines) {
				convert(x, y);
				gc.fillText(line, xConv, yConv);
				y += height;
			}
		}
		else {
			convert(x, y);
			gc.fillText(text, xConv, yConv);
		}
	}

	/**
	 * Both corners are converted and then ordered, because mirrored axes can put the second corner
	 * left of or above the first. The outline variant only builds a path, which clip relies on.
	 */
	private void rect(double x, double y, double w, double h, boolean fill) {
		convert(x, y);
		double x1 = xConv, y1 = yConv;
		convert(x+w, y+h);
		double x2 = xConv, y2 = yConv;
		double xf = x1, yf = y1, wf = x2-x1, hf = y2-y1;
		if( x1 > x2 ) {
			xf = x2;
			wf = x1-x2;
		}
		if( y1 > y2 ) {
			yf = y2;
			hf = y1-y2;
		}
		if( fill ) {
			gc.fillRect(xf, yf, wf, hf);
		}
		else {
			gc.beginPath();
			gc.rect(xf, yf, wf, hf);
			gc.closePath();
		}
	}

	/**
	 * The path runs along the top edge and around each corner in turn, with each corner drawn as a
	 * quadratic curve that uses the corner itself as control point. The radius is first passed
	 * through scaleUnit.
	 */
	public void roundRectangle(double x, double y, double width, double height, double radius,
					boolean fill, boolean stroke) {
		gc.beginPath();
		radius = scaleUnit(radius);
		double cpx, cpy, x1, y1;
		convert(x+radius, y); gc.moveTo(xConv, yConv);
		convert(x+width-radius, y); gc.lineTo(xConv, yConv);
		convert(x+width, y); cpx = xConv; cpy = yConv;
		convert(x+width, y+radius); x1 = xConv; y1 = yConv;
		gc.quadraticCurveTo(cpx, cpy, x1, y1);
		convert(x+width, y+height-radius); gc.lineTo(xConv, yConv);
		convert(x+width, y+height); cpx = xConv; cpy = yConv;
		convert(x+width-radius, y+height); x1 = xConv; y1 = yConv;
		gc.quadraticCurveTo(cpx, cpy, x1, y1);
		convert(x+radius, y+height); gc.lineTo(xConv, yConv);
		convert(x, y+height); cpx = xConv; cpy = yConv;
		convert(x, y+height-radius); x1 = xConv; y1 = yConv;
		gc.quadraticCurveTo(cpx, cpy, x1, y1);
		convert(x, y+radius); gc.lineTo(xConv, yConv);
		convert(x, y); cpx = xConv; cpy = yConv;
		convert(x+radius, y); x1 = xConv; y1 = yConv;
		gc.quadraticCurveTo(cpx, cpy, x1, y1);
		gc.closePath();
		if( fill )
			gc.fill();
		if( stroke )
			gc.stroke();
	}

	public void circle(double cx, double cy, double rad, boolean stroke, boolean fill) {
		convert(cx, cy);
		cx = xConv; cy = yConv;
		gc.beginPath();
		gc.arc(cx, cy, rad, 0, 2*Math.PI, false);
		if( fill )
			gc.fill();
		if( stroke )
			gc.stroke();
	}

	/**
	 * The translation puts the image centre half a scaled image away from the converted point, so
	 * that point is the top-left corner and rotation turns about the centre. The transform is
	 * reset to identity afterwards.
	 */
	public void drawImageTransformed(ImageElement image, double dx, double dy, double scale, double rotation) {
		convert(dx, dy);
		double x = xConv, y = yConv;
		gc.setTransform(scale, 0, 0, scale,
						x+scale*image.getWidth()/2,
						y+scale*image.getHeight()/2);
		gc.rotate(rotation);
		gc.drawImage(image, -image.getWidth()/2, -image.getHeight()/2);
		gc.setTransform(1, 0, 0, 1, 0, 0);
	}

	public void drawImage(ImageElement image, double dx, double dy, double dw, double dh) {
		convert(dx, dy);
		double x = xConv, y = yConv;
		convert(dx+dw, dy+dh);
		double w = xConv-x, h = yConv-y;
		gc.drawImage(image, x, y, w, h);
	}

	public void lineCoord(double x, double y) {
		convert(x, y);
		xLast = xConv;
		yLast = yConv;
		addCoord(xConv, yConv);
	}

	private void addCoord(double x, double y) {
		if( newLine ) {
			newLine = false;
			gc.beginPath();
			gc.moveTo(x, y);
		}
		else {
			gc.lineTo(x, y);
		}
	}

	public void setLineWidth(double width) {
		gc.setLineWidth(scaleUnit(width));
	}

	/**
	 * Example: a reference size of 500 on a 250 by 300 canvas scales a width of 2 to 2*250/500 =
	 * 1.
	 */
	public double scaleUnit(double w) {
		if( !convertToReference )
			return w;
		double m = Math.min(spaceWidth, spaceHeight);
		return w*m/refFactor;
	}

	/**
	 * Converts a pixel width back to data units; x limits 0 to 10 on a 200 px space turn 20 px
	 * into 1.
	 */
	public double convertWidth(double w) {
		if( Double.isNaN(xTo) )
			return w;
		return (xTo-xFrom)*w/spaceWidth;
	}

	public double convertHeight(double h) {
		if( Double.isNaN(yTo) )
			return h;
		return (yTo-yFrom)*h/spaceHeight;
	}

	/**
	 * Scales the given array in place, then applies it only where the browser context has
	 * setLineDash.
	 */
	public final void setLineDash(double... segments) {
		for(int i=0; i < segments.length; i++)
			segments[i] = scaleUnit(segments[i]);
		setLineDash(gc, segments);
	}

	private native void setLineDash(Context2d context, double... segments) /*-{
		if( context.setLineDash )
			context.setLineDash(segments);
	}-*/;

}
