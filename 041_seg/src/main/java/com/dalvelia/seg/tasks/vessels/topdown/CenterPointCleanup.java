/*
 * Removes small or irregular clusters from the shared center-point mask as a label criterion. For
 * each cluster, finalCheck subtracts clusters under 3 voxels outright. Clusters under 100 voxels
 * are subtracted only when evaluate finds the variance of their per-voxel radius above 0.2, and
 * larger clusters are only logged. Every removed cluster is also merged into the debug mask when
 * one is given. compare and compareValue return 0 for every pair, so no ordering is imposed.
 */
package com.dalvelia.seg.tasks.vessels.topdown;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.BitMaskUtils;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.tasks.merge.Merge;
import com.dalvelia.seg.tasks.objects.ILabelCriteria;
import com.dalvelia.seg.tasks.objects.SegObj;
import com.dalvelia.seg.tasks.subtract.Subtract;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteriaStat;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class CenterPointCleanup implements ILabelCriteria {

	/** Input volume. */
	protected IVolume			vol;
	/** Found vessel centerpoints. */
	protected IBitMask		centerPoints;
	
	/**
	 * Optional mask that collects removed clusters; it may be null, which is checked before each
	 * merge.
	 */
	protected IBitMask    dbg;
	/**
	 * Stateful evaluator: lastError reports the result of the evaluate call made just before it.
	 */
	protected VesselCriteriaStat crit;
	
	public CenterPointCleanup(IVolume vol, IBitMask centerPoints, VesselCriteriaStat crit, IBitMask dbg) {
		this.vol= vol;
		this.centerPoints= centerPoints;
		this.dbg= dbg;
		this.crit= crit;
	}
	
	@Override
	public int compare(SegObj o1, SegObj o2) {
		// Don't care about comparing.
		return 0;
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
		final long size= oM.size();

		// Clusters of 0 to 2 voxels are removed without any radius evaluation.
		if (size < 3) {
			if (dbg != null) new Merge().perform(dbg, oM);
			new Subtract().perform(centerPoints, oM);
			return true;
		}
		if (size < 100) {
			// size is below 100 here, so the int cast keeps its value and sizes the radius array
			// to the cluster.
			if (evaluate(oM, (int)size)) {
				if (dbg != null) new Merge().perform(dbg, oM);
				new Subtract().perform(centerPoints, oM);
			}
			return true;
		}

		
		// Clusters of 100 or more voxels stay in the center-point mask and are only printed.
		System.out.println("Cluster size: " + size);
		return true;
	}

	@Override
	public boolean performCheck(SegObj obj) {
		return finalCheck(obj);
	}
	
	@Override
    public long compareValue(SegObj obj) {
    	return 0; // don't care.
    }

	/**
	 * Expects cand to hold exactly cnt voxels, since each visible voxel fills one slot of eleRad.
	 * Returns true when the population variance of the radii exceeds 0.2; for example, radii 1, 2
	 * and 3 give mean 2 and variance (1+0+1)/3 ≈ 0.667, so true.
	 */
	protected boolean evaluate(IBitMask cand, int cnt) {
		double sumErr= 0;
		double sumRad= 0;
		
		double[] eleRad= new double[cnt];
		int idx= 0;
		
		IBitMaskBrickIterator bItr= cand.getBrickIterator();
		while (bItr.hasNextVisibleBrick()) {
			int bBrk= bItr.nextVisibleBrickIdx();
			final int volBase= BitMaskUtils.toVolumeBase(cand, bBrk, vol);
			
			int bIdx= bItr.nextVisibleIdx();
			while (bIdx != -1) {
				// The linear volume index is split with x varying fastest; with X=Y=10, index 235
				// gives x=5, then 23 gives y=3, and z=2.
				int volIdx= volBase + BitMaskUtils.toVolumeOffset(bIdx, vol);
				int xPos= volIdx % vol.getXSize();
				volIdx /= vol.getXSize();
				int yPos= volIdx % vol.getYSize();
				volIdx /= vol.getYSize();
				int zPos= volIdx;
				
				double radius= crit.evaluate(xPos, yPos, zPos, 0, 0, 0, 0, false);
				
				sumRad += radius;
				// lastError must be read right after evaluate, because it reflects only that call.
				sumErr += crit.lastError();
				eleRad[idx]= radius;
				idx++;
				
				bIdx= bItr.nextVisibleIdx();
			}
		}
		double avgErr= sumErr/cnt;
		double avgRad= sumRad/cnt;
		
		double sumRadDiff= 0;
		for (int i=0; i<cnt; i++) {
			sumRadDiff += (eleRad[i] - avgRad) * (eleRad[i] - avgRad);
		}
		// Divides by cnt rather than cnt-1; the caller only passes cnt of at least 3.
		double avgRadDiff= sumRadDiff/cnt;
		
		NumberFormat f0= new DecimalFormat("#00");
		NumberFormat f1= new DecimalFormat("#0.0000");
		System.out.println("eval: " + f0.format(cnt) + " -> avgErr:" + f1.format(avgErr) + " avgRad:" + f1.format(avgRad) + " avgRDf: " + f1.format(avgRadDiff));
		
		if (avgRadDiff > 0.2) {
			return true;
		}
		
		return false;
	}
}
