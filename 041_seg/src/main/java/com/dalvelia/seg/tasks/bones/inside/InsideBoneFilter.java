/*
 * Scores each set voxel of a candidate mask with InsideBoneCriteria and sets voxels graded above
 * 0.75 in a result mask. When a hull mask is given, GeoSphere draws a sphere of the found radius
 * plus 2 into it. The result is the debug mask when one was supplied, otherwise a new mask.
 */
package com.dalvelia.seg.tasks.bones.inside;

import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.BitMaskUtils;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.bitmask.BitMaskBrick;
import com.dalvelia.seg.tasks.fill.GeoSphere;
import com.dalvelia.seg.tasks.mask.CreateBitMask;

public class InsideBoneFilter {
	protected IVolume vol;
	private GeoSphere huFi;
	private InsideBoneCriteria crit;
	private IBitMask dbg;

	public InsideBoneFilter(IVolume vol,IBitMask dbg)
	{
		this.vol = vol;
		this.dbg = dbg;
		huFi = new GeoSphere(vol);
		crit = new InsideBoneCriteria(vol);
	}
	public IBitMask filter(IBitMask possible,int stopMinValHU,int stopMaxValHU,int stopGradHU,IBitMask hull)
	{
		IBitMask result = dbg != null ? dbg : new CreateBitMask().perform(vol,"bones-inside");
		IBitMaskBrickIterator rItr = result.getBrickIterator();
		IBitMaskBrickIterator hItr = (hull != null) ? hull.getBrickIterator() : null;
		IBitMaskBrickIterator pItr = possible.getBrickIterator();
		IValueTrafo vTra = vol.getValueTrafo();
		int stopMinValDat = (int)vTra.lo2da(stopMinValHU);
		int stopMaxValDat = (int)vTra.lo2da(stopMaxValHU);
		int stopGradDat   = (int)(vTra.lo2da(stopGradHU) - vTra.lo2da(0));
		// With errThresh 0.75, an early exit needs more than a quarter of the rays to fail. That
		// already rules out a grade above 0.75, so no passing voxel is lost.
		crit.initPass(stopMinValDat,stopMaxValDat,stopGradDat,50,0.75);
		while(pItr.hasNextVisibleBrick())
		{
			int idx = pItr.nextVisibleBrickIdx();
			int volBase = BitMaskUtils.toVolumeBase(possible,idx,vol);
			// setBrick is needed because the brick filter may return a newly created brick in
			// place of the one it received.
			rItr.setBrick(idx,filter(volBase,pItr.getBrick(idx),rItr.getBrick(idx),hItr));
		}
		return result;
	}
	private IBitMaskBrick filter(int volBase,IBitMaskBrick possible,IBitMaskBrick result,IBitMaskBrickIterator hItr)
	{
		int[] possMask = possible.getMask();
		for(int z = 0;z < IBitMaskBrick.BrickSize;z++)
		{
			for(int y = 0;y < IBitMaskBrick.BrickSize;y++)
			{
				int yz = y + z * IBitMaskBrick.BrickSize;
				int possVal = possMask[yz];
				if (possVal != 0)
				{
					for(int x = 0;x < IBitMaskBrick.BrickSize;x++)
					{
						int bitIdx = x + yz * IBitMaskBrick.BrickSize;
						if (possible.get(bitIdx))
						{
							int volIdx = volBase + BitMaskUtils.toVolumeOffset(bitIdx,vol);
							double radius = filter(volIdx);
							// A passing voxel has at least one valid ray longer than 1, so its
							// radius is at least 2 and never 0.
							if (radius != 0)
								result = handleFound(result,bitIdx,volIdx,radius,hItr);
						}
					}
				}
			}
		}
		return result;
	}
	protected double filter(int volIdx)
	{
		int xPos = volIdx % vol.getXSize();
		volIdx /= vol.getXSize();
		int yPos = volIdx % vol.getYSize();
		volIdx /= vol.getYSize();
		int zPos = volIdx;
		double grade = crit.evaluate(0,xPos,yPos,zPos,0,0,0,0);
		if (grade > 0.75)
			return crit.lastRadiusUnit();
		return 0;
	}
	private IBitMaskBrick handleFound(IBitMaskBrick center,int bitIdx,int volIdx,double radius,IBitMaskBrickIterator hullItr)
	{
		// brick type 0: nothing set yet, needs a real brick
		if (center.getType() == 0)
		{
			center = new BitMaskBrick(1,false);
		}
		// brick type 2: everything already set
		if (center.getType() != 2)
		{
			center.set(bitIdx);
		}
		if(hullItr != null)
		{
			// radius is the criteria's shortest valid ray length, and 2 is added before the sphere
			// is drawn into the hull.
			huFi.perform(hullItr, volIdx, radius + 2);				
		}
		return center;
	}
}
