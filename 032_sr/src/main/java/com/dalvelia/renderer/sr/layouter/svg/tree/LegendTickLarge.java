/*
 * Large tick; LegendDimension repeats it every 30 minutes along the axis.
 */
package com.dalvelia.renderer.sr.layouter.svg.tree;

import org.xml.sax.Attributes;

public class LegendTickLarge
  extends LegendTick
{
  public LegendTickLarge(String qName, Attributes attributes)
  {
    super (qName, attributes);
  }

}
