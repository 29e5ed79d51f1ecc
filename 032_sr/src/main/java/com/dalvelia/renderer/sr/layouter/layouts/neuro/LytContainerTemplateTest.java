/*
 * Produces a fixed HTML block from a template and a stylesheet loaded as class resources. The
 * template text is loaded once per class into TemplateSource and parsed anew on every headerToHtml
 * call. The filled-in values are constants, not data read from the report node. Every added child
 * layouter is hidden, so the template is the only content this container supplies.
 */
package com.dalvelia.renderer.sr.layouter.layouts.neuro;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.layouter.layouts.LytContainer;
import com.dalvelia.renderer.sr.util.HtmlTemplate;
import com.dalvelia.renderer.sr.util.Resources;

public class LytContainerTemplateTest
  extends LytContainer
{
// ================================================================================================
// Member
// ================================================================================================
  
  private static String TemplateSource;
  
  static
  {
    // TemplateResourceName is declared further down but is a compile-time constant, so its value
    // is already there when this block runs; if loading fails, the stack trace is printed and
    // TemplateSource remains null.
    try { TemplateSource = Resources.load(LytContainerTemplateTest.TemplateResourceName);  }
    catch (Exception exc)        { exc.printStackTrace(); }
  }

// ================================================================================================
// Ctor
// ================================================================================================
  
  public LytContainerTemplateTest()
  {
    super();
  }

// ================================================================================================
// Interface ILayouter
// ================================================================================================
  
  @Override
  public ILayouter  getInstance ()
  {
    return new LytContainerTemplateTest ();
  }

  /**
   * Returns the shared static array itself, so a caller that changes an element changes it for
   * every instance.
   */
  @Override
  public String[]  getStyleResourceNames ()
  {
    return StyleResourceNames;
  }
  
  /**
   * Hides each child before registering it, so layouters that skip invisible children do not
   * render it.
   */
  @Override
  public void    add               (ILayouter  child)
  {
    child.setVisible (false);   // Turn off the display of the child layouter
    super.addChild (child);
  } // add ()
  
// ================================================================================================
// Interface HTML Creation
// ================================================================================================
  
  @Override
  protected void  headerToHtml (StringBuilder  sb)
  {
    try
    {
      // A new template object per call keeps the shared TemplateSource text unchanged between
      // renders.
      HtmlTemplate  template = new HtmlTemplate (TemplateSource);
      template.setValue ("Title",   "Gait Parameters");

      // "&plusmn;" is an HTML entity and is inserted as written, so it shows as the plus-minus
      // sign.
      template.setValue ("StepLengthLeftValue",   "139 &plusmn; 137");
      template.setValue ("StepLengthRightValue",  "491 &plusmn; 53");
      template.setValue ("StepSymmetryIndexValue","+95.6");

      template.setValue ("StanceTimeLeftValue",   "2.2 &plusmn; 0.1");
      template.setValue ("StanceTimeRightValue",  "1.6 &plusmn; 0.3");
      template.setValue ("StanceSymmetryIndexValue","-33.7");

      sb.append (template.toHtml ());
    } // try

    catch (Exception exc)
    {
      // On any failure the page gets a visible marker and the exception text instead of the
      // template.
      exc.printStackTrace ();

      sb.append ("Exception<br>");
      String    msg;
      msg = exc.toString ();
      // Only angle brackets are replaced, so the message cannot open or close tags in the
      // surrounding HTML.
      msg = msg.replace ("<",   "&lt;");
      msg = msg.replace (">",   "&gt;");
      sb.append (msg);
    }
  } // headerToHtml ()
  
// ================================================================================================
// Member
// ================================================================================================
  
  //--------------------------------------------------------------------------------
  // Stylesheet
  
  private static final String[]   StyleResourceNames =
  {
    "/templates/html/braingait/_example_BRAINGAIT.css"
  };  
  
  private static final String     TemplateResourceName =
    "/templates/html/braingait/_example_BRAINGAIT.html";

}
