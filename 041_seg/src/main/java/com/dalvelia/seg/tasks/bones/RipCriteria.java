/*
 * Judges labelled objects as rips, with true meaning reject. Objects outside a voxel-count window
 * are dropped, and those under prtVoxels must pass a border test. The rest are kept when 25 to 75
 * percent of a one-voxel shell about 3 mm outside them lies below an intensity threshold. All
 * limits are fixed in the constructor from the volume spacing.
 */
package com.dalvelia.seg.tasks.bones;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.tasks.checks.NotTouchingBorder;
import com.dalvelia.seg.tasks.merge.Merge;
import com.dalvelia.seg.tasks.morpho.Dilation;
import com.dalvelia.seg.tasks.objects.ILabelCriteria;
import com.dalvelia.seg.tasks.objects.SegObj;
import com.dalvelia.seg.tasks.subtract.Subtract;

public class RipCriteria implements ILabelCriteria{
	protected IVolume vol;
	protected int minVoxels;
	protected int prtVoxels;
	protected int maxVoxels;
	protected IBitMask dbg;
	protected int dilX;
	protected int dilZ;
	protected int thAir;

	public RipCriteria(IVolume vol,IBitMask dbg)
	{
		this.vol = vol;
		// Limits scale with voxel volume: spacing 0.5×0.5×1.0 gives 0.25, so minVoxels 625,
		// prtVoxels 11500 and maxVoxels 80000, while dilX is (int)(6+0.5)=6 and dilZ is
		// (int)(3+0.5)=3.
		double voxVol = vol.getXSpacing() * vol.getYSpacing() * vol.getZSpacing();
		minVoxels = (int) (2500 * voxVol);
		prtVoxels = (int) (46000 * voxVol);
		maxVoxels = (int) (320000 * voxVol);
		this.dbg = dbg;
		double distMM = 3;
		dilX = (int) (distMM / vol.getXSpacing() + 0.5);
		dilZ = (int) (distMM / vol.getZSpacing() + 0.5);
		// The value -200 is converted to stored data units, so countAir can compare it directly
		// with raw brick values.
		thAir = (int) vol.getValueTrafo().lo2da(-200);
	}
	@Override
	public boolean doCheck()
	{
		// A voxel volume small enough for minVoxels to truncate to 0 turns the whole check off.
		if(minVoxels > 0)
			return true;
		return false;
	}
	/*
	 * returns true if the object won't be added,
	 * returns false to do further and more slow check
	 */
	@Override
	public boolean quickCheck(SegObj obj)
	{
		if(obj.size() < minVoxels || obj.size() > maxVoxels)
			return true;
		return false;
	}
	@Override
	public boolean finalCheck(SegObj obj)
	{
		return true;
	}
	@Override
	public boolean performCheck(SegObj obj)
	{
		if (quickCheck(obj))
			return true;
		// Only objects under prtVoxels face the border test, and a true result from
		// NotTouchingBorder rejects them.
		if (obj.size() < prtVoxels)
		{
			if (!new NotTouchingBorder(vol).perform(obj.getBitMask(),obj.getBitMask()))
			{
				System.out.println("accept");
			}
			else
			{
				System.out.println("Too small, as not touching: " + obj.size());
				if (dbg != null)
					new Merge().perform(dbg,obj.getBitMask());
				return true;
			}
		}
		// Dilating once more and subtracting the first dilation from check in place leaves a shell
		// one voxel thick at the dilation distance.
		IBitMask dil = new Dilation(dilX,dilX,dilZ).perform(obj.getBitMask());
		IBitMask check = new Dilation(1,1,1).perform(dil);
		new Subtract().perform(check,dil);
		if (dbg != null)
			new Merge().perform(dbg,check);
		int cntAir = countAir(check);
		double frcAir = (double)cntAir / (double)check.size();
		// Returns false, which keeps the object, for a fraction in [0.25, 0.75]; a NaN fraction
		// also passes both negated tests.
		if (!(frcAir < 0.25) && !(frcAir > 0.75))
		{
			System.out.println("Found rip: " + frcAir + " a=" + cntAir + " s=" + check.size() + " o=" + obj.size());
			return false;
		}
		else
		{
			System.out.println("Skip rip: " + frcAir + " a=" + cntAir + " s=" + check.size());
			return true;
		}
		
	}
	// sorts the biggest first
	@Override
	public int compare(SegObj o1,SegObj o2)
	{
		// Ties are broken by descending id, so objects of equal size still get a fixed order.
		int diff = (int) (o2.size() - o1.size());
		if (diff == 0)
			return o2.getId() - o1.getId();
		return diff;
	}
	@Override
	public long compareValue(SegObj obj)
	{
		return obj.size();
	}
	protected int countAir(IBitMask mask)
	{
		int count = 0;
		// The mask's brick index is used to fetch the volume brick, so mask and volume must share
		// one brick layout.
		IBrickIterator vItr = vol.getBrickIterator();
		IBitMaskBrickIterator mItr = mask.getBrickIterator();
		while(mItr.hasNextVisibleBrick())
		{
			int mIdx = mItr.nextVisibleBrickIdx();
			short[] dat = vItr.getBrick(mIdx);
			for(int idx = mItr.nextVisibleIdx();idx >= 0;idx = mItr.nextVisibleIdx())
				if (dat[idx] < thAir) count++;
		}
		return count;
	}
}
