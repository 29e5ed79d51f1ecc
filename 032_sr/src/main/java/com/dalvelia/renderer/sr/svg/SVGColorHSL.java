/*
 * Builds an HSL colour, tagging its type HSL and storing h, s and l in x, y and z.
 */
package com.dalvelia.renderer.sr.svg;

public class SVGColorHSL extends SVGColor {

	public SVGColorHSL( int h, int s, int l ) { 
		super( h, s, l ); 
		type = Type.HSL;
		
		x = h;
		y = s;
		z = l;
	}
	
}
