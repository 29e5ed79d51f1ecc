package com.dalvelia.seg.tasks.vessels.topdown;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.BitMaskUtils;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.tasks.mask.CloneBitMask;
import com.dalvelia.seg.tasks.merge.MergeAnd;
import com.dalvelia.seg.tasks.objects.ILabelCriteria;
import com.dalvelia.seg.tasks.objects.SegObj;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteria;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteriaStat;

import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Checks whether a cluster is below a certain amount of centerpoints. 
 */
public class CenterPointCriteria implements ILabelCriteria {

	/** Input volume. */
	protected IVolume			vol;
	protected VesselCriteriaStat crit;
	
	protected IBitMask		centerPoints;
	protected int			minPts;
	protected double        minFrac;
	/** Center point count of each checked object. */
	protected Map<SegObj, Long> cache= new HashMap<SegObj, Long>();
	
	/**
	 * Constructor.
	 * @param vol The input volume.
	 * @param crit The criteria object.
	 * @param centerPoints The center point bitmask.
	 * @param minPts The minimum amount of center points needed in a cluster.
	 */
	public CenterPointCriteria(IVolume vol, VesselCriteriaStat crit, IBitMask centerPoints, int minPts) {
		this(vol, crit, centerPoints, minPts, 0.0);
	}
	
	public CenterPointCriteria(IVolume vol, VesselCriteriaStat crit, IBitMask centerPoints, int minPts, double minFrac) {
		this.vol= vol;
		this.crit= crit;
		this.centerPoints= centerPoints;
		this.minPts= minPts;
		this.minFrac= minFrac;
	}

	@Override
	public boolean doCheck() {
		// Every cluster should be inspected.
		return true;
	}

	@Override
	public boolean quickCheck(SegObj obj) {
		// Every cluster should be inspected.
		return true;
	}

	@Override
	public boolean finalCheck(SegObj obj) {
		final IBitMask oM= obj.getBitMask();
		
		// Intersect a temporary copy of the cluster with the center points.
		final IBitMask bm= new CloneBitMask().perform(oM, "tmp");
		new MergeAnd().perform(bm, centerPoints);

		final long size= bm.size();
		// The count is cached before any early return, because compare and compareValue unbox the
		// cached value and fail for objects that were never checked.
		cache.put(obj, size);
		
		if (size < minPts) {
			return true;
		}
		
		// Fraction of the object's voxels that are center points, e.g. 30 of 120 gives 0.25.
		double frac= (double)size/obj.size();
		if (frac < minFrac) {
			return true;
		}
		
		// Clusters with 600 or more center points skip the direction check and are kept.
		if (size < 600) { // only smaller clusters get the direction check.
    		if (!checkConsistentDirection(bm, (int)size)) {
    			// keep kicking.
    			return true;
    		}
		}

		return false;
	}

	@Override
	public boolean performCheck(SegObj obj) {
		return finalCheck(obj);
	}
	
	@Override
	public int compare(SegObj o1, SegObj o2) {
		final Long l1= cache.get(o1);
		final Long l2= cache.get(o2);
		
		// Sorts by descending center point count. The difference is cast to int and can wrap for
		// very large counts.
		final int diff= (int)(l2- l1);
		
		// ensure 0-returns are not to be treated as matching clusters.
		if (diff == 0) return o2.getId() - o1.getId();
		return diff;
	}
	
	@Override
    public long compareValue(SegObj obj) {
    	return cache.get(obj);
    }


	/**
	 * It's a vessel! Inspect the trajectory by looking at the principal axis + vessel direction.
	 */
	protected boolean checkConsistentDirection(IBitMask mask, int cnt) {
		final double zScale = vol.getZScale();
		final Point3d vec[]= new Point3d[cnt];
		final Point3d pts[]= new Point3d[cnt];
		final int typ[]= new int[cnt];
	    final  Matrix4d cov = new Matrix4d();
	    final  Vector3d eig = new Vector3d();
	    final  Vector3d axiC= new Vector3d();
	    final  Vector3d axiP= new Vector3d();

		int idx= 0;
		long sumX= 0;
		long sumY= 0;
		long sumZ= 0;
		final IBitMaskBrickIterator itr= mask.getBrickIterator();
		while (itr.hasNextVisibleBrick()) {
			int bIdx= itr.nextVisibleBrickIdx();
			final int volBase= BitMaskUtils.toVolumeBase(mask, bIdx, vol);

			int dIdx= itr.nextVisibleIdx();
			while (dIdx >= 0) {
				int volIdx= volBase + BitMaskUtils.toVolumeOffset(dIdx, vol);
				int xPos= volIdx % vol.getXSize();
				volIdx /= vol.getXSize();
				int yPos= volIdx % vol.getYSize();
				volIdx /= vol.getYSize();
				int zPos= volIdx;

				sumX += xPos;
				sumY += yPos;
				// Z is scaled so that the centroid and the axis are computed in isotropic units.
				sumZ += zPos * zScale;

				pts[idx]= new Point3d(xPos, yPos, zPos * zScale);
				crit.evaluate(xPos, yPos, zPos, 0, 0, 0, 0, false);
				final Vector3d v= crit.lastAxisUnit();
				vec[idx]= new Point3d(v.x, v.y, v.z);

				dIdx= itr.nextVisibleIdx();
				idx++;
			}

		}
		// The centroid is truncated to whole units before centring, so the centred points are only
		// approximately zero-mean.
		sumX= (long)((double)sumX/cnt);
		sumY= (long)((double)sumY/cnt);
		sumZ= (long)((double)sumZ/cnt);

		for (int i=0; i<cnt; i++) {
			final Point3d pt= pts[i];
			pt.x -= sumX;
			pt.y -= sumY;
			pt.z -= sumZ;
		}

	    VesselCriteria.computeAxis(pts, typ, 0, cov, eig, axiP);
	    
	    // Cov and eig are reused from the previous call, so the two computeAxis calls must stay
	    // sequential.
	    VesselCriteria.computeAxis(vec, typ, 0, cov, eig, axiC);
	    
	    double dot= axiP.dot(axiC);
	    if (Math.abs(dot) < 0.5) {
	    	System.out.println("Kicked: " + axiP + " - " + axiC + " - " + dot + " " + cnt);
	    	return false;
	    }

	    return true;
	}
}
