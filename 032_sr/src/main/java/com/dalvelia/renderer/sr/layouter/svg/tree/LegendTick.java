/*
 * Tick mark that LegendDimension repeats along the axis. The constructor reads the orientation
 * from the template's transform attribute: a single coordinate means horizontal, and two
 * coordinates mean vertical. When apply receives a transform, Modifyer rewrites the tag's id with
 * a counter suffix and replaces its transform with a translate by the first value. The same
 * transform is passed on to the children so that label text can reach them.
 */
package com.dalvelia.renderer.sr.layouter.svg.tree;

import com.dalvelia.renderer.sr.layouter.svg.Metrics;
import com.dalvelia.sr.tree.Node;

import org.xml.sax.Attributes;

public class LegendTick
  extends Legend
{
// ================================================================================================
// Help Classes
// ================================================================================================
  
//=================================================================================================
// Modifyer
//=================================================================================================

  protected class Modifyer
    extends SvgElement.AttribModifyer
  {
    /**
     * Position values from the TransformInfo; only the first one is used.
     */
    double[]    vals;
    
    public  Modifyer(double[]  vals)    { super();  this.vals = vals; }

    @Override
    public String  modify(String  name, String  value)
    {
      // Appends the current counter value and then increments it, so each repeated tick gets its
      // own id suffix.
      if      ("id".equals(name))
        return value + "-" + (uniqueNumber ++);
      else if ("transform".equals(name))
      {
        // For example, a value of 0.433 gives "translate(0.433,0)" for a horizontal tick and
        // "translate(0,0.433)" for a vertical one.
        if (horizontal)
          return "translate(" + vals [0] + ",0)";
        else
          return "translate(0," + vals [0] + ")";
      }
      else
        return value;
    } // modify ()
    
  } // class Modifyer
    
// ================================================================================================
// Member
// ================================================================================================
  
  protected boolean    horizontal;
  
  public LegendTick(String qName, Attributes attributes)
  {
    super (qName, attributes);
    
    // The transform attribute must exist and contain parentheses; otherwise the constructor
    // throws.
    String    transform = attributes.getValue ("transform");
    int       idxFr = transform.indexOf ('(');
    int       idxTo = transform.indexOf (')');
    String    coords = transform.substring (idxFr, idxTo);
    // "translate(12)" has no comma and is horizontal; "translate(0,12)" leaves horizontal at its
    // default of false.
    int       idxSep = coords.indexOf (',');
    if (idxSep < 0)
      horizontal = true;
  }
  
  @Override
  public void  apply(StringBuilder  buf, Metrics  metrics, Node  node, TransformInfo  trans)
  {
    // A null transform means this tick is not being repeated, so it is written as in the template.
    if (trans == null)
    {
      super.apply (buf, metrics, node, trans);
      return;
    }
    
    String tagStart = buildStart (new Modifyer (trans.getValues ()));
    String tagEnd   = buildEnd ();
    
    buf.append (tagStart);
    buf.append ("\n");
    
    if (children != null)
    {
      for (int i = 0; i < children.size (); i ++)
        children.get (i).apply (buf, metrics, node, trans);
    }
    
    buf.append (tagEnd);
    buf.append ("\n");
  } // apply ()

}
