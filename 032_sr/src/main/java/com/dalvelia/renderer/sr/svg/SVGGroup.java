/*
 * Writes a g element that carries its own attributes and wraps its children, so attributes set on
 * the group apply to everything inside it.
 */
package com.dalvelia.renderer.sr.svg;

public class SVGGroup extends SVGElement {

	public SVGGroup( SVGUnit unit ) {
		super( unit );
	}
	
	@Override
	public void create(StringBuilder sb) {
		sb.append( "<g" );	
		appendAttributes( sb );
		sb.append( ">" );
		createChilds( sb );
		sb.append( "</g>" );
	}
	
}
