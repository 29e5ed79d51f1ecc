/*
 * Holds a voxel position together with its vesselness, voxel diameter, raw intensity, owning brick
 * and a path. Points order by descending vesselness.
 */
package com.dalvelia.seg.tasks.vessels.bricktracer;

import java.util.List;

import javax.vecmath.Point3i;
import javax.vecmath.Point4d;

public class VesselPoint extends Point3i implements Comparable<VesselPoint>
{
    public double           vesselness;
    public double           voxDiam;
    protected int           datIntensity;
    public VesselBrick      brick;
    public List<Point4d>    path  ;

    public VesselPoint(double vesselness, double voxDiam, int datIntensity, int x, int y, int z)
    {
        super(x,y,z);
        this.vesselness     = vesselness;
        this.voxDiam        = voxDiam;
        this.datIntensity   = datIntensity;
    }

    @Override
    public int compareTo(VesselPoint o)
    {
        // For example, other 0.8 and this 0.5 give 3000, so this point sorts later. Differences
        // below 0.0001 truncate to 0.
        return (int)((o.vesselness - this.vesselness) * 10000);
    }
}
