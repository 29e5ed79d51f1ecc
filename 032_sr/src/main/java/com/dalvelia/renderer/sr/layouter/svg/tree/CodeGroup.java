/*
 * SVG group bound to a coding from the "cd" attribute. For each child of the report node that
 * carries that code, it writes one copy of the group. Inside each copy every child element is
 * rendered once per transform, and the transforms are built by SVGUtils from a Tcoord or Container
 * child.
 */
package com.dalvelia.renderer.sr.layouter.svg.tree;

import com.dalvelia.renderer.sr.layouter.svg.Metrics;
import com.dalvelia.sr.tree.Container;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Tcoord;

import java.util.Iterator;

import org.xml.sax.Attributes;

public class CodeGroup
  extends SvgElement
{
  protected Substitution    subst;
    
// ================================================================================================
// Ctor
// ================================================================================================

  public CodeGroup (String qName, Attributes attributes, Substitution  subst)
  {
    super (qName, attributes);
    this.subst = subst;
  }

// ================================================================================================
// Interface 
// ================================================================================================

//=================================================================================================
// apply
//=================================================================================================

  @Override
  public void  apply(StringBuilder  buf, Metrics  metrics, Node  node, TransformInfo  trans)    
  {
    // Without a report node there is nothing to repeat, so the group is written once as a plain
    // element.
    if (node == null)
    {
      super.apply (buf, metrics, node);
      return;
    }
    
    // getCoding is non-null here because SVGParser creates a CodeGroup only when the substitution
    // has a coding.
    Iterator  <Node>  itr = node.getChildren (subst.getCoding ().code);
    while (itr.hasNext ())
    {
      Node              sub = itr.next ();
      TransformInfo []  transforms;
      if (sub instanceof Tcoord)
        transforms = SVGUtils.createTransforms ((Tcoord) sub, metrics);
      else if (sub instanceof Container)
      {
        transforms = SVGUtils.createTransforms ((Container) sub, metrics, subst);
        // A container for which no transforms can be built is skipped and leaves no group in the
        // output.
        if (transforms == null)
          continue;
      }
      else
        throw new RuntimeException ("Node: " + sub.getClass () + " not supported in SVG creation.");
        
      // A new UidModifyer is made for each repetition of the group tag.
      String tagStart = buildStart (new UidModifyer ());
      String tagEnd   = buildEnd ();
      
      buf.append (tagStart);
      buf.append ("\n");
      
      // The loop runs over children, and for each child over all transforms; with 2 children and 3
      // transforms that is 6 apply calls, each given the parent node and not sub.
      for (int i = 0; i < children.size (); i ++)
      for (int j = 0; j < transforms.length; j ++)
        children.get (i).apply (buf, metrics, node, transforms [j]);
      
      buf.append (tagEnd);
      buf.append ("\n");
    }
  }                         //  apply ()

}
