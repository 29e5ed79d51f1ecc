/*
 * Waveform layouter whose header is only a div holding the layouter id and its debug text; all
 * other output is inherited from LytWaveform.
 */
package com.dalvelia.renderer.sr.layouter.layouts.neuro;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.layouter.layouts.LytWaveform;

public class LytSuppressHierarchy
  extends LytWaveform
{
  public LytSuppressHierarchy()
  {
    super();
  }

// ================================================================================================
// Interface ILayouter
// ================================================================================================

  @Override
  public ILayouter  getInstance ()
  {
    return new LytSuppressHierarchy ();
  }

//=================================================================================================
// headerToHtml
//=================================================================================================

  @Override
  public void  headerToHtml (StringBuilder sb)
  {
    String          id = getId ();
    // The id goes inside single quotes exactly as getId returns it.
    sb.append ("<div id='" + id + "'>");
    sb.append (getDebugInfo ());
    sb.append ("</div>");
  }

}
