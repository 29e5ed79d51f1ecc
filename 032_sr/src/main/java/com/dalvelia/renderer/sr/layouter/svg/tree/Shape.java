package com.dalvelia.renderer.sr.layouter.svg.tree;

import org.xml.sax.Attributes;

/**
 * Base for template shapes whose geometry is filled from transform values at render time.
 */
public abstract class Shape extends SvgElement {

    /**
     * Create new shape
     * @param qName The element qname.
     * @param attributes The attributes.
     */
    public Shape(String qName, Attributes attributes) {
        super(qName, attributes);
    }

    /**
     * @return the number incomming transforms a shape can handle.
     */
    public abstract int canHandleArguments();
}
