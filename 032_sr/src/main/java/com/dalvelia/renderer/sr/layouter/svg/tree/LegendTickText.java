/*
 * Tick label element: given a transform, it writes its own tag with the transform's text, such as
 * "10:30", as content and then its children; without a transform it is written as in the template.
 */
package com.dalvelia.renderer.sr.layouter.svg.tree;

import com.dalvelia.renderer.sr.layouter.svg.Metrics;
import com.dalvelia.sr.tree.Node;

import org.xml.sax.Attributes;

public class LegendTickText
  extends Legend
{
  public LegendTickText(String qName, Attributes attributes)
  {
    super (qName, attributes);
  }

  @Override
  public void  apply(StringBuilder  buf, Metrics  metrics, Node  node, TransformInfo  trans)
  {
    if (trans == null)
    {
      super.apply (buf, metrics, node, trans);
      return;
    }
    
    String tagStart = buildStart ();
    String tagEnd   = buildEnd ();
    
    buf.append (tagStart);
    buf.append ("\n");
    
    // A transform without text leaves the label tag empty apart from its children.
    if (trans.getText () != null)
      buf.append (trans.getText ());
    
    if (children != null)
    {
      for (int i = 0; i < children.size (); i ++)
        children.get (i).apply (buf, metrics, node, trans);
    }
    
    buf.append (tagEnd);
    buf.append ("\n");
  } // apply ()

}
