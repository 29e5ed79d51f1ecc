/*
 * Counts how many voxels of a mask are center points by intersecting a temporary clone with the
 * center-point mask, then reports that count and its fraction of the mask size.
 */
package com.dalvelia.seg.tasks.vessels.topdown;

import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.tasks.debug.IMaskInfoAddon;
import com.dalvelia.seg.tasks.mask.CloneBitMask;
import com.dalvelia.seg.tasks.merge.MergeAnd;

public class CenterPointInfo implements IMaskInfoAddon {

	protected IBitMask		centerPoints;
	
	public CenterPointInfo(IBitMask centerPoints) {
		this.centerPoints= centerPoints;
	}

	@Override
	public String get(IBitMask mask) {
		final IBitMask bm= new CloneBitMask().perform(mask, "tmp");
		new MergeAnd().perform(bm, centerPoints);

		long size= bm.size();
		return " centers: " + size + " / " + ((double)size/mask.size());
	}
}
