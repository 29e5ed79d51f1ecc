/*
 * Grades every candidate voxel with a VesselCriteriaStat and marks those graded above 0.5 as
 * vessel center points. The public filter starts a criteria pass, then walks each visible brick of
 * the candidate mask and replaces the matching brick of the center mask. The per-brick filter
 * loops over the voxels, and the per-voxel filter decodes coordinates and grades them. Each hit is
 * appended to a list as (x, y, z, radius) and, when a hull mask is given, is grown into it by
 * GeoSphere.
 */
package com.dalvelia.seg.tasks.vessels.topdown;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.BitMaskUtils;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.bitmask.BitMaskBrick;
import com.dalvelia.seg.tasks.fill.GeoSphere;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteriaStat;

import java.util.List;

import javax.vecmath.Point4d;

public class VesselnessFilter {

	/** Input volume. */
	private IVolume			vol;
	/** Minimum intensity. */
	private int				minIntensity;
	
	private GeoSphere huFi;
	private VesselCriteriaStat crit;
	
	private double minSpacing;
	
	public VesselnessFilter(IVolume vol, int minIntensity) {
		this.minIntensity= minIntensity;
		this.vol= vol;
		// Smallest voxel spacing, used to convert millimetre diameters into sample counts.
		this.minSpacing= Math.min(vol.getXSpacing(), Math.min(vol.getYSpacing(), vol.getZSpacing()));
		crit= new VesselCriteriaStat(vol);
		huFi= new GeoSphere(vol);
	}
	
	public void filter(IBitMask possible, double bstDiamMM, double maxDiamMM, IBitMask hull, IBitMask center, List<Point4d> centerPoints) {
		// The diameter is floored at 10 mm and then divided by the smallest spacing; for example,
		// 8 mm at 0.5 mm spacing gives 10/0.5 = 20 samples.
		double maxDiamSam= Math.max(maxDiamMM, 10)/minSpacing;
		
		crit.initPass(maxDiamSam, minIntensity, 0.19, false);

		IBitMaskBrickIterator itrVess= center.getBrickIterator();
		IBitMaskBrickIterator itrPoss= possible.getBrickIterator();
		while (itrPoss.hasNextVisibleBrick()) {
			int idx= itrPoss.nextVisibleBrickIdx();
			int volBase= BitMaskUtils.toVolumeBase(possible, idx, vol);
			// The returned brick can be a newly created one, so it is written back at the same
			// index.
			itrVess.setBrick(idx, filter(volBase, itrPoss.getBrick(idx), itrVess.getBrick(idx), hull, centerPoints));
		}		
	}

	protected IBitMaskBrick filter(int volBase, IBitMaskBrick possible, IBitMaskBrick center, IBitMask hull, List<Point4d> centerPoints) {
		int[] possMask= possible.getMask();
		int possVal, x,y,z, bitIdx, volIdx, yz, type;
	
		IBitMaskBrickIterator hullItr= hull != null ? hull.getBrickIterator() : null;
		
		for (z=0; z<IBitMaskBrick.BrickSize; z++) {
			type= 0; // used for tracking.
			for (y=0; y<IBitMaskBrick.BrickSize; y++) {
				yz= y+z*IBitMaskBrick.BrickSize;
				possVal= possMask[yz];
				// A zero entry for row yz skips every x in that row without testing single bits.
				if (possVal == 0) continue;
				
				for (x=0; x<IBitMaskBrick.BrickSize; x++) {
					bitIdx= x+yz*IBitMaskBrick.BrickSize;
					if (!possible.get(bitIdx)) continue;
					volIdx= volBase + BitMaskUtils.toVolumeOffset(bitIdx, vol);
					double radius= filter(volIdx, type);
					if (!(radius <= 0.0)) {
						// keep cluster small by using copy on write strategy.
						if (center.getType() == 0) {
							// A type-0 center brick is replaced by a new brick before any bit is
							// set, so the caller must store the returned brick.
							center= new BitMaskBrick(1, false);
						}
						// A type-2 brick is left unchanged, but the point is still added to the
						// list.
						if (center.getType() != 2) {
							center.set(bitIdx);
						}
						// Decodes the volume index again with x fastest, then y, then z, and
						// stores the radius as the fourth component.
						centerPoints.add(new Point4d(volIdx % vol.getXSize(), (volIdx / vol.getXSize()) % vol.getYSize(), (volIdx / (vol.getXSize() * vol.getYSize())), radius));
						
						if (hullItr != null) {
							huFi.perform(hullItr, volIdx, radius);
						}
					}
				}
			}
		}
			
		return center;
	}

	protected double filter(int volIdx, int type) {
		int xPos= volIdx % vol.getXSize();
		volIdx /= vol.getXSize();
		int yPos= volIdx % vol.getYSize();
		volIdx /= vol.getYSize();
		int zPos= volIdx;

		double grade= crit.evaluate(0, xPos, yPos, zPos, 0,0,0, type);
		// threshold probability.
		if (grade > 0.5) {
			return crit.lastRadiusUnit();
		}
		return 0;
	}
}
