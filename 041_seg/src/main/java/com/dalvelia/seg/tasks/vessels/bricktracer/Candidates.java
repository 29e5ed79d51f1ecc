/*
 * Thins a grid of candidate vessel points by non-maximum suppression. It repeatedly takes the
 * remaining candidate with the highest vesselness and clears a square around it, sized by that
 * candidate's voxel diameter. It keeps the candidate only if enough occupied slots were cleared.
 * The cands array is modified in place.
 */
package com.dalvelia.seg.tasks.vessels.bricktracer;

import com.dalvelia.renderer.vol.IBrickIterator;

import java.util.ArrayList;
import java.util.List;

public class Candidates
{
   public static List<VesselPoint> computeCandidates(IBrickIterator vItr, VesselPoint[] cands, int candsCols)
   {
      List<VesselPoint> vesselPoints = new ArrayList<VesselPoint>();
      
      int xSize = candsCols;
      int ySize = cands.length / candsCols;
      
      double maxVes;
      int maxIdx;
      VesselPoint cand;
      int candX, candY;
      int frX, toX, frY, toY;
      double radUnit;
      int count, cIdx;
      // Each round clears at least the chosen maximum, so the loop ends once no slot holds a
      // positive vesselness.
      while (true)
      {
         // find next highest
         maxVes = 0;
         maxIdx = -1;
         for (int c=0; c<cands.length; c++)
         {
            if (cands[c]==null) continue;
            if (cands[c].vesselness > maxVes)
            {
               maxVes = cands[c].vesselness;
               maxIdx = c;
            }
         }
         if (maxIdx<0) break;
         
         cand = cands[maxIdx];
         
         // check neighborhood
         candX = maxIdx%xSize;
         candY = maxIdx/xSize;
         
         // A voxDiam of 4 gives radUnit 2, so a candidate at column 10 clears columns 8 to 11 (toX
         // is exclusive). With voxDiam 1 the window is column 9 alone, which misses the candidate
         // itself.
         radUnit = cand.voxDiam*0.5;
         frX = (int)Math.max(0, candX-radUnit);
         toX = (int)Math.min(xSize, candX+radUnit);

         frY = (int)Math.max(0, candY-radUnit);
         toY = (int)Math.min(ySize, candY+radUnit);

         count = 0;
         for (int y=frY; y<toY; y++)
         {
            for (int x=frX; x<toX; x++)
            {
               cIdx = x+y*xSize;
               if (cands[cIdx]!=null) count++;

               cands[cIdx] = null;
            }
         }
         // Catches the chosen point when the truncated window missed it, so it is counted once and
         // cannot be picked again.
         if (cands[maxIdx]!=null)
         {
            count++;
            cands[maxIdx] = null;
         }
         
         // Needs more than three occupied slots, the maximum included, so isolated hits are
         // dropped.
         if (count>3)
         {
            vesselPoints.add(cand);
            System.out.println("cand: " + cand);
         }
      }
      
      return vesselPoints;
   }
}
