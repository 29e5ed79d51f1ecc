/*
 * Reads the acquisition start date and duration from a report root, and the time-axis legend uses
 * them to place its ticks. The duration is read from the "121142" numeric child under the "121143"
 * child of the root.
 */
package com.dalvelia.renderer.sr.layouter.svg;

import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Root;

import java.util.Date;

public class Metrics
{
// ================================================================================================
// Member
// ================================================================================================
  
  protected Date    startDate;
  protected long    durationMillis;
  
// ================================================================================================
// Ctor
// ================================================================================================
  
  public Metrics(Root  root)
  {
    startDate      = DcmValue.getAcquisitionDate (root.getDcm ());
    // If either coded child is missing, or the inner child is not a Num, the constructor throws
    // and no Metrics object exists.
    Node    acqInfo = root.getChild ("DCM", "121143");
    Num     acqDura = (Num) acqInfo.getChild ("DCM", "121142");
    // The value is taken as seconds and scaled to milliseconds; for example 12.5 gives 12500, and
    // any fraction of a millisecond is cut off by the cast.
    durationMillis = (long) (acqDura.getValue () * 1000.0);
  } // Metrics () for Root
  
  
// ================================================================================================
// Access
// ================================================================================================

  public long    getStartTimeMillis    ()        
  {
    return startDate.getTime (); 
  }
  
  public Date    getStartDate          ()        
  { 
    return startDate; 
  }
  
  public long    getDurationMillis     ()        
  { 
    return durationMillis;    
  }
  
  public double  getMillisPerSample    ()        
  {
    // Returns the constant -1 no matter what the root contained.
    return -1;
  } // getMillisPerSample ()
  
} // class Metrics
