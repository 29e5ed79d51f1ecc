/*
 * Formats a coordinate for output. Abs adds no suffix, Percent appends %, and Norm first scales by
 * 100, so 0.25 becomes '25.0%'.
 */
package com.dalvelia.renderer.sr.svg;

public enum SVGUnit {

	Abs("")
	, Norm("%")
	, Percent("%")
	;

	private final String unit;
	
	private SVGUnit( String unit ) { 
		this.unit = unit;
	}
	
	
	public String convert( double val ) {
		switch ( this ) {
		case Norm    : val *= 100; break;
		default      : 
			break;
		}
		return val + unit;
	}
	
	
}
