/*
 * Common base for legend elements; it adds nothing to SvgElement.
 */
package com.dalvelia.renderer.sr.layouter.svg.tree;

import org.xml.sax.Attributes;

public class Legend
  extends SvgElement
{
  public Legend(String qName, Attributes attributes)
  {
    super(qName, attributes);
  }

}
