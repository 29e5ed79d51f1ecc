/*
 * Renders a time-axis legend over the acquisition window given by Metrics. The start is rounded
 * down to the full hour. Large tick children are then repeated every 30 minutes and small tick
 * children every 5 minutes, each placed at its fraction of the duration and labelled "HH:mm".
 * Other children are rendered once.
 */
package com.dalvelia.renderer.sr.layouter.svg.tree;

import com.dalvelia.renderer.sr.layouter.svg.Metrics;
import com.dalvelia.sr.tree.Node;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.xml.sax.Attributes;

public class LegendDimension
  extends Legend
{
  // 5 minutes
  protected static final long SmallInc = 5 * 60 * 1000;
  
  // 30 minutes
  protected static final long LargeInc = 30 * 60 * 1000;

  
  public LegendDimension(String qName, Attributes attributes)
  {
    super (qName, attributes);
  }

  @Override
  public void  apply(StringBuilder  buf, Metrics  metrics, Node  node, TransformInfo  trans)
  {
    // Without metrics there is no time window, so the legend is written as a plain element.
    if (metrics == null)
    {
      super.apply (buf, metrics, node, null);
      return;
    }
    
    // Rounds down to the full hour in the default time zone; a start at 10:17:42 gives a base of
    // 10:00.
    Calendar      calendar = new GregorianCalendar ();
    calendar.setTime (metrics.getStartDate ());
    calendar.set (Calendar.MILLISECOND, 0);
    calendar.set (Calendar.SECOND, 0);
    calendar.set (Calendar.MINUTE, 0);
    Date  baseDate = calendar.getTime ();
    
    String tagStart = buildStart ();
    String tagEnd   = buildEnd ();
    
    buf.append (tagStart);
    buf.append ("\n");
    
    for (int i = 0; i < children.size (); i ++)
    {
      SvgElement child = children.get (i);
      
      if (child instanceof LegendTickLarge)
        applyTicks (buf, metrics, child, baseDate, LargeInc);
      else if (child instanceof LegendTickSmall)
        applyTicks (buf, metrics, child, baseDate, SmallInc);
      else
        child.apply (buf, metrics, node, null);
    }

    buf.append (tagEnd);
    buf.append ("\n");
  } // apply ()
  
// ------------------------------------------------------------------------------------------------

  protected static SimpleDateFormat df = new SimpleDateFormat("HH:mm");
    
  protected void  applyTicks (StringBuilder  buf, Metrics  metrics, SvgElement  child, Date  baseDate, long  inc)
  {
    long duration  = metrics.getDurationMillis ();
    long startTime = metrics.getStartTimeMillis ();
    long endTime   = startTime + duration;
    long  baseMillis = baseDate.getTime ();
    // Example: start 10:17, duration 30 minutes, so the end is 10:47. With large ticks, 10:00 is
    // before the start and skipped, and 10:30 is placed at 13/30, about 0.433, with the label
    // "10:30". With a duration of 0 no tick passes both bounds, so the division is never reached.
    for (; baseMillis <  endTime; baseMillis += inc)
    {
      if (baseMillis >= startTime)
      {
        TransformInfo traInfo = new TransformInfo (
          new double [] { ((double) (baseMillis - startTime)) / duration });
        traInfo.setText (df.format (new Date(baseMillis)));
        
        // Passes null as the node, so ticks never see report data, only the position and the
        // label.
        child.apply (buf, metrics, null, traInfo);
      }
    }
  } // applyTicks ()
  
} // class LegendDimension
