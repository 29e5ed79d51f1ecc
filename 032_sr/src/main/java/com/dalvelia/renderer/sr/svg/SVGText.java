/*
 * Text element placed at x and y through its unit, with the given string written as content
 * between the tags.
 */
package com.dalvelia.renderer.sr.svg;

public class SVGText extends SVGElement {

	private String text;
	
	
	public SVGText( SVGUnit unit, double x, double y, String text ) {
		super( unit, x, y );
		this.text = text;
	}
	
	
	@Override
	public void create(StringBuilder sb) {
		sb.append( "<text " );		
		appendAttributes( sb );
		sb.append( ">" );
		sb.append( text );
		sb.append( "</text>" );
	}
	
	
}
