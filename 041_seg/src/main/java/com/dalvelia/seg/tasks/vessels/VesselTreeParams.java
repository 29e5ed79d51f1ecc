/*
 * Holds the tuning values for vessel tracing as public mutable fields with defaults. It also keeps
 * a debug map that debugMask fills lazily with named masks, so that tracing code can look them up
 * by name.
 */
package com.dalvelia.seg.tasks.vessels;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.MaskVisualProperties;
import com.dalvelia.seg.tasks.mask.CreateBitMask;
import com.dalvelia.seg.tasks.mask.StoreBitMask;

import java.util.HashMap;
import java.util.Map;

public class VesselTreeParams
{
   /**
    * Stays null until the first debugMask call; VesselBrick skips all of its debug drawing while
    * this is null.
    */
   public Map<String, Object> dbg;
   
   public int sliceBoundary = 5;
   public int sliceGap = 25;
   
   public int minHU = 75;
   public int maxHU = 600;
   public int difHU = 125;
   // start
   public double minDia = 3;
   public double vesselnessTol = 0.5;
   public double vesselnessRng = 0.2;
   
   public int maxStartPts = 12;
   // BT
   public double minVesselness = 0.65;
   public int iterations = 50000;
   public int minEdgeCount = 2;
   public double minPathVesselness1 = 0.15;
   public double minPathVesselness2 = 0.25;
   
   public void debugMask(IVolume vol, String name, double alpha, int red, int green, int blue)
   {
      // The mask is created, coloured and stored in the volume before it is recorded, so a
      // repeated name replaces the earlier map entry.
      IBitMask mask = new CreateBitMask().perform(vol, name);
      mask.setProperties(new MaskVisualProperties((float)alpha, red, green, blue));
      new StoreBitMask().perform(vol, mask);
      
      if (dbg==null) dbg = new HashMap<String, Object>();
      
      dbg.put(name, mask);
   }
}
