package com.dalvelia.seg.tasks.vessels.treetracer;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.tasks.vessels.criteria.IVesselCriteria;
import com.dalvelia.seg.tasks.vessels.tracker.ICostFunction;
import com.dalvelia.utils.IntHashtable;

/**
 * A cost function that restricts paths to an allowed area (given as mask).
 * Returns a cost only if the observed pixel is inside the allowed area.
 */
public class TreeCostArea implements ICostFunction {

	protected IBrickIterator bItr;

	protected IBitMaskBrickIterator aItr;

	protected IBitMaskBrickIterator dItr;

	protected IVesselCriteria crit;

	protected IntHashtable<Double> critCache;

	private int minValDat;

	private int maxValDat;
	
	private int xSize;
	
	private int sSize;

	public TreeCostArea(IVolume vol, IVesselCriteria crit, int minValDat,
			int maxValDat, IBitMask allowedArea, IBitMask dbg) {
		this.bItr = vol.getBrickIterator();
		this.aItr = allowedArea.getBrickIterator();
		this.dItr = dbg != null ? dbg.getBrickIterator() : null;
		this.crit = crit;
		this.minValDat = minValDat;
		this.maxValDat = maxValDat;
		// Cache keys are linear voxel indices; for example x=3, y=2, z=1 with a 10x10 slice gives
		// 3+20+100=123.
		this.critCache = new IntHashtable<Double>(aItr.size());
		this.xSize = vol.getXSize();
		this.sSize = vol.getXSize() * vol.getYSize();
	}

	public int getValueAt(int x, int y, int z) {
		return bItr.getValue(x, y, z);
	}

	/**
	 * -1 if the next pixel is outside the value range or the allowed area.
	 * Otherwise the cost grows with the gradient and with low vesselness,
	 * multiplied with the distance between prev. and next cell.
	 */
	public int getCost(int x, int y, int z, int offx, int offy, int offz,
			int value, float vox_dist) {

		// value < min and > max check
		int nextValue = bItr.getValue(x, y, z);
		if (nextValue < minValDat)
			return -1;
		if (nextValue > maxValDat)
			return -1;

		// inside area?
		if (!aItr.getValue(x, y, z))
			return -1;

		// debug marking
		if (dItr != null)
			dItr.setValue(x, y, z, true);

		// current vesselness at x/y/z
		double vesselness = 0;
		int idx = x + y * xSize + z * sSize;
		Double cached = critCache.get(idx);
		if (cached != null) {
			vesselness = cached.doubleValue();
		} else {
			// The cache is keyed by voxel only, so the first offset evaluated at a voxel is used
			// for all later directions.
			vesselness = crit.evaluate(nextValue, x, y, z, offx, offy, offz, 0);
			// in [0; 0.9], 0 is good, 0.9 is bad
			vesselness = 0.9 - vesselness;
			// if vesselness was very good (more than 0.9),
			// crop its goodness to 0
			if (vesselness < 0)
				vesselness = 0;
			critCache.put(idx, vesselness);
		}

		// gradient
		int gr = Math.abs(nextValue - value);
		// Shifting right by 2 divides the gradient by 4; a step of 100 adds 25.
		gr = gr >> 2;

		// vesselness (0..0.9)
		int ve = (int) (vesselness * 5000); // in [0;4500]

		// multiply sum with distance
		int add = (int) ((gr + ve + 1) * vox_dist);

		// Costs are capped at 9999.
		if (add > 9999)
			add = 9999;
		return add;
	}

}
