/*
 * Finds rips by thresholding the volume at minIntensity into a fresh mask and labelling it with
 * RipCriteria. Every accepted label is merged into a new rips mask, which is also merged into the
 * caller's denseBones before it is returned.
 */
package com.dalvelia.seg.tasks.bones;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.bitmask.BitMaskFactory;
import com.dalvelia.seg.tasks.debug.MaskInfo;
import com.dalvelia.seg.tasks.debug.NoAddon;
import com.dalvelia.seg.tasks.merge.Merge;
import com.dalvelia.seg.tasks.objects.LabelObjects;
import com.dalvelia.seg.tasks.threshold.Threshold;
import com.dalvelia.seg.tasks.vessels.VesselTreeParams;

import java.util.List;

public class RipDetection {
	protected IVolume vol;
	protected int minIntensity;

	public RipDetection(IVolume vol,int minIntensityHU)
	{
		this.vol = vol;
		// minIntensityHU is converted once into stored data units.
		minIntensity = (int) vol.getValueTrafo().lo2da(minIntensityHU);
	}
	public IBitMask perform(IBitMask denseBones,VesselTreeParams params)
	{
		IBitMask dbg1 = null, dbg2 = null, softTissue = null;
		if (params.dbg != null)
		{
			// Optional debug masks come from params.dbg: the first collects accepted labels, and
			// the second goes to RipCriteria for its shells and rejected objects.
			dbg1 = (IBitMask)params.dbg.get("dbg-rpIni");
			dbg2 = (IBitMask)params.dbg.get("dbg-rpChk");
		}
		if (softTissue == null)
			softTissue = BitMaskFactory.getInstance().createBitMask("rpSft", vol);
			
		IBitMask rips = BitMaskFactory.getInstance().createBitMask("rips",vol);
		new Threshold(minIntensity,true).perform(vol,softTissue);
		List<IBitMask> lbs = new LabelObjects(60,new RipCriteria(vol,dbg2)).perform(softTissue);
		for(int i = 0;i < lbs.size();i++)
		{
			new MaskInfo().perform(null,lbs.get(i),new NoAddon());
			if (dbg1 != null)
				new Merge().perform(dbg1,lbs.get(i));
			new Merge().perform(rips,lbs.get(i));
		}
		new Merge().perform(denseBones,rips);
		return rips;
	}
}
