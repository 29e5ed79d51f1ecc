/*
 * Builds a one-voxel shell two voxels out in x and y and one in z around a mask. Each shell voxel
 * is scored through InsideMaskCriteria, and the method returns true when the scored voxels
 * outnumber a fifth of the shell. A debug mask, if given, first receives the whole shell.
 */
package com.dalvelia.seg.tasks.bones.inside;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.BitMaskUtils;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.tasks.merge.Merge;
import com.dalvelia.seg.tasks.morpho.Dilation;
import com.dalvelia.seg.tasks.subtract.Subtract;

public class InsideBoneCheck {
	protected IVolume vol;

	public InsideBoneCheck(IVolume vol)
	{
		this.vol = vol;
	}
	/**
	 * Checks whether more than a fifth of the border shell around mask lies inside
	 * of a structure; border voxels failing the check are cleared from dbg.
	 */
	public boolean perform(IBitMask mask,IBitMask dbg)
	{
		IBitMask maskDist = new Dilation(2,2,1).perform(mask);
		IBitMask maskBorder = new Dilation(1,1,1).perform(maskDist);
		new Subtract().perform(maskBorder,maskDist);
		if (dbg != null)
			new Merge().perform(dbg,maskBorder);
		
		IBitMaskBrickIterator dItr = (dbg != null) ? dbg.getBrickIterator() : null;
		InsideMaskCriteria crit = new InsideMaskCriteria(vol,mask,0.75);
		long total = maskBorder.size();
		int count = 0;
		IBitMaskBrickIterator mItr = maskBorder.getBrickIterator();
		while(mItr.hasNextVisibleBrick())
		{
			int mIdx = mItr.nextVisibleBrickIdx();
			// The brick's base index plus each bit's offset gives the voxel's linear volume index.
			int volBase = BitMaskUtils.toVolumeBase(maskBorder, mIdx, vol);
			for(int idx = mItr.nextVisibleIdx();idx >= 0;idx = mItr.nextVisibleIdx())
			{
				int volIdx = volBase + BitMaskUtils.toVolumeOffset(idx, vol);
				if (filter(crit,volIdx) > 0)
					count++;
				else if (dItr != null)
				{
					dItr.getBrick(mIdx).clear(idx);
				}
			}
		}
		System.out.println("" + total + " / " + count);
		// Integer form of count > total/5, so a total of 1000 needs a count of 201.
		if (count * 5 > total)
			return true;
		return false;
	}
	protected double filter(InsideMaskCriteria crit,int volIdx)
	{
		int xPos = volIdx % vol.getXSize();
		volIdx /= vol.getXSize();
		int yPos = volIdx % vol.getYSize();
		volIdx /= vol.getYSize();
		int zPos = volIdx;
		// Returns the criteria's last radius when the grade exceeds 0.75, else 0, and 0 counts as
		// failing.
		double grade = crit.evaluate(0,xPos,yPos,zPos,0,0,0,0);
		if (grade > 0.75)
			return crit.lastRadiusUnit();
		return 0;
	}
}
