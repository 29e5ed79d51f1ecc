/*
 * Raphael drawing of a mask as a round icon: the left half in the mask colour at full opacity, the
 * right half at the mask's alpha, a white diagonal line when the mask is disabled, and a gloss
 * ellipse on top. update only copies state from a Mask; drawing happens in draw, which the
 * constructor, setSize and MaskGalleryElement.update call. The drawing size comes from setSize
 * alone, so until it runs wi and hi stay zero and draw leaves the canvas empty.
 */
package com.dalvelia.web.app.maskeditor.client.gallery;

import com.hydro4ge.raphaelgwt.client.Raphael;
import com.dalvelia.web.app.maskeditor.client.Mask;
import com.dalvelia.web.app.maskeditor.client.SVGUtil;

//----------------------------------------------------------------------------------------------------
public class MaskIcon extends Raphael {
	
	/**
	 * Drawing size from setSize; zero until then, which makes draw return early.
	 */
	protected int wi;
	protected int hi;
	protected boolean enabled;
	protected double opacity = 0d;
	protected String color = "#777777"; //for simplicity
	/**
	 * Cleared by update when the mask has no colour; the opaque left half is drawn only while it
	 * is set.
	 */
	protected boolean colorSet = true;

	//----------------------------------------------------------------------------------------------------
	public MaskIcon( int width, int height ) {
		super( width, height );
		draw();
	} //MaskIcon
	
	//----------------------------------------------------------------------------------------------------
	public void update( Mask mask ) {
		enabled = mask.isEnabled();
		opacity = mask.getAlpha();
		int r = mask.getRed();
		int g = mask.getGreen();
		int b = mask.getBlue();
		// Any negative channel means no colour: white is used and the opaque left half is skipped,
		// so only the alpha half shows.
		if ( r < 0 || g < 0 || b < 0 ) { r = g = b = 255; colorSet = false; }
		else colorSet = true;
		color = SVGUtil.toColorString( r, g, b );
	} //update

	//----------------------------------------------------------------------------------------------------
	@Override
	public void setSize( int width, int height ) {
		wi = width;
		hi = height;
		super.setSize( width, height );
		draw();
	} //setSize

	//----------------------------------------------------------------------------------------------------
	public void draw() {
		clear();
		if ( wi == 0 || hi == 0 ) return;

		// The radius comes from the width only; for 40 by 40 this gives cx 20, cy 20, r 20.
		int cx = wi / 2, cy = hi / 2, r = wi / 2;

		if ( colorSet ) {
			// From the top point at 90° the arc runs with sweep flag 0 to the bottom point at
			// 270°, which covers the left half.
			Raphael.Path circle0 = sector( cx, cy, r, 90, 270 ); //hide half
			circle0.attr( "opacity", "1" );
			circle0.attr( "stroke", "none" );
			circle0.attr( "fill", color );
		}
		
		// From the bottom point at 269° to the top point at 91°, covering the right half with a
		// one-degree overlap at each end.
		Raphael.Path circle1 = sector( cx, cy, r, 269, 91 );
		circle1.attr( "opacity", opacity + "" );
		circle1.attr( "stroke", "none" );
		circle1.attr( "fill", color );
		
		if ( !enabled ) {
			Raphael.Path line = disabled( cx, cy, r ); //draw prohibited sign
			line.attr( "stroke", "#ffffff" );
			line.attr( "stroke-opacity", "0.8" );
			line.attr( "stroke-width", "10" );
			line.attr( "stroke-linejoin", "round" );
		}
		
		// For wi 40: r 20, rx 20 - 5 - 2 = 13, ry 20 - 10 - 2 = 8, centred 10 above cy; for wi 8,
		// ry would be 4 - 2 - 2 = 0, and smaller sizes go negative, hence the clamps.
		double rx = r - wi / 8 - 2;
		double ry = r - wi / 4 - 2;
		if ( rx < 0 ) rx = 0;
		if ( ry < 0 ) ry = 0;
		Raphael.Ellipse glossy = new Raphael.Ellipse( this, cx, cy - wi / 4, rx, ry ); //gloss effect
		glossy.attr( "opacity", "0.75" );
		glossy.attr( "stroke", "none" );
		glossy.attr( "fill", "270-#FFF:0-#FFF:100" );
		glossy.attr( "fill-opacity", "0.25" );
	} //draw
	
	//----------------------------------------------------------------------------------------------------
	//notice that svg is upside down, thus using negative angle value
	private Raphael.Path sector( int cx, int cy, int r, int startAngle, int endAngle) {
		double rad = Math.PI / 180.0;
		float x1 = (float) ( cx + r * Math.cos( -startAngle * rad ) );
		float x2 = (float) ( cx + r * Math.cos( -endAngle * rad ) );
		float y1 = (float) ( cy + r * Math.sin( -startAngle * rad ) );
		float y2 = (float) ( cy + r * Math.sin( -endAngle * rad ) );
		// Moves to the centre, draws a line to the start point, an arc of radius r to the end
		// point, then closes; the large-arc flag is set only when end minus start exceeds 180.
		String path = "M" + cx + "," + cy + " L" + x1 + "," + y1 + " A" + r + "," + r + " 0 " + ((endAngle - startAngle > 180) ? 1 : 0) + " 0 " + x2 + " " + y2 + " Z";
		return new Raphael.Path( this, path );
	} //sector

	//----------------------------------------------------------------------------------------------------
	private Raphael.Path disabled( int cx, int cy, int r ) {
		r = r - 8; //line thickness leads to extended bounding box, thereby shift (usually smaller) line together with bounding box
		cy = cy + 2;
		double startAngle = 45f, endAngle = 214; //45°..214°: manual finetuning for up and down
		double rad = Math.PI / 180.0;
		float x1 = (float) ( cx + r * Math.cos( -startAngle * rad ) );
		float x2 = (float) ( cx + r * Math.cos( -endAngle * rad ) );
		float y1 = (float) ( cy + r * Math.sin( -startAngle * rad ) );
		float y2 = (float) ( cy + r * Math.sin( -endAngle * rad ) );
		// For r 20, cx 20, cy 20: after the shifts r is 12 and cy 22, so the line runs from about
		// (28.5,13.5) at upper right to (10.1,28.7) at lower left.
		String path = "M" + x1 + "," + y1 + " L" + x2 + "," + y2 + " Z";
		return new Raphael.Path( this, path );
	} //disabled
} //end of class MaskIcon
