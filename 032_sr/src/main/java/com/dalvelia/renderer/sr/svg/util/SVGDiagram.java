/*
 * Sets up a diagram canvas: a root SVG whose viewBox uses 10 units per millimetre and is rendered
 * at the given millimetre size, with an inner plot area inside the margins. Callers add elements
 * in viewBox units and call create to serialise the result. addLineHor places labelled horizontal
 * guide lines measured from the top of the inner area.
 */
package com.dalvelia.renderer.sr.svg.util;

import com.dalvelia.renderer.sr.svg.SVG;
import com.dalvelia.renderer.sr.svg.SVGColor;
import com.dalvelia.renderer.sr.svg.SVGElement;
import com.dalvelia.renderer.sr.svg.SVGRect;
import com.dalvelia.renderer.sr.svg.SVGText;
import com.dalvelia.renderer.sr.svg.SVGUnit;

public class SVGDiagram {

	public SVG svg;
	
	private double reso = 10;		// 1 mm == 10 px;
	
	private double w, h;
	public double insetL, insetR, insetT, insetB;
	
	public double outerx, outery, outerw, outerh;
	public double innerx, innery, innerw, innerh;
	
	
	/**
	 * Fills the inner area by default.
	 */
	public SVGDiagram( double wmm, double hmm, double lmm, double rmm, double tmm, double bmm ) {
		this( wmm, hmm, lmm, rmm, tmm, bmm, true );
	}
	
	public SVGDiagram( double wmm, double hmm, double lmm, double rmm, double tmm, double bmm, boolean fill ) {
		
		// Everything below is in viewBox units, so a width of 100 mm gives w = 1000.
		w = wmm * reso;
		h = hmm * reso;
		this.insetL = lmm * reso;
		this.insetR = rmm * reso;
		this.insetT = tmm * reso;
		this.insetB = bmm * reso;
		
		outerx = 0;
		outery = 0;
		outerw = w;
		outerh = h;
		
		innerx = outerx + insetL;
		innery = outery + insetT;
		innerw = outerw - insetL - insetR;
		innerh = outerh - insetT - insetB;
		
		// A viewBox of 0 0 w h is shown at wmm by hmm millimetres, so one unit equals 0.1 mm.
		svg = new SVG( outerx, outery, outerw, outerh, wmm, hmm );
		if ( fill )
			svg.add( new SVGRect( SVGUnit.Abs, innerx, innery, innerw, innerh, new SVGColor( 240, 240, 240 ), null, 1.0 ) );
	}

	
	public <T extends SVGElement> T add( T child ) {
		return svg.add( child );
	}


	public void create( StringBuilder sb ) {
		svg.create( sb );
	}
	
	
	public void addLineHor( String lbl, double y ) {
		addLineHor( lbl, y, true, true );
	}
	
	public void addLineHor( String lbl, double y, boolean drawLine, boolean fullWidth ) {
		// The layout scales with the left margin: insetL 200 gives d 25, a label whose right edge
		// is at x 125, and a line starting at x 150.
		double d = insetL / 8.0;
		double lblw = d * 5;
		if ( drawLine ) {
			// When not full width, the line is a short tick of 2d, which is 50 in the example
			// above.
			double w = fullWidth ? outerw - lblw : d * 2;
			svg.add( new SVGRect( SVGUnit.Abs, outerx + lblw + d, innery + y, w, 1.0, new SVGColor( 200, 200, 200 ), new SVGColor( 200, 200, 200 ), 1.0  ) );
		}
		SVGText t = new SVGText( SVGUnit.Abs, outerx + lblw, innery + y, lbl );
		// text-anchor end right-aligns the label just before the line start, and
		// alignment-baseline middle centres it vertically on y.
		t.setAttribute( "font-size", "150%" );
		t.setAttribute( "alignment-baseline", "middle" );
		t.setAttribute( "text-anchor", "end" );
		svg.add( t );
	}
	
	
	public double mm2pix( double mm ) { return mm * reso; }
	
}
