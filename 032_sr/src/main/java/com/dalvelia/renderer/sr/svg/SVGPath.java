/*
 * Builds path data step by step through moveTo, lineTo and endPathSegment into a private buffer.
 * When serialised, it writes that buffer as the d attribute of a self-closing path element.
 */
package com.dalvelia.renderer.sr.svg;

import java.util.Locale;

public class SVGPath extends SVGElement {

	private StringBuilder sb = new StringBuilder();

	/**
	 * Digits after the decimal point when none are given.
	 */
	private int decimalPlaces = 4;
	
	public SVGPath( SVGUnit unit, int decimalPlaces ) {
		this( unit );
		this.decimalPlaces = decimalPlaces;
	}
	
	
	public SVGPath( SVGUnit unit ) {
		super( unit );
	}
	
	
	public void setDecimalPrecision( int places ) { decimalPlaces = places; }
	
	
	private StringBuilder append( double x ) {
		// Locale.ROOT keeps a dot as the decimal separator, so with 4 places 1.5 becomes '1.5000'.
		sb.append( String.format( Locale.ROOT, "%." + decimalPlaces + "f", x ) );
		return sb;
	}
	
	public void moveTo( double x, double y ) {
		sb.append( "M " );
		append( x ).append( " " );
		append( y ).append( " " );
	}
	
	public void lineTo( double x, double y ) {
		sb.append( "L " );
		append( x ).append( " " );
		append( y ).append( " " );
	}
	
	public void endPathSegment() {
		sb.append( "Z " );
	}
	
	
	@Override
	public void create(StringBuilder sb) {
		sb.append( "<path" );
		appendAttributes( sb );
		// Unlike map attributes, d is written in double quotes.
		sb.append( " d=\"" );
		sb.append( this.sb );
		sb.append( "\"" );
		sb.append( "/>" );
	}

}
