/*
 * Rejects any move into a voxel whose mask bit is clear and otherwise charges the step length
 * times 100, e.g. 1.155 becomes 115; getValueAt returns 0, so cost_current plays no part.
 */
package com.dalvelia.seg.tasks.vessels.tracker;

import com.dalvelia.seg.BitMaskUtils;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;

/** Allows only moves to non-zero voxels in a bit mask. */
public class InsideMaskCostFunction implements ICostFunction {

	private IBitMask bm;
	private IBitMaskBrickIterator bItr;
	
	public InsideMaskCostFunction(IBitMask bm) {
		this.bm = bm;
		this.bItr = bm.getBrickIterator();
	}
	
	public int getValueAt(int x,int y,int z) {
		return 0;
	}
	
	public int getCost(int x,int y,int z, int offx,int offy,int offz, int cost_current, float geodesic_dist) {
		// The one brick iterator made in the constructor is reused on every call.
		int bBse = BitMaskUtils.toBitMaskBase(bm,x,y,z);
		int bIdx = BitMaskUtils.toBitMaskIndex(bm,x,y,z);
		IBitMaskBrick bb = bItr.getBrick(bBse);
		boolean set = bb.get(bIdx);
		if(!set) return -1;
		else return (int)(geodesic_dist * 100);
	}
	
}
