package com.dalvelia.renderer.sr.svg;

/**
 * Fill or stroke paint of an SVG element: an RGB colour, an HSL colour (SVGColorHSL) or a paint
 * given as text ("#51c8fb", "url(#grad)", "none").
 */
public class SVGColor {

	public static final SVGColor None = new SVGColor( "none" );
	public static final SVGColor White = new SVGColor( 255, 255, 255 );

	protected enum Type { RGB, HSL, Text }

	protected Type type;
	/** red, green, blue; or hue (degrees), saturation and lightness (percent) */
	protected int x, y, z;
	protected String text;

	public SVGColor( int r, int g, int b ) {
		type = Type.RGB;
		x = r;
		y = g;
		z = b;
	}

	public SVGColor( String text ) {
		type = Type.Text;
		this.text = text;
	}

	/**
	 * The paint as an SVG attribute value; HSL is written as rgb(), which SVG 1.1 renderers read.
	 */
	public static String toString( SVGColor c ) {
		switch ( c.type ) {
		case Text:
			return c.text;
		case HSL:
			double s = c.y / 100.0, l = c.z / 100.0;
			double a = s * Math.min( l, 1 - l );
			return rgb( hsl( c.x, a, l, 0 ), hsl( c.x, a, l, 8 ), hsl( c.x, a, l, 4 ) );
		default:
			return rgb( c.x, c.y, c.z );
		}
	}

	private static int hsl( int h, double a, double l, int n ) {
		double k = ( n + h / 30.0 ) % 12;
		return (int) Math.round( 255 * ( l - a * Math.max( -1, Math.min( Math.min( k - 3, 9 - k ), 1 ) ) ) );
	}

	private static String rgb( int r, int g, int b ) {
		return "rgb(" + r + "," + g + "," + b + ")";
	}
}
