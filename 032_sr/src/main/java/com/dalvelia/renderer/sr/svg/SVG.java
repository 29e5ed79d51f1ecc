/*
 * Root svg element that holds the viewBox (the user coordinate space) and the physical render size
 * in millimetres, and copies both into attributes whenever they are set. It writes itself as the
 * outermost tag around its children and refuses to hold another SVG. It passes a null unit to the
 * base class, so it uses only the base constructor that needs no unit conversion.
 */
package com.dalvelia.renderer.sr.svg;

public class SVG extends SVGElement {
	
	/**
	 * Millimetre render sizes for an A4 page.
	 */
	public static final double RenderWmmA4 = 180;		// these defaults for A4
	public static final double RenderHmmA4 = 267;
	
	private double viewBoxX, viewBoxY, viewBoxW, viewBoxH;
	private double renderWmm, renderHmm;
	
	
	public SVG() {
		super( null );
		setAttribute( "xmlns", "http://www.w3.org/2000/svg");
		setAttribute( "class", "svg");
	}
	
	
	/**
	 * Attributes are set in this order: xmlns and class from this(), then viewBox, then width and
	 * height.
	 */
	public SVG( double viewBoxX, double viewBoxY, double viewBoxW, double viewBoxH, double renderWmm, double renderHmm ) {
		this();
		setViewBox( viewBoxX, viewBoxY, viewBoxW, viewBoxH );
		setRenderSize( renderWmm, renderHmm );
	}
	
	public void setViewBox( double viewBoxX, double viewBoxY, double viewBoxW, double viewBoxH ) {
		this.viewBoxX = viewBoxX;
		this.viewBoxY = viewBoxY;
		this.viewBoxW = viewBoxW;
		this.viewBoxH = viewBoxH;
		// Doubles concatenate with Java's default formatting, so 0, 0, 1800, 2670 gives '0.0 0.0
		// 1800.0 2670.0'.
		setAttribute( "viewBox", viewBoxX + " " + viewBoxY + " " + viewBoxW + " " + viewBoxH );
	}
	
	public void setRenderSize( double renderWmm, double renderHmm ) {
		this.renderWmm = renderWmm;
		this.renderHmm = renderHmm;
		// A width of 180 becomes '180.0mm', so the output has a physical size while child
		// coordinates stay in viewBox units.
		setAttribute( "width", renderWmm + "mm" );
		setAttribute( "height", renderHmm + "mm" );
	}
	
	public double getViewBoxX() { return viewBoxX; }
	public double getViewBoxY() { return viewBoxY; }
	public double getViewBoxW() { return viewBoxW; }
	public double getViewBoxH() { return viewBoxH; }
	
	public double getRenderWmm() { return renderWmm; }
	public double getRenderHmm() { return renderHmm; }
	
	
	@Override
	public <S extends SVGElement> S add(SVGElement child) {
		// Only a nested svg root is refused; any other element goes into the base child list.
		if ( child instanceof SVG )
			throw new IllegalArgumentException( "cannot add SVG to SVG" );
		return super.add(child);
	}

	
	@Override
	public void create(StringBuilder sb) {
		sb.append("<svg");
		appendAttributes(sb);
		sb.append(">");
		createChilds(sb);
		sb.append("</svg>");
	}
	
}
