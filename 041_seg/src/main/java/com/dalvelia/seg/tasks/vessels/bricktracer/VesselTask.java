/*
 * Pairs a brick with a point. Tasks order exactly as their points do, so higher vesselness comes
 * first.
 */
package com.dalvelia.seg.tasks.vessels.bricktracer;

public class VesselTask implements Comparable<VesselTask>
{
    public VesselBrick brick;
    public VesselPoint pt;
    
    public VesselTask(VesselBrick brick, VesselPoint pt)
    {
        this.brick  = brick;
        this.pt     = pt;
    }

    @Override
    public int compareTo(VesselTask o)
    {
        return this.pt.compareTo(o.pt);
    }
}
