/*
 * Base of every SVG node, holding an attribute map and an optional child list and serialising
 * recursively through create. Subclasses implement create by writing their tag, calling
 * appendAttributes, then calling createChilds or writing their own content. The position
 * constructors convert coordinates through the unit, so they need a non-null unit.
 */
package com.dalvelia.renderer.sr.svg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class SVGElement {

	protected final SVGUnit unit;
	/**
	 * Created lazily by add, so it stays null for an element that never gets children.
	 */
	protected ArrayList<SVGElement> childs;
	/**
	 * A HashMap, so attributes come out in no fixed order, and setting a key again replaces its
	 * value.
	 */
	private Map<String,String> attributeMap = new HashMap<>();

	public SVGElement( SVGUnit unit ) {
		this.unit = unit;
	}
	
	public SVGElement( SVGUnit unit, double x, double y ) {
		this( unit );
		setAttribute( "x", unit.convert( x ) );
		setAttribute( "y", unit.convert( y ) );
	}
	
	public SVGElement( SVGUnit unit, double x, double y, double w, double h ) {
		this( unit, x, y );
		setAttribute( "width", unit.convert( w ) );
		setAttribute( "height", unit.convert( h ) );
	}
	

	/**
	 * The child is cast, unchecked, to whatever type the caller expects, so a wrong target type
	 * fails with ClassCastException at the call site.
	 */
	public <S extends SVGElement> S add( SVGElement child ) {
		if ( child == null )
			throw new NullPointerException();
		if ( childs == null )
			childs = new ArrayList<SVGElement>();
		childs.add(child);
		return (S)child;
	}
	
	
	public abstract void create( StringBuilder sb );


	protected void createChilds( StringBuilder sb ) {
		if ( childs != null ) {
			for ( int i = 0; i < childs.size(); i++ ) {
				// Each child starts on its own line, and a final newline comes before the closing
				// tag even when there are no children.
				sb.append( '\n' );
				childs.get(i).create( sb );
			}
		}
		sb.append( '\n' );
	}


	public void setAttribute( String id, String val ) {
		// Passing null removes the attribute instead of storing it.
		if ( val == null )
			attributeMap.remove( id );
		else
			attributeMap.put( id, val );
	}
	
	protected void appendAttributes( StringBuilder sb ) {
		Set<Map.Entry<String,String>> set = attributeMap.entrySet();	
		for ( Map.Entry<String,String> entry : set ) {
			append( sb, entry.getKey(), entry.getValue() );
		}		
	}
	
	
	
	protected final static void append( StringBuilder sb, String key, SVGColor val ) {
		if ( val == null )
			return;
		append( sb, key, SVGColor.toString( val ) );
	}
	
	protected final static void append( StringBuilder sb, String key, double val ) {
		append( sb, key, "" + val );
	}
	
	protected final static void append( StringBuilder sb, String key, String val ) {
		// Writes a leading space, then key='val' with the value in single quotes.
		sb.append( ' ' );
		sb.append( key );
		sb.append( "='" );
		sb.append(  val );
		sb.append( "'" );
	}
	
	
}
