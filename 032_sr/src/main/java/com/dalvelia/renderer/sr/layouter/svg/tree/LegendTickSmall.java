/*
 * Small tick; LegendDimension repeats it every 5 minutes along the axis.
 */
package com.dalvelia.renderer.sr.layouter.svg.tree;

import org.xml.sax.Attributes;

public class LegendTickSmall
  extends LegendTick
{
  public LegendTickSmall(String qName, Attributes attributes)
  {
    super (qName, attributes);
  }

}
