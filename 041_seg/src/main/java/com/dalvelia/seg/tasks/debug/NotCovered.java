package com.dalvelia.seg.tasks.debug;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.bitmask.BitMaskBrick;

public class NotCovered {

	/**
	 * Prints every voxel whose bit is clear.
	 */
	public void perform(IVolume vol,IBitMask mask) {
		int xSize = vol.getXSize();
		int ySize = vol.getYSize();

		IBitMaskBrickIterator itr = mask.getBrickIterator();
		for (int i = 0 ; i < itr.size() ; i++) {
			IBitMaskBrick brick = itr.getBrick(i);
			for (int j = 0 ; j < BitMaskBrick.BrickTotal ; j++) {
				if (! brick.get(j)) {
					// Assumes bricks hold consecutive global voxel indices laid out x fastest,
					// then y, then z.
					int globalIdx = i * BitMaskBrick.BrickTotal + j;
					int z = (globalIdx / (xSize * ySize));
					int y = (globalIdx / (xSize) % ySize);
					int x =  globalIdx % xSize;
					System.out.println(x + " / " + y + " / " + z + " ( " + i + " / " + j + " )");
				}
			}
		}
	}

}
