/*
 * Immutable RGBA color with channels on a 0 to 255 scale and alpha from 0 to 1. It can be parsed
 * from CSS rgb() strings, derived by changing alpha, scaling or inverting, and formatted as a
 * cached CSS rgba() string.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;

public class HtmlColor{
	public static final HtmlColor white=new HtmlColor(255,255,255,1),black=new HtmlColor(0,0,0,1);
	/**
	 * Matches only rgb(...) with integer channels; an rgba(...) string does not match.
	 */
	private static final RegExp rgbPattern=RegExp.compile("rgb *\\( *([0-9]+), *([0-9]+), *([0-9]+) *\\)");
	/**
	 * Null or unmatched input returns the replacement, and a parsed color is always opaque.
	 */
	public static HtmlColor parse(String input,HtmlColor replacement){
		if(input==null)
			return replacement;
		MatchResult m=rgbPattern.exec(input);
		if(m==null)
			return replacement;
		double r=Double.valueOf(m.getGroup(1));
		double g=Double.valueOf(m.getGroup(2));
		double b=Double.valueOf(m.getGroup(3));
		return new HtmlColor(r, g, b, 1);
	}
	public final double red;
	public final double green;
	public final double blue;
	public final double alpha;
	private String stringRep;
	public HtmlColor(double r,double g,double b){
		this(r,g,b,1.0);
	}
	public HtmlColor(double r,double g,double b,double a){
		red=r;
		green=g;
		blue=b;
		alpha=a;
	}
	public HtmlColor derive(double newAlpha){
		return new HtmlColor(red,green,blue,newAlpha);
	}
	/**@return 0..1*/
	public double luminance() {
		return 0.2126 * red / 255 + 0.7152 * green / 255 + 0.0722 * blue / 255;
	}
	public HtmlColor multiply(double f) {
		// Channels are not clamped, so factors above 1 can push them past 255.
		return new HtmlColor(red * f, green * f, blue * f, alpha);
	}
	public HtmlColor invert() {
		return new HtmlColor(255 - red, 255 - green, 255 - blue, alpha);
	}
	@Override
	public String toString() {
		if(stringRep!=null)
			return stringRep;
		// Truncates channels to one decimal and alpha to two, e.g. 49.47 prints as 49.4; caching
		// holds because all color fields are final.
		stringRep="rgba("+((int)(red*10))/10.0+','+((int)(green*10))/10.0+','+((int)(blue*10))/10.0+','+((int)(alpha*100))/100.0+')';
		return stringRep;
	}
}
