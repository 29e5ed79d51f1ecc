package com.dalvelia.seg.tasks.vessels;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.BitMaskUtils;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.bitmask.BitMaskBrick;
import com.dalvelia.seg.tasks.mask.CloneBitMask;
import com.dalvelia.seg.tasks.morpho.Dilation;
import com.dalvelia.seg.tasks.subtract.Subtract;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteria;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteriaStat;
import com.dalvelia.seg.tasks.vessels.spheretracer.TreeCostSphere;
import com.dalvelia.seg.tasks.vessels.spheretracer.VesselBrickDesciderSphere;
import com.dalvelia.seg.tasks.vessels.tracker.MinCostFinder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Point4d;

/**
 * Find small vessels branches by longer traces through the datasets at
 * promising points of the vessel hull.
 *
 * Tasks:
 *  - Find potential points at the boundary of the vessel tree
 *  - For each of those points, trace a path inside the vessel tree.
 *  - Evaluate the path.
 */
public class ExpandVesselTree {

  /** Volume. */
  protected IVolume vol;

  /**
   * Smallest spacing of vol.
   */
  private double minSpacing;

  /**
   * Maximum diameter to evaluate in samples.
   */
  private double maxDiamSam;

  /**
   * All voxels with value lower are irrelevant.
   */
  private int minVal;

  /**
   * All voxels with value higher are irrelevant.
   */
  private int maxVal;


  /**
   * Constructor.
   */
  public ExpandVesselTree(IVolume vol) {
    this.vol = vol;

    minSpacing =
      Math.min(vol.getXSpacing(),
               Math.min(vol.getYSpacing(), vol.getZSpacing()));

    double maxDiamMM = 10;
    // Uses at least 10 mm, converted to samples along the finest axis, e.g. 10 mm at 0.5 mm
    // spacing gives 20 samples.
    maxDiamSam = Math.max(maxDiamMM, 10) / minSpacing;
  }


  public void perform(IBitMask vesCenter, IBitMask vesHull, IBitMask bones,
                      VesselTreeParams params) {
    // Both HU limits are converted to stored data values once per call, before expand reads them.
    minVal = (int)vol.getValueTrafo().lo2da(params.minHU);
    maxVal = (int)vol.getValueTrafo().lo2da(params.maxHU);


    IBrickIterator vItr = vol.getBrickIterator();
    VesselCriteriaStat crit = new VesselCriteriaStat(vol);

    // Debug trace
    IBitMask dbg = null;
    if (params.dbg != null)
      dbg = (IBitMask)params.dbg.get("dbg-expnd");
    IBitMaskBrickIterator dItr = null;
    if (dbg != null)
      dItr = dbg.getBrickIterator();


    // Create a border around the vesselHull, excluding the immediate
    // neighbours of the hull.
    IBitMask border = new CloneBitMask().perform(vesHull, "border");
    // The first dilation covers the hull plus its direct neighbours; this ring is kept as invalid.
    border = new Dilation(1,1,1).perform(border);

    IBitMask invalid = new CloneBitMask().perform(border, "invalid");
    // The second dilation grows one voxel further, and subtracting invalid leaves a one-voxel
    // shell at distance two from the hull.
    border = new Dilation(1,1,1).perform(border);
    new Subtract().perform(border, invalid);


    List<Point4d> points = new LinkedList<>();

    // Find promising points.
    // Condition 1: on the border of the vesselHull
    IBitMaskBrickIterator bItr = border.getBrickIterator();
    while (bItr.hasNextVisibleBrick()) {
      int bBrk = bItr.nextVisibleBrickIdx();
      int volBase = BitMaskUtils.toVolumeBase(border, bBrk, vol);

      // nextVisibleIdx returns -1 once the current brick has no more set voxels.
      for (int bIdx = bItr.nextVisibleIdx(); bIdx != -1;
           bIdx = bItr.nextVisibleIdx()) {

        Point4d valid = computeRadius(crit, vItr, volBase, bIdx);
        if (valid != null) {

          if (dItr != null) {
            IBitMaskBrick brick = dItr.getBrick(bBrk);
            if (brick.getType() == 0) {
              // The debug brick is created only when the first candidate in an empty brick is
              // found.
              dItr.setBrick(bBrk, brick = new BitMaskBrick(1, false));
            }
            brick.set(bIdx);
          }

          points.add(valid);
        }
      }
    }

    System.out.println(points.size());

    Iterator<Point4d> itr = points.iterator();
    while (itr.hasNext()) {
      // Candidates are traced one by one with the immediate hull neighbourhood as the mask passed
      // on.
      expand(itr.next(), params, invalid);
    }

  }


  /**
   * Check a point and return the estimated diameter at this point.
   * @param vItr Volume iterator.
   * @param volBase Base offset of the volume brick
   * @param bitIdx Local index inside the volume brick
   * @return If valid point candidate P(x,y,z,r). Otherwise null.
   */
  protected Point4d computeRadius(VesselCriteriaStat crit,
                                  IBrickIterator vItr,
                                  int volBase, int bitIdx) {

    int volIdx = volBase + BitMaskUtils.toVolumeOffset(bitIdx, vol);
    // Decomposes a linear index into x, y, z with x varying fastest, e.g. in a 512 by 512 grid
    // index 262657 gives (1, 1, 1).
    int xPos = volIdx % vol.getXSize();
    volIdx /= vol.getXSize();
    int yPos = volIdx % vol.getYSize();
    volIdx /= vol.getYSize();
    int zPos = volIdx;

    int val = vItr.getValue(xPos, yPos, zPos);

    // The reference value is set 50 below the seed voxel value.
    crit.initPass(maxDiamSam, val - 50, 0.22, false);
    double radius = crit.evaluate(val, xPos,yPos,zPos, 0, 0,0,0);
    // Only points with an estimated radius above 1.5 become candidates.
    if (radius > 1.5) {
      return new Point4d(xPos, yPos, zPos, radius);
    }

    return null;
  }


  protected void expand(Point4d pt, VesselTreeParams params,
                        IBitMask vHull) {

    IBitMask compMask =
      VesselBrickDesciderSphere.resolve(vol, params, "dbg-compu",
                                        "compu");
    IBitMask debuMask =
      VesselBrickDesciderSphere.resolve(vol, params, "dbg-trace",
                                        null);
    IBitMask pathMask =
      VesselBrickDesciderSphere.resolve(vol, params, "dbg-paths",
                                        null);


    VesselBrickDesciderSphere.fillShortMask(vol, compMask,
                                            new Point3i((int)pt.x, (int)pt.y,
                                                        (int)pt.z), pt.w);

    IBrickIterator vItr = vol.getBrickIterator();
    VesselCriteria crit =
      new VesselCriteria(vol, params.minHU, params.maxHU, params.difHU,
                         pt.w * vol.getXSpacing(), params.vesselnessTol,
                         params.vesselnessRng, 2);
    TreeCostSphere cost =
      new TreeCostSphere(vol, crit, minVal,
                         vItr.getValue((int)pt.x, (int)pt.y, (int)pt.z),
                         maxVal, compMask, vHull, debuMask);


    MinCostFinder finder = new MinCostFinder(vol, cost);

    finder.setRootPoint(new Point3d(pt.x, pt.y, pt.z));


    // The destination is set to the origin and the shortest destination is cleared before each
    // search, so a result from an earlier point is not reused.
    cost.setDest(new Point3i(0,0,0));
    cost.clearDestShort();
    finder.computePath(cost);

    Point3i best = cost.getDestShort();
    if (best == null)
      return;

    List<Point3d> path = finder.hasPath(new Point3d(best.x, best.y, best.z));
    if (path == null)
      return;

    // We got a valid solution
    List<Point4d> pathDiam = new ArrayList<>();
    double avgVesselness =
      VesselBrickDesciderSphere.averageVesselness(vol, crit, path, pathDiam);

    // Paths whose average vesselness is below 0.5 are dropped.
    if (avgVesselness < 0.5)
      return;

    System.out.println("found");

    if (pathMask != null) {
      // Path points are written only when a path debug mask is supplied.
      IBitMaskBrickIterator pItr = pathMask.getBrickIterator();
      for (int i = 0; i < pathDiam.size(); i++) {
        Point4d p = pathDiam.get(i);
        pItr.setValue((int)p.x, (int)p.y, (int)p.z, true);
      }
      return;
    }

  }

}
