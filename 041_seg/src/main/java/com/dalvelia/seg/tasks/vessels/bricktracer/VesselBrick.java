/*
 * Represents one brick of a volume during vessel tracing and holds the candidate start points on
 * three of its faces: bottom (the z plane through its base voxel), left (the x plane) and back
 * (the y plane). process scans each missing face with the vesselness criteria, thins the hits with
 * Candidates and queues a VesselTask for each survivor. trace ensures that the +x, +y and +z
 * neighbours exist in the shared brick array and have scanned their faces, then runs the advanced
 * descider. It then turns each returned face point into a task for the brick on the far side of
 * that face. Bricks are created on demand and shared through that array by brick index.
 */
package com.dalvelia.seg.tasks.vessels.bricktracer;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.BitMaskUtils;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.tasks.vessels.VesselTreeParams;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

public class VesselBrick
{
   /**
    * bIdx is the linear brick index, with x varying fastest, then y, then z, as the neighbour
    * arithmetic in trace shows; vIdx is turned into the brick's base voxel by toVolumePoint.
    */
   public int bIdx, vIdx;
   /**
    * A null list means the face has not been scanned yet, which is what process tests; an empty
    * list means it was scanned with no survivors.
    */
   public List<VesselPoint> bottom, left, back;
   private boolean processed = false;
   private boolean traced = false;
   
   public VesselBrick(int brickIdx, int volumeIdx)
   {
      bIdx = brickIdx;
      vIdx = volumeIdx;
   }
   
   /**
    * Attaching a point by hand also makes the face non-null, so process will not scan it
    * afterwards.
    */
   public void addBottom(VesselPoint pt)
   {
      pt.brick = this;
      
      if (bottom==null) bottom = new ArrayList<VesselPoint>();
      bottom.add(pt);
   }
   
   public void addLeft(VesselPoint pt)
   {
      pt.brick = this;
      
      if (left==null) left = new ArrayList<VesselPoint>();
      left.add(pt);
   }
   
   public void addBack(VesselPoint pt)
   {
      pt.brick = this;
      
      if (back==null) back = new ArrayList<VesselPoint>();
      back.add(pt);
   }
   
   public void process(VesselCriteria crit, IVolume vol, VesselTreeParams params, List<VesselTask> newTasks)
   {
      if (processed) return;

      // base is the brick's lowest-corner voxel, and each face is scanned on the plane through it.
      Point3d base = BitMaskUtils.toVolumePoint(vIdx, vol);
      // Only faces that are still null get scanned, at a fixed 0.3 threshold, so a second process
      // call on the same brick queues no duplicate tasks.
      if (bottom==null) processBottom(crit, vol, params, base, newTasks, 0.3);
      if (left==null) processLeft(crit, vol, params, base, newTasks, 0.3);
      if (back==null) processBack(crit, vol, params, base, newTasks, 0.3);
   }

   private void processBottom(VesselCriteria crit, IVolume vol, VesselTreeParams params, Point3d base, List<VesselTask> newTasks, double minVesselness)
   {
      int xBase = (int)base.x;
      int yBase = (int)base.y;
      int zBase = (int)base.z;
      
      IBrickIterator vItr = vol.getBrickIterator();
      // There is one slot per face voxel, and slots below the threshold stay null; face voxel
      // (3,2) lands in slot 3+2*BrickSize, so Candidates can recover its column and row.
      VesselPoint[] cands = new VesselPoint[IBitMaskBrick.BrickSize*IBitMaskBrick.BrickSize];
      
      int xPos, yPos, val;
      double vesselness;
      for (int y=0; y<IBitMaskBrick.BrickSize; y++)
      {
         for (int x=0; x<IBitMaskBrick.BrickSize; x++)
         {
            xPos = xBase+x; yPos = yBase+y;
            val = vItr.getValue(xPos, yPos, zBase);
            // lastDiameterUnit is read straight after this evaluate call, before any other
            // evaluation.
            vesselness = crit.evaluate(val, xPos,yPos, zBase, 0, 0, 0, 0);
            
            if (vesselness<minVesselness) continue;

            cands[x+y*IBitMaskBrick.BrickSize] = new VesselPoint(
                  vesselness, crit.lastDiameterUnit(), val,
                  xPos, yPos, zBase);
         }
      }
      
      bottom = Candidates.computeCandidates(vItr, cands, IBitMaskBrick.BrickSize);
      
      // Each survivor is tied to this brick and queued as its own task, so the caller traces from
      // every start point found.
      for (int i=0; i<bottom.size(); i++)
      {
         bottom.get(i).brick = this;
         newTasks.add(new VesselTask(this, bottom.get(i)));
      }
      
      handleDebugStartPts(params, vItr, bottom);
   }
   
   private void processLeft(VesselCriteria crit, IVolume vol, VesselTreeParams params, Point3d base, List<VesselTask> newTasks, double minVesselness)
   {
      int xBase = (int)base.x;
      int yBase = (int)base.y;
      int zBase = (int)base.z;
      
      IBrickIterator vItr = vol.getBrickIterator();
      VesselPoint[] cands = new VesselPoint[IBitMaskBrick.BrickSize*IBitMaskBrick.BrickSize];
      
      int zPos, yPos, val;
      double vesselness;
      for (int z=0; z<IBitMaskBrick.BrickSize; z++)   
      {
         for (int y=0; y<IBitMaskBrick.BrickSize; y++)
         {
            zPos = zBase+z; yPos = yBase+y;
            // The left face fixes x at the base and stores y+z*BrickSize, so Candidates sees y as
            // its column and z as its row.
            val = vItr.getValue(xBase, yPos, zPos);
            vesselness = crit.evaluate(val, xBase, yPos, zPos, 0, 0, 0, 0);
            
            if (vesselness<minVesselness) continue;

            cands[y+z*IBitMaskBrick.BrickSize] = new VesselPoint(
                  vesselness, crit.lastDiameterUnit(), val, 
                  xBase, yPos, zPos);
         }
      }

      left = Candidates.computeCandidates(vItr, cands, IBitMaskBrick.BrickSize);
      
      for (int i=0; i<left.size(); i++)
      {
         left.get(i).brick = this;
         newTasks.add(new VesselTask(this, left.get(i)));
      }
      
      handleDebugStartPts(params, vItr, left);
   }

   private void processBack(VesselCriteria crit, IVolume vol, VesselTreeParams params, Point3d base, List<VesselTask> newTasks, double minVesselness)
   {
      int xBase = (int)base.x;
      int yBase = (int)base.y;
      int zBase = (int)base.z;
      
      IBrickIterator vItr = vol.getBrickIterator();
      VesselPoint[] cands = new VesselPoint[IBitMaskBrick.BrickSize*IBitMaskBrick.BrickSize];

      int zPos, xPos, val;
      double vesselness;
      for (int z=0; z<IBitMaskBrick.BrickSize; z++)   
      {
         for (int x=0; x<IBitMaskBrick.BrickSize; x++)
         {
            zPos = zBase+z; xPos = xBase+x;
            // The back face fixes y at the base, with x as the column and z as the row.
            val = vItr.getValue(xPos, yBase, zPos);
            vesselness = crit.evaluate(val, xPos, yBase, zPos, 0, 0, 0, 0);

            if (vesselness<minVesselness) continue;

            cands[x+z*IBitMaskBrick.BrickSize] = new VesselPoint(
                  vesselness, crit.lastDiameterUnit(), val,
                  xPos, yBase, zPos);
         }
      }

      back = Candidates.computeCandidates(vItr, cands, IBitMaskBrick.BrickSize);
      
      for (int i=0; i<back.size(); i++)
      {
         back.get(i).brick = this;
         newTasks.add(new VesselTask(this, back.get(i)));
      }
      
      handleDebugStartPts(params, vItr, back);
   }
   
   /**
    * Returns null once the brick counts as traced; otherwise it returns the tasks created by
    * neighbour scanning and by propagation.
    */
   public List<VesselTask> trace(VesselCriteria crit, IVolume vol, VesselTreeParams params, VesselBrick veBri, VesselPoint orig, VesselBrick[] veBris)
   {
      if (traced) return null;
      
      IBrickIterator vItr = vol.getBrickIterator();
      List<VesselTask> newTasks = new ArrayList<VesselTask>();
      
      List<VesselPoint> riPts = null;
      int riIdx = bIdx+1;
      // Border check covers the upper array bound and the last brick of a row, which has no +x
      // neighbour.
      if (riIdx < veBris.length && riIdx % vItr.getXBricks() != 0)
      {
         VesselBrick br = veBris[riIdx];
         // A missing neighbour is created and stored in the shared array, so later traces reuse it
         // together with its face lists.
         if (br==null) veBris[riIdx] = 
            br = new VesselBrick(riIdx, BitMaskUtils.toVolumeBase(vItr, riIdx));
         
         br.process(crit, vol, params, newTasks);
         // The neighbour's left face is this brick's right face, so its candidates are where a
         // vessel would leave through +x.
         riPts = br.left;
      }
      
      List<VesselPoint> frPts = null;
      int frIdx = bIdx+vItr.getXBricks();
      // (bIdx / XBricks) % YBricks is the brick's row within its z layer, and the last row has no
      // +y neighbour; with 4x3 bricks per layer, brick 9 is in row 2 and gets none.
      if (frIdx<veBris.length && (bIdx / vItr.getXBricks()) % vItr.getYBricks() != vItr.getYBricks()-1)
      {
         VesselBrick br = veBris[frIdx];
         if (br==null) veBris[frIdx] = 
            br = new VesselBrick(frIdx, BitMaskUtils.toVolumeBase(vItr, frIdx));
         
         br.process(crit, vol, params, newTasks);
         frPts = br.back;
      }
      
      List<VesselPoint> tpPts = null;
      int tpIdx = bIdx+vItr.getXBricks()*vItr.getYBricks();
      // The +z step relies only on the array bound, since the index of a brick in the top layer
      // plus a full layer runs past the end.
      if (tpIdx<veBris.length)
      {
         VesselBrick br = veBris[tpIdx];
         if (br==null) veBris[tpIdx] =  
            br = new VesselBrick(tpIdx, BitMaskUtils.toVolumeBase(vItr, tpIdx));

         br.process(crit, vol, params, newTasks);
         tpPts = br.bottom;
      }
      
      // veBri's own faces are scanned after the three neighbours, and any new start points join
      // the same task list.
      veBri.process(crit, vol, params, newTasks);
      
      // The three neighbour face lists are passed in, and the returned set decides which face
      // points are propagated below.
      Set<VesselPoint> filtered = new VesselBrickDesciderAdvanced().trace(crit, vol, params, this, orig, riPts,  frPts, tpPts);
      
      // Left, back and bottom points cross into the -x, -y and -z neighbours. In the first column
      // or row the index is -1, and in the first layer the -z index is negative, so propagate
      // skips them.
      propagate(vItr, veBris, filtered, left,   bIdx % vItr.getXBricks()==0 ? -1 : bIdx-1, newTasks);
      propagate(vItr, veBris, filtered, back,   (bIdx / vItr.getXBricks()) % vItr.getYBricks()==0 ? -1 : bIdx-vItr.getXBricks(), newTasks);
      propagate(vItr, veBris, filtered, bottom, bIdx-vItr.getXBricks()*vItr.getYBricks(), newTasks);
      
      // riPts and frPts stay null when the border checks above failed, so these unchecked indices
      // never reach a brick in the next row.
      propagate(vItr, veBris, filtered, riPts,  bIdx+1,                               newTasks);
      propagate(vItr, veBris, filtered, frPts,  bIdx+vItr.getXBricks(),               newTasks);
      propagate(vItr, veBris, filtered, tpPts,  bIdx+vItr.getXBricks()*vItr.getYBricks(), newTasks);
      
      return newTasks;
   }
   
   /**
    * Creates a task in brick idx for each point of vePts that is in filtered. Null lists and
    * out-of-range indices do nothing, and the target brick is created only once a point passes.
    */
   private static void propagate(IBrickIterator vItr, VesselBrick[] veBris, Set<VesselPoint> filtered, List<VesselPoint> vePts, int idx, List<VesselTask> newTasks)
   {
      if (vePts==null) return;
      if (idx < 0 || idx>=veBris.length) return;
      
      VesselPoint pt;
      VesselBrick br;
      for (int i=0; i<vePts.size(); i++)
      {
         pt = vePts.get(i);
         if (!filtered.contains(pt)) continue;
         
         br = veBris[idx];
         if (br==null) veBris[idx] =  
            br = new VesselBrick(idx, BitMaskUtils.toVolumeBase(vItr, idx));
         
         newTasks.add(new VesselTask(br, pt));
      }
   }
  
   /**
    * Draws debug marks for start points: a 4x4 mark per point into the mask stored as "dbg-stPts",
    * and a filled disc of radius voxDiam/2 into the mask stored as "dbg-stRds". Each is drawn only
    * if that mask was registered through debugMask.
    */
   private void handleDebugStartPts(VesselTreeParams params, IBrickIterator vItr, List<VesselPoint> pts)
   {
      if (params.dbg==null) return;
      
      IBitMask bmPt = (IBitMask)params.dbg.get("dbg-stPts");
      IBitMask bmRd = (IBitMask)params.dbg.get("dbg-stRds");
      
      if (bmPt==null && bmRd==null) return;

      int xSize = vItr.getXSize();
      int ySize = vItr.getYSize();

      IBitMaskBrickIterator bmPtItr = bmPt==null ? null : bmPt.getBrickIterator();
      IBitMaskBrickIterator bmRdItr = bmRd==null ? null : bmRd.getBrickIterator();
      VesselPoint startPt;
      
      Iterator<VesselPoint> itr = pts.iterator();
      
      int candX, candY, candZ;
      double radUnit;
      int frX, toX, frY, toY;
      double radSq;
      double dX, dY, d;
      while (itr.hasNext())
      {
         startPt = itr.next();
         
         candX = startPt.x;
         candY = startPt.y;
         candZ = startPt.z;
         radUnit = startPt.voxDiam*0.5;
         
         // The disc lies in the x-y plane at the point's z, whatever face the point came from. A
         // voxDiam of 6 gives radSq 9, so around (10,10) voxel (12,12) is set, while (13,10) falls
         // outside the exclusive window.
         frX = (int)Math.max(0, candX-radUnit);
         toX = (int)Math.min(xSize, candX+radUnit);
         
         frY = (int)Math.max(0, candY-radUnit);
         toY = (int)Math.min(ySize, candY+radUnit);
         
         radSq = radUnit*radUnit;
         
         if (bmPtItr!=null) 
            BitMaskUtils.set4x4(bmPtItr, candX, candY, candZ);
         
         if (bmRdItr==null) continue;
         for (int y=frY; y<toY; y++)
         {
            for (int x=frX; x<toX; x++)
            {
               dX = x-candX;
               dY = y-candY;
               d = (dX*dX + dY*dY);
               if (d>radSq) continue;
               
               bmRdItr.setValue(x, y, candZ, true);
            }
         }
      }
   }
}
