package com.dalvelia.seg;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.bitmask.BitMaskFactory;
import com.dalvelia.seg.tasks.bones.inside.InsideBoneCheck;
import com.dalvelia.seg.tasks.fill.Clear;
import com.dalvelia.seg.tasks.mask.CloneBitMask;
import com.dalvelia.seg.tasks.merge.Merge;
import com.dalvelia.seg.tasks.merge.MergeAnd;
import com.dalvelia.seg.tasks.morpho.Dilation;
import com.dalvelia.seg.tasks.morpho.Erosion;
import com.dalvelia.seg.tasks.objects.LabelObjects;
import com.dalvelia.seg.tasks.objects.MinimumVoxels;
import com.dalvelia.seg.tasks.subtract.Subtract;
import com.dalvelia.seg.tasks.threshold.Threshold;
import com.dalvelia.seg.tasks.vessels.VesselTreeParams;

import java.util.List;

public class ResolveSoftTissue {

	// the segmentation volume
	private IVolume vol;
	
	// minimum intensity level given in HU, converted to data values
	protected int minIntensity;

	public ResolveSoftTissue(IVolume vol, int minIntensityHU) {
		this.vol = vol;
		// The HU threshold is converted once to raw data values so Threshold can compare stored
		// voxels directly.
		this.minIntensity = (int)vol.getValueTrafo().lo2da(minIntensityHU);
	}
	
	public void perform(IBitMask vesCenter, IBitMask vesHull, IBitMask denseBones, 
			VesselTreeParams params) {
		IBitMask softTissue = null;
		IBitMask dbg1=null, dbg2=null;
		if(params.dbg != null) {
			softTissue = (IBitMask) params.dbg.get("dbg-rsSft");
			dbg1 = (IBitMask) params.dbg.get("dbg-rsCls");
			dbg2 = (IBitMask) params.dbg.get("dbg-rsChk");
		}
		if(softTissue == null)
			softTissue = BitMaskFactory.getInstance().createBitMask("rsSft", vol);

		// create a mask with all soft tissue
		new Threshold(minIntensity, true).perform(vol, softTissue);
		// subtract vessels and dense bones
		new Subtract().perform(softTissue, vesHull);
		// What remains is tissue above minIntensity that belongs to neither a vessel nor a dense
		// bone.
		new Subtract().perform(softTissue, denseBones);
		
		// dilate to find out if soft tissue objects touch a vessel hull or a mask
		// of reliable bones (dense masks)
		IBitMask vesHullDil = new Dilation(1,1,1).perform(vesHull);
		// One-voxel dilation lets an object that only borders the hull or bone register as
		// touching it.
		IBitMask denseBnDil = new Dilation(1,1,1).perform(denseBones);

		int idx = 0;
		List<IBitMask> softObjs = new LabelObjects(100, new MinimumVoxels(5)).perform(softTissue);
		for(int s=0; s<softObjs.size(); ++s) {
			// Objects are merged into vesHull or denseBones as they are resolved, so later objects
			// test against the updated masks but the dilations computed above.
			if(resolve(vesHull, vesHullDil, denseBones, denseBnDil, softObjs.get(s), idx++, dbg1, dbg2)) {
				softObjs.remove(s);
				--s;
			}
		}
	}
	
	/**
	 * cached average density of the eroded vessel hull, -1 until computed
	 */
	protected int avgVesselDensity = -1;

	/**
	 * @param dbg, dbg2 optional debug masks
	 * @return whether or not the soft tissue object was resolved
	 */
	protected boolean resolve(IBitMask vesHull, IBitMask vesHullDil, IBitMask bone, 
			IBitMask boneDil, IBitMask soft, int idx, IBitMask dbg, IBitMask dbg2) {
		// check if the object touches the dilated vessel hull
		IBitMask sft = new CloneBitMask().perform(soft, "soft-clone");
		new MergeAnd().perform(sft, vesHullDil);
		long touchingVesselCnt = sft.size();

		// check if the object touches the dilated bones
		sft = new CloneBitMask().perform(soft, "soft-clone");
		new MergeAnd().perform(sft, boneDil);
		long touchingBoneCnt = sft.size();
		
		boolean touchingVessel = (touchingVesselCnt>0);
		boolean touchingBone = (touchingBoneCnt>0);
		
		System.out.println(new StringBuilder().append(idx).append(": ").append(soft.size()).append(" v=").
				append(touchingVessel).append("(").append(touchingVesselCnt).append(") ").
				append(" b=").append(touchingBone).append("(").append(touchingBoneCnt).append(")").toString());
		
		if(dbg != null) {
			new Clear().perform(dbg);
			new Merge().perform(dbg, soft);
		}

		if(touchingVessel && touchingBone) {
			// do not dissect vessels
			if(touchingVesselCnt > touchingBoneCnt*10) {
				new Merge().perform(vesHull, soft);
				return true;
			}
			// do not separate bone
			if(touchingBoneCnt > touchingVesselCnt*10) {
				new Merge().perform(bone, soft);
				return true;
			}
			// When vessel contact is larger but not tenfold, the object joins the vessel only if
			// its mean density is within 80 data units of the eroded hull's.
			if(touchingVesselCnt > touchingBoneCnt) {
				// compute avg density of vesselHull - ignore boundary 
				if(avgVesselDensity == -1)
					avgVesselDensity = computeAvgDensity(vesHull, true);
				int avgMaskDensity = computeAvgDensity(soft, false);
				if(Math.abs(avgMaskDensity - avgVesselDensity) < 80) {
					new Merge().perform(vesHull, soft);
					return true;
				}
			}
			if(checkIsBone(soft, dbg2)) {
				new Merge().perform(bone, soft);
				return true;
			}
			// Only objects touching both masks and failing every test stay unresolved.
			return false;
		}
		if(touchingVessel) {
			new Merge().perform(vesHull, soft);
			return true;
		}
		if(touchingBone) {
			new Merge().perform(bone, soft);
			return true;
		}
		// Objects touching neither mask are left unmerged but still reported as resolved.
		return true;
	}
	
	/**
	 * compute average density within the mask
	 * 
	 * @param erode, if set, the mask is eroded before computing the density
	 */
	protected int computeAvgDensity(IBitMask mask, boolean erode) {
		if(erode)
			mask = new Erosion(3,3,2).perform(mask);
		IBrickIterator vItr = vol.getBrickIterator();
		long sum = 0;
		int cnt = 0;
		IBitMaskBrickIterator mItr = mask.getBrickIterator();
		while(mItr.hasNextVisibleBrick()) {
			int mIdx = mItr.nextVisibleBrickIdx();
			// Volume and mask bricks are read with the same brick index, so both must share the
			// brick layout.
			short[] dat = vItr.getBrick(mIdx);
			for(int idx=mItr.nextVisibleIdx(); idx>=0; idx=mItr.nextVisibleIdx()) {
				sum += dat[idx];
				++cnt;
			}
		}
		System.out.println(new StringBuilder().append("sum: ").append(sum).append(" cnt: ").append(cnt).toString());
		// An empty mask, or one eroded to nothing, gives 0 rather than dividing by zero.
		if(cnt==0)
			return 0;
		return (int)(sum/cnt);
	}
	
	protected boolean checkIsBone(IBitMask mask, IBitMask dbg) {
		InsideBoneCheck ibc = new InsideBoneCheck(vol);
		return ibc.perform(mask, dbg);
	}
	
}
