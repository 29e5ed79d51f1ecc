/*
 * Declares a tracing step that takes criteria, parameters, a brick, a start point and three
 * face-point lists and returns a set of points; VesselBrick.trace propagates only face points
 * found in such a set.
 */
package com.dalvelia.seg.tasks.vessels.bricktracer;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.tasks.vessels.VesselTreeParams;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteria;

import java.util.List;
import java.util.Set;

public interface IVesselBrickDescider
{
   public Set<VesselPoint> trace(VesselCriteria crit, IVolume vol, VesselTreeParams params, VesselBrick veBri, VesselPoint start, List<VesselPoint> right, List<VesselPoint> resetRight, List<VesselPoint> resetTop);
}
