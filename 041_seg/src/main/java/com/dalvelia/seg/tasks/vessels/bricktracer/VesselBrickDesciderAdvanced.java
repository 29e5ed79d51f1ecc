/*
 * Decides which candidate exit points of a brick stay connected to the origin point. It gathers
 * the candidates from the three lists passed in and from the brick's own left, back and bottom
 * lists. For each candidate it runs a minimum-cost path search from the origin, limited by a mask
 * near the origin. It drops candidates with no path or a low average vesselness along the path. If
 * exactly one point survives, it may add the cost model's shortest destination as a second exit
 * and file it into a face list. Debug masks are read from params.dbg only when present.
 */
package com.dalvelia.seg.tasks.vessels.bricktracer;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.BitMaskUtils;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.bitmask.BitMask;
import com.dalvelia.seg.bitmask.BitMaskBrick;
import com.dalvelia.seg.tasks.fill.Clear;
import com.dalvelia.seg.tasks.fill.GeoSphere;
import com.dalvelia.seg.tasks.mask.CreateBitMask;
import com.dalvelia.seg.tasks.merge.Merge;
import com.dalvelia.seg.tasks.vessels.VesselTreeParams;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteria;
import com.dalvelia.seg.tasks.vessels.tracker.MinCostFinder;
import com.dalvelia.seg.tasks.vessels.treetracer.TreeCostBrick;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

public class VesselBrickDesciderAdvanced implements IVesselBrickDescider
{
    @Override
    public Set<VesselPoint> trace(VesselCriteria crit, IVolume vol, VesselTreeParams params, VesselBrick brick, VesselPoint orig, 
            List<VesselPoint> riPts, List<VesselPoint> frPts, List<VesselPoint> tpPts)
    {
        // The HU bounds are converted into raw data values through the volume's value transform,
        // so the cost object compares stored voxel values.
        int minVal          = (int) vol.getValueTrafo().lo2da(params.minHU);
        int maxVal          = (int) vol.getValueTrafo().lo2da(params.maxHU);
        // Each debug mask is null when params.dbg is null or has no entry under that key, and
        // every later use checks for null.
        IBitMask     debugMask    = params.dbg != null ? (IBitMask)params.dbg.get("dbg-value") : null;
        IBitMask     pathMask     = params.dbg != null ? (IBitMask)params.dbg.get("dbg-paths") : null;
        IBitMask     compMask     = params.dbg != null ? (IBitMask)params.dbg.get("dbg-compu") : null;
        IBitMask     shortMask    = createShortMask(vol, brick.bIdx, orig);
        if (compMask != null) {new Merge().perform(compMask, shortMask);}
        // The value mask is cleared so it starts empty for this brick before it is handed to the
        // cost object.
        if (debugMask != null) {new Clear().perform(debugMask);}
        // The path criteria use a radius of half the origin's voxel diameter times the x spacing;
        // for example, voxDiam 6 and spacing 0.5 give 1.5.
        VesselCriteria critPath   = new VesselCriteria(vol, params.minHU, params.maxHU, params.difHU, (orig.voxDiam * vol.getXSpacing()) * 0.5, 
                                                      params.vesselnessTol, params.vesselnessRng, 2);
        TreeCostBrick  cost       = new TreeCostBrick(vol, critPath, minVal, orig.datIntensity, maxVal, brick.bIdx, shortMask, debugMask);
        MinCostFinder  finder     = new MinCostFinder(vol, cost);
        finder.setRootPoint(new Point3d(orig.x, orig.y, orig.z));
        List<VesselPoint>   left   = brick.left;
        List<VesselPoint>   back   = brick.back;
        List<VesselPoint>   bottom = brick.bottom;
        // Points with equal coordinates collapse into one entry, because Point3i equality compares
        // x, y and z.
        Set<VesselPoint>    pts    = new HashSet<VesselPoint>();
        if (riPts != null) {pts.addAll(riPts);}
        if (frPts != null) {pts.addAll(frPts);}
        if (tpPts != null) {pts.addAll(tpPts);}
        if (left  != null) {pts.addAll(left);}
        if (back  != null) {pts.addAll(back);}
        if (bottom!= null) {pts.addAll(bottom);}
        // Removals are collected and applied after the loop, so the set is not changed while it is
        // being iterated.
        List<VesselPoint>   toRemove = new ArrayList<VesselPoint>();
        Iterator<VesselPoint> itr    = pts.iterator();
        while(itr.hasNext())
        {
            VesselPoint pt       = itr.next();
            // The origin is skipped by identity, since a path from the origin to itself is not
            // traced.
            if (pt == orig) {continue;}
            cost.setDest(pt);
            // The same finder and cost object are reused, so setDest must come before each
            // computePath.
            List<Point3d> path = finder.computePath(cost);
            if(path == null)
            {
                toRemove.add(pt);
            }
            else
            {
                double     avgVesselness = averageVesselness(critPath, path);
                System.out.println(orig + " -> " + pt + " avgVess: " + avgVesselness);   
                // Candidates whose mean vesselness along the path is below 0.3 are dropped even
                // though a path exists.
                if (avgVesselness < 0.3) 
                {
                    toRemove.add(pt);
                }
                else if(pathMask != null) 
                {
                    IBitMaskBrickIterator dItr  = pathMask.getBrickIterator();
                    for(int j=0; j<path.size(); j++) 
                    {
                        Point3d pp  = path.get(j);
                        // Path coordinates are truncated to ints before the voxel is marked.
                        dItr.setValue((int)pp.x, (int)pp.y, (int)pp.z, true);
                    }
                }
            }
        }
        pts.removeAll(toRemove);
        // only one exit left: try to attach the shortest reachable point as an additional exit
        if (pts.size() == 1) 
        {
            // If the cost object holds no shortest destination yet, one more search toward (0,0,0)
            // is run and getDestShort is read again.
            Point3i nonTargeted = cost.getDestShort();
            if (nonTargeted == null) {cost.setDest(new Point3i(0, 0, 0));finder.computePath(cost);nonTargeted = cost.getDestShort();}
            if (nonTargeted != null) 
            {
                boolean  alreadyCovered = false;
                Iterator<VesselPoint> itr1 = pts.iterator();
                while(itr1.hasNext() && alreadyCovered == false)
                {
                    VesselPoint pt    = itr1.next();
                    // The distance is measured in voxels, with only the z offset scaled; for
                    // example, offsets (3,4,0) give 5, and dz 2 with zScale 2 adds 16 under the
                    // root.
                    double dX = nonTargeted.x - pt.x;
                    double dY = nonTargeted.y - pt.y;
                    double dZ = nonTargeted.z - pt.z;
                    dX  *= dX;
                    dY  *= dY;
                    dZ  *= dZ;
                    dZ   = dZ * vol.getZScale() * vol.getZScale();
                    double dist = Math.sqrt(dX+dY+dZ);
                    // The point counts as already covered when it lies within half the diameter of
                    // an existing point.
                    if (dist < (pt.voxDiam * 0.5))
                    {
                        alreadyCovered = true;
                    }
                }
                if (alreadyCovered == false)
                {
                    int x = nonTargeted.x;
                    int y = nonTargeted.y;
                    int z = nonTargeted.z;
                    IBrickIterator vItr = vol.getBrickIterator();
                    // The caller's criteria are used here, not critPath, and evaluate must run
                    // before lastDiameterUnit so the diameter matches this voxel.
                    double vesselness     = crit.evaluate(vItr.getValue(x, y, z), x, y, z, 0, 0, 0, 0);
                    if (vesselness > 0.65)
                    {
                        System.out.println("added shortest" + " ("+x+" / "+y+ " / " + z+") " + vesselness);
                        VesselPoint vp =  new VesselPoint(vesselness, crit.lastDiameterUnit(), vItr.getValue(x, y, z), x, y, z);
                        hookIn(vp, pts, brick.bIdx, vItr, left, riPts, back, frPts, bottom, tpPts);   
                    }
                    else
                    {
                        // When the single voxel scores 0.65 or less, the whole path to it is
                        // judged instead. The new point still stores the single-voxel vesselness.
                        List<Point3d> path = finder.hasPath(new Point3d(nonTargeted.x, nonTargeted.y, nonTargeted.z));
                        double     avgVesselness = averageVesselness(crit, path);
                        if (avgVesselness > 0.3)
                        {
                            System.out.println("added shortest (2)" + " ("+x+" / "+y+ " / " + z+") " + avgVesselness);
                            VesselPoint vp =  new VesselPoint(vesselness, crit.lastDiameterUnit(), vItr.getValue(x, y, z), x, y, z);
                            hookIn(vp, pts, brick.bIdx, vItr, left, riPts, back, frPts, bottom, tpPts);   
                        }
                    }
                }
            }
        }
        // Once tracing finishes, this brick's slot in the computation mask is replaced by a full
        // brick.
        if (compMask != null) {compMask.getBrickIterator().setBrick(brick.bIdx, BitMask.createFullBrick());}
        return pts;
    }

    /**
     * Builds a new "short-path" mask in which only brick bIdx holds a fixed pattern. It then draws
     * a GeoSphere around the origin with size max(voxDiam, 4); for example, voxDiam 2.5 gives 4.
     */
    private IBitMask createShortMask(IVolume vol, int bIdx, VesselPoint orig)
    {
        IBitMask bm    = new CreateBitMask().perform(vol, "short-path");
        IBitMaskBrickIterator bmItr = bm.getBrickIterator();
        BitMaskBrick bb= new BitMaskBrick(1, false);
        int[]        msk = bb.getMask();
        // Words from index BrickSize onward that are not multiples of BrickSize are set to -2. The
        // first BrickSize words and every BrickSize-th word keep their initial value.
        for(int i=IBitMaskBrick.BrickSize; i < msk.length; i++) {if (i % IBitMaskBrick.BrickSize != 0) {msk[i] = -2;};}
        bmItr.setBrick(bIdx, bb);
        new GeoSphere(vol).perform(bmItr , orig.x, orig.y, orig.z, Math.max(orig.voxDiam, 4));
        return bm;
    }

    /**
     * Returns 0 for a null or empty path; otherwise it returns the mean of crit.evaluate over
     * every path point.
     */
    private double averageVesselness(VesselCriteria crit, List<Point3d> path)
    {
        if (path == null || path.isEmpty() == true) return 0;
        double sum = 0;
        for(int i=0; i<path.size(); i++) {Point3d pt=path.get(i);sum += crit.evaluate(pt.x, pt.y, pt.z, 0, 0, 0, 0);}
        return sum / path.size();
    }

    /**
     * Adds vp to pts and files it into one face list, checking x first, then y, then z for a
     * brick-boundary coordinate. A point on the boundary of brick bIdx goes to the left, back or
     * bottom list; otherwise it goes to the right, front or top list. A point with both x and y on
     * a boundary is therefore filed by x only.
     */
    private void hookIn(VesselPoint vp, Set<VesselPoint> pts, int bIdx, IBrickIterator vItr, List<VesselPoint> lePts, List<VesselPoint> riPts, List<VesselPoint> baPts, List<VesselPoint> frPts, List<VesselPoint> boPts, List<VesselPoint> tpPts)
    {
        pts.add(vp);
        boolean same = BitMaskUtils.toBitMaskBase(vItr, vp.x, vp.y, vp.z) == bIdx;
        if (vp.x % IBitMaskBrick.BrickSize == 0)
        {
            if (same == true) {lePts.add(vp);} else {riPts.add(vp);}
        }
        else if (vp.y % IBitMaskBrick.BrickSize == 0)
        {
            if (same == true) {baPts.add(vp);} else {frPts.add(vp);}
        }
        else if (vp.z % IBitMaskBrick.BrickSize == 0)
        {
            if (same == true) {boPts.add(vp);} else {tpPts.add(vp);}
        }
        else
        {
            // When no coordinate lies on a boundary, the point stays in pts but is in no face
            // list.
            System.out.println("error");
        }
    }
}
