/*
 * SAX handler that builds a tree of SvgElement objects from an SVG template. A stack holds the
 * chain of open elements, with a sentinel root at index 0. startElement picks an element class,
 * first by the id attribute and then by the "cd" attribute and tag name, attaches it to the
 * current top and pushes it. characters collects text, and endElement stores any text that is not
 * blank on the top element and pops it. getSVGTree returns the sentinel once parsing is done.
 */
package com.dalvelia.renderer.sr.layouter.svg;

import com.dalvelia.renderer.sr.layouter.svg.tree.CodeGroup;
import com.dalvelia.renderer.sr.layouter.svg.tree.LegendDimension;
import com.dalvelia.renderer.sr.layouter.svg.tree.LegendTickLarge;
import com.dalvelia.renderer.sr.layouter.svg.tree.LegendTickSmall;
import com.dalvelia.renderer.sr.layouter.svg.tree.LegendTickText;
import com.dalvelia.renderer.sr.layouter.svg.tree.ShapePolyline;
import com.dalvelia.renderer.sr.layouter.svg.tree.ShapeRect;
import com.dalvelia.renderer.sr.layouter.svg.tree.Substitution;
import com.dalvelia.renderer.sr.layouter.svg.tree.SvgElement;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SVGParser
  extends DefaultHandler
{
// ================================================================================================
// Memeber
// ================================================================================================
  
  protected List<SvgElement>  stack;
  /**
   * Cleared at each element start and after each end, so a parent element keeps only the text that
   * follows its last child.
   */
  protected StringBuffer      charactersBuff;
  
// ================================================================================================
// DefaultHandler
// ================================================================================================
  
  public SVGParser()
  {
    super ();
    stack = new ArrayList<SvgElement>();
    // The sentinel has no name or attributes; start and end events come in pairs, so it stays at
    // index 0.
    stack.add (new SvgElement(null, null));
  }
  
// ------------------------------------------------------------------------------------------------

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) 
    throws SAXException
  {
    charactersBuff = null;    // If no character data uses attributes
    SvgElement el = null;
    // The legend ids are checked before the "cd" attribute, so a legend element is never treated
    // as coded.
    String id = attributes.getValue("id");
    if      ("legend-dimension".equals(id))
      el = new LegendDimension (qName, attributes);
    else if ("tick-large".equals(id))
      el = new LegendTickLarge (qName, attributes);
    else if ("tick-small".equals(id))
      el = new LegendTickSmall (qName, attributes);
    else if ("tick-large-span".equals(id))
      el = new LegendTickText (qName, attributes);
    else
    {
      // The coding is non-null only when the "cd" attribute yields one; CodeGroup and
      // ShapePolyline rely on that.
      Substitution s = new Substitution (attributes.getValue ("cd"));
      if (s.getCoding () != null)
      {
        // With a coding, the tags g, rect and polyline get their own classes; any other tag falls
        // through to a plain SvgElement.
        if      ("g".equals(qName))
          el = new CodeGroup (qName, attributes, s);
        else if ("rect".equals(qName))
          el = new ShapeRect (qName, attributes);
        else if ("polyline".equals(qName))
          el = new ShapePolyline (qName, attributes, s); 
      }
      else if ("rect".equals(qName))
        el = new ShapeRect (qName, attributes);
    }
    
    if (el == null)
      el = new SvgElement (qName, attributes);
      
    // The new element is attached to its parent before it is pushed, so the nesting matches the
    // document.
    stack.get (stack.size () - 1).add (el);
    stack.add (el);
  } // startElement ()
  
// ------------------------------------------------------------------------------------------------

  @Override
  public void characters(char[] ch, int start, int length) 
    throws SAXException
  {
    // A parser may deliver one text run in several calls, so later pieces are appended to the same
    // buffer.
    if (length > 0)
    {
      if (charactersBuff == null)
      {
        charactersBuff = new StringBuffer(new String(ch, start, length));
      }
      else
        charactersBuff.append(ch, start, length);
    }
  } // characters ()

// ------------------------------------------------------------------------------------------------

  @Override
  public void endElement(String uri, String localName, String qName)
  {
    if (charactersBuff != null)
    {
      String  content = charactersBuff.toString();
      charactersBuff = null;
      
      // Scans for the first character that is not whitespace; for example "\n  " reaches the end
      // and is dropped, while " 5 " is stored unchanged, spaces included.
      char[] chars = content.toCharArray();
      int idx = 0;
      for (; idx < chars.length; idx ++)
      {
        if (!Character.isWhitespace(chars [idx]))
          break;
      }
      
      if (idx < chars.length)   // String is not only whitespace
        stack.get(stack.size() - 1).setContent (content);
    }
    
    // The element is popped even when it had no text, which keeps the stack in step with the
    // nesting.
    stack.remove (stack.size() - 1);
  } // endElement ()
  
// ================================================================================================

  public SvgElement  getSVGTree() 
  { 
    // Returns the sentinel; the template's top-level element is its child.
    return stack.get (0); 
  }
  
// ================================================================================================

}
