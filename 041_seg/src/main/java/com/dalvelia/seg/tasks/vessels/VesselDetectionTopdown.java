package com.dalvelia.seg.tasks.vessels;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.BitMaskUtils;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.bitmask.BitMaskFactory;
import com.dalvelia.seg.dbg.DbgTmpMasks;
import com.dalvelia.seg.progress.Progressable;
import com.dalvelia.seg.tasks.debug.MaskInfo;
import com.dalvelia.seg.tasks.fill.Clear;
import com.dalvelia.seg.tasks.fill.GeoSphere;
import com.dalvelia.seg.tasks.mask.CloneBitMask;
import com.dalvelia.seg.tasks.mask.CreateBitMask;
import com.dalvelia.seg.tasks.merge.Merge;
import com.dalvelia.seg.tasks.merge.MergeAnd;
import com.dalvelia.seg.tasks.morpho.Erosion;
import com.dalvelia.seg.tasks.objects.LabelObjects;
import com.dalvelia.seg.tasks.subtract.Subtract;
import com.dalvelia.seg.tasks.threshold.Threshold;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteriaStat;
import com.dalvelia.seg.tasks.vessels.topdown.CenterPointCriteria;
import com.dalvelia.seg.tasks.vessels.topdown.CenterPointInfo;
import com.dalvelia.seg.tasks.vessels.topdown.VesselnessFilterAdaptive;

import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Point4d;

/**
 * Detect vessel tree voxels.
 *
 * Algorithm:
 *
 * (1) Create a base mask of voxels with suitable intensities.
 *
 * (2) Erode it by minDiam / 2 to get the valid mask.
 *
 * (3) Detect vessel center points with an adaptive vesselness filter.
 *
 * (4) Fill spheres around the center points into the hull and keep only the
 *     labelled objects accepted by the center point criteria.
 */
public class VesselDetectionTopdown {

  /** Volume. */
  protected IVolume vol;

  /** Minimum vessel diameter in mm. */
  protected double minDiam;

  /** Maximum vessel diameter in mm. */
  protected double maxDiam;

  /** Minimum tree hint threshold in DA. */
  protected int minIntensity;

  /** Maximum tree hint threshold in DA. */
  protected int maxIntensity;


  public VesselDetectionTopdown(IVolume vol, double minDiam,
                           double maxDiam, int minIntensity, int maxIntensity) {
    this.vol = vol;
    this.minDiam = minDiam;
    this.maxDiam = maxDiam;

    this.minIntensity = (int)vol.getValueTrafo().lo2da(minIntensity);
    this.maxIntensity = (int)vol.getValueTrafo().lo2da(maxIntensity);
  }


  /**
   * Perform all operations.
   *
   * @param vt Vessel tree, which will be modified.
   * @param params Parameter for the algorithm.
   *
   * @return vt.vesselCenter.
   */
  public IBitMask perform(VesselTree vt, IBitMask invalid, String name, Progressable progr,
                          VesselTreeParams params) {

    // When stored debug masks for both center and hull exist, detection is skipped and they are
    // used instead.
    if (debugRead(params, vol, vt.getVesselCenter(), vt.getVesselHull()))
      return vt.getVesselCenter();

    // The base mask. It is copied to valid, which is eroded afterwards.
    IBitMask base = createBaseMask();

    List<Point4d> centerPoints = new LinkedList<>();
    IBitMask centerMask = BitMaskFactory.getInstance().createBitMask("centers", vol);
    VesselnessFilterAdaptive filter = new VesselnessFilterAdaptive(vol, minIntensity);


    // Detect mask of valid voxels, eroded by minDiamMM / 2.
    double minDiamMM = this.minDiam;
    double maxDiamMM = this.maxDiam;

    System.out.println("Diam detection: "+minDiamMM+" - "+maxDiamMM);


    IBitMask valid = createValidMask(minDiamMM, base, params);
    // Voxels in invalid are excluded before smoothing is checked and filtering runs.
    if (invalid != null)
      new Subtract().perform(valid, invalid);

    boolean smoothing = checkSmoothingRequired(valid);

    System.out.println("Count: " + valid.size());
    filter.filter(valid,
                  maxDiamMM,
                  null,
                  centerMask,
                  centerPoints,
                  smoothing, 0.17);


    System.out.println("Hull: " + vt.getVesselHull().size() + " Center: " +
                       centerMask.size());
    removeNoise(centerMask, vt.getVesselCenter(), vt.getVesselHull(),
                centerPoints, filter.getCriteria(), params);

    cleanVesselTree(vt, filter.getCriteria());

    System.out.println("FINISHED");
    
    debugWrite(params, vt.getVesselCenter(), vt.getVesselHull());
    return vt.getVesselCenter();
  }


  /**
   * Create a mask of possible vessel voxels based on their intensity.
   * All voxels not above minIntensity or above maxIntensity are invalid.
   * @return Mask of possible vessel voxels.
   */
  protected IBitMask createBaseMask() {
    IBitMask base = new CreateBitMask().perform(vol,"base");
    IBitMask upper = new CreateBitMask().perform(vol,"upper");

    // Keeps voxels strictly above minIntensity minus those strictly above maxIntensity, i.e. the
    // range (min, max].
    base = new Threshold(minIntensity, true).perform(vol, base);
    upper = new Threshold(maxIntensity, true).perform(vol, upper);

    new Subtract().perform(base, upper);

    return base;
  }


    /**
     * Create mask of valid voxel for the queried diameter.
     *
     * @return Mask of valid voxels.
     */
    protected IBitMask
    createValidMask(double minDiamMM, IBitMask base, VesselTreeParams params) {

      // debug
      IBitMask dbg = null;
      if (params.dbg != null) {
        dbg = (IBitMask)params.dbg.get("dbg-valid");

      }

      // A radius of half the minimum diameter in voxels per axis, e.g. 2 mm at 0.5 mm spacing
      // gives 2.
      double xDiam = minDiamMM * 0.5 / vol.getXSpacing();
      double yDiam = minDiamMM * 0.5 / vol.getYSpacing();
      double zDiam = minDiamMM * 0.5 / vol.getZSpacing();

      // Negative values are clamped to zero before rounding, so the erosion radius is never
      // negative.
      xDiam = Math.round(Math.max(xDiam, 0));
      yDiam = Math.round(Math.max(yDiam, 0));
      zDiam = Math.round(Math.max(zDiam, 0));

      System.out.println(xDiam + " " + yDiam + " " + zDiam);

      // Copy mask to valid
      IBitMask valid = new CloneBitMask().perform(base,"valid");
      IBitMask result =
        new Erosion((int)xDiam, (int)yDiam, (int)zDiam).perform(valid);

      if (dbg != null) {
        new Clear().perform(dbg);
        new Merge().perform(dbg, result);
      }
      return result;
    }


  protected void removeNoise(IBitMask centerMask, IBitMask vtCenters,
                             IBitMask vtHull,
                             List<Point4d> centerPoints,
                             VesselCriteriaStat crit, VesselTreeParams params) {

    System.out.println("Before noise removal: " + centerMask.size());

    GeoSphere huFi = new GeoSphere(vol);


    // Mark each center point and fill a sphere of its radius into the hull.

    IBitMaskBrickIterator cItr = vtCenters.getBrickIterator();
    // Points and spheres are written into the vessel tree masks; centerMask is only printed.
    IBitMaskBrickIterator vItr = vtHull.getBrickIterator();

    for (int i = 0; i < centerPoints.size(); i++) {

      Point4d pt = centerPoints.get(i);
      int x = (int)pt.x;
      int y = (int)pt.y;
      int z = (int)pt.z;
      cItr.setValue(x, y, z, true);
      // The sphere radius is one more than the point's estimated radius.
      huFi.perform(vItr, x, y, z, pt.w +1);
    }


    System.out.println("After noise removal: " + vtCenters.size());

  }


  protected void cleanVesselTree(VesselTree vt, VesselCriteriaStat crit) {
    IBitMask vessels = new CreateBitMask().perform(vol,"vesseltree");


    // Only labelled objects accepted by the center point criteria end up in vessels.
    List<IBitMask> vess =
      new LabelObjects(25, new CenterPointCriteria(vol, crit, vt.getVesselCenter(), 100, 0.015)).
      perform(vt.getVesselHull());
    for (int i = 0; i < vess.size(); i++) {
      new MaskInfo().perform(vol, vess.get(i),
                             new CenterPointInfo(vt.getVesselCenter()));

        IBitMask vesselFrag = vess.get(i);
        new Merge().perform(vessels, vesselFrag);
    }
    // Both center and hull are cut down to the accepted objects.
    new MergeAnd().perform(vt.getVesselCenter(), vessels);
    new MergeAnd().perform(vt.getVesselHull(), vessels);
  }


  /**
   * Check whether the volume shows noise. Logic: Erode the valid mask a
   * little bit and check the average gradient. High average gradient means
   * smoothing is required.
   *
   * @param valid The mask of valid points.
   * @return True if smoothing is required.
   */
  protected boolean checkSmoothingRequired(IBitMask valid) {
    // Eroding by 4, 4 and 2 keeps voxels well inside the valid region, so the x neighbours read
    // below lie inside the volume.
    IBitMask noiseCheck = new Erosion(4,4,2).perform(valid);

    long size = noiseCheck.size();
    System.out.println("Noise check size: "+size);

    IBrickIterator vItr = vol.getBrickIterator();

    long sum = 0;
    IBitMaskBrickIterator itr = noiseCheck.getBrickIterator();
    while (itr.hasNextVisibleBrick()) {
      int bIdx = itr.nextVisibleBrickIdx();
      int volBase = BitMaskUtils.toVolumeBase(noiseCheck, bIdx, vol);

      for (int dIdx = itr.nextVisibleIdx(); dIdx >= 0;
                dIdx = itr.nextVisibleIdx()) {

        int volIdx = volBase + BitMaskUtils.toVolumeOffset(dIdx, vol);
        int xPos = volIdx % vol.getXSize();
        volIdx /= vol.getXSize();
        int yPos = volIdx % vol.getYSize();
        volIdx /= vol.getYSize();
        int zPos = volIdx;

        int v1 = vItr.getValue(xPos-1, yPos, zPos);
        // The difference spans xPos-1 to xPos+2, three voxels apart.
        int v2 = vItr.getValue(xPos+2, yPos, zPos);
        sum += Math.abs(v2-v1);
      }
    }

    // An empty eroded mask gives a gradient of zero, so no smoothing.
    double avgGrad = size > 0 ? sum / (double) size : 0.0;
    System.out.println("Average gradient: " + avgGrad);

    // An average difference above 50 in stored values turns smoothing on.
    if (avgGrad > 50) {
      return true;
    }

    return false;
  }


  protected void debugWrite(VesselTreeParams params,
                            IBitMask vCenter, IBitMask vHull) {
    if (params.dbg == null)
      return;

    DbgTmpMasks inout = (DbgTmpMasks)params.dbg.get("dbg-inout");
    if (inout == null)
      return;

    // Write center and hull mask
    inout.storeMask(vCenter, "ves", vCenter.getId());
    inout.storeMask(vHull, "ves", vHull.getId());
  }


  protected boolean debugRead(VesselTreeParams params, IVolume vol,
                              IBitMask vCenter, IBitMask vHull) {
    if (params.dbg == null)
      return false;

    DbgTmpMasks inout = (DbgTmpMasks)params.dbg.get("dbg-inout");
    if (inout == null)
      return false;

    List<IBitMask> masks = inout.readMasks(vol, "ves");
    if (masks == null)
      return false;

    boolean foundCenter = false;
    boolean foundHull = false;
    for (int i = 0; i < masks.size(); i++) {
      IBitMask mask = masks.get(i);

      if (vCenter.getId().equals(mask.getId())) {
        new Merge().perform(vCenter, mask);
        foundCenter = true;
      }

      if (vHull.getId().equals(mask.getId())) {
        new Merge().perform(vHull, mask);
        foundHull = true;
      }
    }

    // Returns true only if both masks were found; if only one is found it is still merged in, yet
    // detection runs anyway.
    if (foundCenter && foundHull) {
      return true;
    }
    return false;
  }

}
