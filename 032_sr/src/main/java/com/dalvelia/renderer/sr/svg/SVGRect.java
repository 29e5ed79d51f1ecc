/*
 * Rectangle whose position and size go through the unit conversion, with fill, stroke and stroke
 * width written at output time. It can mirror itself vertically and takes no children.
 */
package com.dalvelia.renderer.sr.svg;

public class SVGRect extends SVGElement {

	private SVGColor colorFill, colorStroke;
	private double strokeWidth = 1.0;
	/**
	 * Kept unconverted so that flip can recompute y.
	 */
	private double y, h;
	
	
	public SVGRect( SVGUnit unit, double x, double y, double w, double h, SVGColor colorFill, SVGColor colorStroke, double strokeWidth ) {
		super( unit, x, y, w, h );
		this.y = y;
		this.h = h;
		this.colorFill = colorFill;
		this.colorStroke = colorStroke;
		this.strokeWidth = strokeWidth;
	}
	
	
	public void flip() {
		switch ( unit ) {
		// Abs has no implied container height, so the caller must pass one.
		case Abs     : throw new RuntimeException( "Must use flip( containerHeight ) for absolute SVGRect" );
		case Norm    : flip( 1.0d ); break;
		case Percent : flip( 100.0d ); break;
		}
	}
	
	
	public void flip( double containerHeight ) {
		// Mirrors the rectangle vertically: with a container of 100, y of 10 and h of 20, y
		// becomes 70.
		y = containerHeight - (y + h);
		setAttribute( "y", unit.convert( y ) );
	}
	
	
	@Override
	public void create(StringBuilder sb) {
		sb.append( "<rect" );	
		appendAttributes( sb );
		if ( colorFill != null )
			append( sb, "fill", colorFill );
		if ( colorStroke != null )
			append( sb, "stroke", colorStroke );
		// A stroke width of 1.0 is left out of the output.
		if ( strokeWidth != 1.0d )
			append( sb, "stroke-width", strokeWidth );
		sb.append( "/>" );
	}
	
	
	@Override
	public <S extends SVGElement> S add(SVGElement child) {
		// The child is dropped and null is returned.
		return null;
	}
	
}
