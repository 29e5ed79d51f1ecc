/*
 * Splits voxels that belong to both the vessel hull and the dense-bone mask between the two.
 * perform intersects the masks, breaks the overlap into connected objects, and pairs each object
 * with the first labeled bone that shares bits with a probe row of that object. Bones that are
 * small, or not much larger than their overlap, move wholesale into the vessel hull. Each
 * remaining overlap object goes to the vessels if its mean vesselness exceeds 0.05 and it has a
 * bone; otherwise it goes to the bones. vesHull, denseBones and labeledBones are changed in place.
 */
package com.dalvelia.seg;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.tasks.fill.Clear;
import com.dalvelia.seg.tasks.invert.Inverter;
import com.dalvelia.seg.tasks.mask.CloneBitMask;
import com.dalvelia.seg.tasks.merge.Merge;
import com.dalvelia.seg.tasks.merge.MergeAnd;
import com.dalvelia.seg.tasks.objects.LabelObjects;
import com.dalvelia.seg.tasks.objects.MinimumVoxels;
import com.dalvelia.seg.tasks.subtract.Subtract;
import com.dalvelia.seg.tasks.vessels.VesselTreeParams;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteria;

import java.util.ArrayList;
import java.util.List;

public class ResolveConflicts {
	
	/**
	 * Volume whose values are scored by the vessel criteria and whose sizes turn linear voxel
	 * indices into coordinates.
	 */
	protected IVolume vol;
	
	public ResolveConflicts(IVolume vol) {
		this.vol = vol;
	}
	
	/**
	 * First, we check overlap between vessels and dense bones.
	 * 
	 * 1. Overlap objects whose associated bone is small (absolutely or compared
	 * to the overlap) are treated as vessels: the bone is merged into the vessel
	 * hull and removed from the dense bones
	 * 
	 * 2. For the remaining overlap objects we compute the average vesselness
	 * within the region and check if it's above a certain threshold. If so, the
	 * object is treated as a vessel, otherwise as a bone
	 */
	public void perform(IBitMask vesCenter, IBitMask vesHull, IBitMask denseBones, 
			List<IBitMask> labeledBones, VesselTreeParams params) {

		// intersect vessels and dense bones to find overlap between both
		IBitMask overlap = new CloneBitMask().perform(vesHull, "overlap");
		// overlap now holds only voxels set in both vesHull and denseBones.
		new MergeAnd().perform(overlap, denseBones);
		// nothing to do!
		if(overlap.size() == 0)
			return;
		
		// Each connected piece of the overlap is resolved on its own.
		List<IBitMask> diffs = new LabelObjects(100, new MinimumVoxels(5)).perform(overlap);
		List<Associated> assocs = findAssociatedBone(diffs, labeledBones);
		// Runs before pass-through handling, so overlaps whose bone was assimilated are already
		// gone from assocs.
		resolveEntirelyCovered(assocs, vesHull, denseBones, labeledBones);
		
		// nothing more to do
		if(assocs.isEmpty())
			return;

		resolvePassThrough(assocs, vesHull, denseBones, labeledBones, params);
	}
	
	private List<Associated> findAssociatedBone(List<IBitMask> diffs, List<IBitMask> labeledBones) {
		List<Associated> assoc = new ArrayList<Associated>(diffs.size());
		for(int d=0; d<diffs.size(); ++d) {
			IBitMask diff = diffs.get(d);
			IBitMaskBrickIterator dItr = diff.getBrickIterator();
			// hasNextVisibleBrick must be called before nextVisibleBrickIdx; only the first
			// visible brick of the object is used as a probe.
			dItr.hasNextVisibleBrick();  // position iterator
			int dIdx = dItr.nextVisibleBrickIdx();
			IBitMaskBrick dBrk = dItr.getBrick(dIdx);
			int[] dMsk = dBrk.getMask();
			int dOff;
			for(dOff=0; dOff<dMsk.length; ++dOff)
				if(dMsk[dOff] != 0)
					break;
			// dCheck is the first non-zero mask entry of that brick, found at offset dOff.
			int dCheck = dMsk[dOff];
			
			IBitMask found = null;
			for(int l=0; l<labeledBones.size() && found==null; ++l) {
				IBitMask labeledBone = labeledBones.get(l);
				IBitMaskBrickIterator lItr = labeledBone.getBrickIterator();
				IBitMaskBrick lBrk = lItr.getBrick(dIdx);
				int[] lMsk = lBrk.getMask();
				// A bone matches if its mask entry at the same brick index and offset shares any
				// bit with dCheck; the first match wins, and found stays null if none match.
				if((lMsk[dOff] & dCheck) != 0)
					found = labeledBone;
			}
			assoc.add(new Associated(found, diff));
		}
		
		return assoc;
	}
	
	/**
	 * Small associated bones are assimilated into the vessel hull and removed
	 * from the dense bones and the labeled bones.
	 */
	protected void resolveEntirelyCovered(List<Associated> assocs, IBitMask vesHull, IBitMask denseBones, 
			List<IBitMask> labeledBones) {
		for(int a=0; a<assocs.size(); ++a) {
			Associated assoc = assocs.get(a);
			if(assoc.bone != null) {
				long boneSize = assoc.bone.size();
				long overSize = assoc.overlap.size();
				// Example: a bone of 9000 voxels with a 7000-voxel overlap gives 9000 < 10500, so
				// it is assimilated even though it is above 5000.
				boolean assimilate = (boneSize < 5000 || boneSize < (overSize*1.5));
				System.out.println(String.valueOf(boneSize) + " / " + overSize + " > " + assimilate);
				if(assimilate) {
					new Merge().perform(vesHull, assoc.bone);
					// remove the bone from the dense bones
					IBitMask invBone = new CloneBitMask().perform(assoc.bone, "invBone");
					// The inverse is built from a clone so assoc.bone stays intact; ANDing
					// denseBones with it clears exactly the bone's voxels.
					new Inverter().perform(invBone);
					new MergeAnd().perform(denseBones, invBone);
					
					labeledBones.remove(assoc.bone);
					// Decrementing a keeps the entry that shifts into slot a from being skipped.
					assocs.remove(a);
					--a;
				}
			}
		}
	}
	
	protected void resolvePassThrough(List<Associated> assocs, IBitMask vesHull, IBitMask denseBones, 
			List<IBitMask> labeledBones, VesselTreeParams params) {
		IBitMask dbg=null;
		if(params.dbg != null)
			dbg = (IBitMask) params.dbg.get("dbg-rsThr");
		VesselCriteria crit = new VesselCriteria(vol, 
				params.minHU, params.maxHU, params.difHU, 
				params.minDia, params.vesselnessTol, params.vesselnessRng, 2);
		IBrickIterator vItr = vol.getBrickIterator();
		for(int a=0; a<assocs.size(); ++a) {
			Associated assoc = assocs.get(a);			
			double avgVesselness = computeAvgVesselness(crit, vItr, assoc.overlap);
			if(dbg!=null) {
				new Clear().perform(dbg);
				new Merge().perform(dbg, assoc.overlap);
			}
			// Overlaps with no associated bone always take the bone branch, whatever their
			// vesselness.
			if(avgVesselness > 0.05 && assoc.bone != null) {
				System.out.println(String.valueOf(avgVesselness) + " - " + assoc.overlap.size() + " > vessel");
				new Merge().perform(vesHull, assoc.overlap);
				new Subtract().perform(denseBones, assoc.overlap);
				new Subtract().perform(assoc.bone, assoc.overlap);
				// Entries resolved as vessel are dropped from assocs; entries resolved as bone
				// stay in it.
				assocs.remove(a);
				--a;
			}
			else {
				System.out.println(String.valueOf(avgVesselness) + " - " + assoc.overlap.size() + " > bone");
				new Merge().perform(denseBones, assoc.overlap);
				new Subtract().perform(vesHull, assoc.overlap);
			}
		}
	}

	protected double computeAvgVesselness(VesselCriteria crit, IBrickIterator vItr, IBitMask overlap) {
		double sumVesselness = 0;
		int count = 0;
		IBitMaskBrickIterator oItr = overlap.getBrickIterator();
		while(oItr.hasNextVisibleBrick()) {
			int oIdx = oItr.nextVisibleBrickIdx();
			IBitMaskBrick oBrk = oItr.getBrick(oIdx);
			int volBase = BitMaskUtils.toVolumeBase(overlap, oIdx, vol);
			int[] oMsk = oBrk.getMask();
			for(int z=0; z<IBitMaskBrick.BrickSize; ++z) {
				for(int y=0; y<IBitMaskBrick.BrickSize; ++y) {
					// The mask entry at yz covers row (y,z), so a zero entry lets the whole x loop
					// be skipped.
					int yz = y+z*IBitMaskBrick.BrickSize;
					int oVal = oMsk[yz];
					if(oVal == 0)
						continue;
					for(int x=0; x<IBitMaskBrick.BrickSize; ++x) {
						int bitIdx = x+yz*IBitMaskBrick.BrickSize;
						if(!oBrk.get(bitIdx))
							continue;
						int volIdx = volBase + BitMaskUtils.toVolumeOffset(bitIdx, vol);
						// Example: with 512×512 slices, volIdx 262657 gives x=1, then 513 gives
						// y=1, and z=1.
						int xPos = volIdx % vol.getXSize();
						volIdx /= vol.getXSize();
						int yPos = volIdx % vol.getYSize();
						volIdx /= vol.getYSize();
						int zPos = volIdx;
						double vesselness = crit.evaluate(vItr.getValue(xPos, yPos, zPos), xPos, yPos, zPos, 0,0,0,0);
						sumVesselness += vesselness;
						++count;
					}
				}
			}
		}
		// If no voxel is set, 0.0/0 yields NaN, which fails the 0.05 test and routes the object to
		// bone.
		return sumVesselness/count;
	}
	
	/**
	 * Pairs one overlap object with its associated labeled bone, which may be null.
	 */
	private class Associated {
		IBitMask bone;
		IBitMask overlap;
		
		public Associated(IBitMask bone, IBitMask overlap) {
			this.bone = bone;
			this.overlap = overlap;
		}
	}

}
