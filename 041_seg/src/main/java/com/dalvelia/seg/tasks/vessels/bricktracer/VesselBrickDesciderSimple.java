/*
 * Accepts every candidate exit point of a brick without filtering. It merges the three lists
 * passed in with the brick's left, back and bottom lists into one set and returns that set. The
 * only per-point work is drawing a debug curve from the origin to each point when a "dbg-paths"
 * mask exists. The crit argument and path costs play no part in the result.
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

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

/* =========================================================
 * ==== This algorithm just adds all opened brick points ===
 * ====              to the seed points.                 ===
 * ==== 1. No shortcut paths are analyzed                ===
 * ==== 2. No path costs are analyzed                    ===
 * ==== 3. i.e. Go with the flow ;)                      ===
 * ========================================================= */
public class VesselBrickDesciderSimple implements IVesselBrickDescider
{
    @Override
    public Set<VesselPoint> trace(VesselCriteria crit, IVolume vol, VesselTreeParams params, VesselBrick brick, VesselPoint orig, 
            List<VesselPoint> riPts, List<VesselPoint> frPts, List<VesselPoint> tpPts)
    {
        List<VesselPoint>   left   = brick.left;
        List<VesselPoint>   back   = brick.back;
        List<VesselPoint>   bottom = brick.bottom;
        Set<VesselPoint>    pts    = new HashSet<VesselPoint>();
        if (riPts != null) {pts.addAll(riPts);}
        if (frPts != null) {pts.addAll(frPts);}
        if (tpPts != null) {pts.addAll(tpPts);}
        if (left  != null) {pts.addAll(left);}
        if (back  != null) {pts.addAll(back);}
        if (bottom!= null) {pts.addAll(bottom);}
        Iterator<VesselPoint> itr    = pts.iterator();
        while(itr.hasNext())
        {
           VesselPoint pt = itr.next();
           // A fresh volume brick iterator is fetched for each point. The call does nothing unless
           // the debug paths mask exists.
           handleDbgPaths(params, vol.getBrickIterator(), brick.vIdx, orig, pt);
        }
        return pts;
    }

    /**
     * Draws a quadratic curve into the "dbg-paths" mask, from 'from' through the pull of the brick
     * centre toward 'to', marking a small block at each of 100 samples. It returns early when
     * there is no debug map or no mask under that key.
     */
    public static void handleDbgPaths(VesselTreeParams params, IBrickIterator vItr, int vIdx, VesselPoint from, VesselPoint to)
    {
        if (params.dbg  == null) {return;}
        IBitMask bm     = (IBitMask)params.dbg.get("dbg-paths");
        if (bm == null) {return;}
        IBitMaskBrickIterator bmItr = bm.getBrickIterator();
        // The centre is the brick's volume origin plus half a brick on each axis, using integer
        // division of BrickSize.
        Point3d ctr    = BitMaskUtils.toVolumePoint(vIdx, vItr);
        ctr.x         += IBitMaskBrick.BrickSize / 2;
        ctr.y         += IBitMaskBrick.BrickSize / 2;
        ctr.z         += IBitMaskBrick.BrickSize / 2;
        int cnt        = 100;
        double x,y,z, alpha;
        double x1,x2, y1,y2, z1,z2;
        
        // quadratic curve from 'from' over the brick center to 'to'
        for(int i=0; i<cnt; i++)
        {
            // Alpha runs from 1.0 down to 0.01, never reaching 0. At i=0 the sample equals 'from',
            // and the last sample stops just short of 'to'. At i=50 (alpha 0.5) the sample is 0.25
            // from + 0.5 centre + 0.25 to.
            alpha = ((double)(cnt-i)) / cnt;
            x1  = alpha * from.x + (1-alpha) * ctr.x;
            y1  = alpha * from.y + (1-alpha) * ctr.y;
            z1  = alpha * from.z + (1-alpha) * ctr.z;
            
            x2  = alpha * ctr.x + (1-alpha) * to.x;
            y2  = alpha * ctr.y + (1-alpha) * to.y;
            z2  = alpha * ctr.z + (1-alpha) * to.z;
            x  = alpha * x1 + (1-alpha) * x2;
            y  = alpha * y1 + (1-alpha) * y2;
            z  = alpha * z1 + (1-alpha) * z2;
            
            BitMaskUtils.set4x4(bmItr, (int)x, (int)y, (int)z);
        }
    }
}
