/*
 * Finds vessel center points with fewer evaluations than a full scan, in two passes over the
 * visible bricks of the candidate mask. The first pass grades only voxels at even in-brick x, y
 * and z and records hits graded above 0.5. For any grade above 0.4 it also marks up to 26
 * neighbours in a skip mask held by the object. The second pass grades only marked voxels and
 * passes over bricks and rows that have no marks, as well as voxels whose volume x, y and z are
 * all even. Both passes send hits through handleFound, which sets the center bit, appends (x, y,
 * z, radius) and grows the optional hull. filter does not clear the skip mask, so its marks remain
 * across calls.
 */
package com.dalvelia.seg.tasks.vessels.topdown;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.BitMaskUtils;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.bitmask.BitMaskBrick;
import com.dalvelia.seg.bitmask.BitMaskFactory;
import com.dalvelia.seg.tasks.fill.GeoSphere;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteriaStat;

import java.util.List;

import javax.vecmath.Point4d;

/**
 * Vessel filter, based upon the VesselnessFilter.
 * In the first pass only every second voxel in each direction is evaluated.
 * In a second pass the skipped voxels are evaluated only around the hits of the first pass.
 */
public class VesselnessFilterAdaptive {

	/** Input volume. */
	private IVolume			vol;
	/** Minimum intensity. */
	private int				minIntensity;
	
	private GeoSphere huFi;
	private VesselCriteriaStat crit;
	
	private double minSpacing;
	
	/**
	 * Iterator over the skip mask created once per instance; filterSkip writes it and filterRefi
	 * reads it.
	 */
	private IBitMaskBrickIterator sItr;
	/**
	 * A hit needs a radius strictly above half the z scale; with zScale 2.0, a radius of exactly
	 * 1.0 is rejected.
	 */
	private double minRad;
	/**
	 * Marks in the plane below are written only when zPos > sMin (0); marks in the plane above
	 * only when zPos < sMax (the z size).
	 */
	private int sMin;
	private int sMax;
	
	public VesselnessFilterAdaptive(IVolume vol, int minIntensity) {
		this.minIntensity= minIntensity;
		this.vol= vol;
		this.minSpacing= Math.min(vol.getXSpacing(), Math.min(vol.getYSpacing(), vol.getZSpacing()));
		crit= new VesselCriteriaStat(vol);
		huFi= new GeoSphere(vol);
		IBitMask skipCheck= BitMaskFactory.getInstance().createBitMask("vt-skip", vol);
		sItr= skipCheck.getBrickIterator();
		
		sMin= 0;
		sMax= vol.getZSize();
		
		minRad= vol.getZScale() * 0.5;
	}
	
	/**
	 * Gives access to the shared evaluator, whose last-result getters reflect the most recent
	 * evaluate call.
	 */
	public VesselCriteriaStat getCriteria() {
	    return crit;
	}

	public void filter(IBitMask possible, double maxDiamMM, IBitMask hull, IBitMask center, List<Point4d> centerPoints, boolean smoothing, double tolerance) {
		// The diameter is floored at 10 mm and then converted to samples by the smallest spacing.
		double maxDiamSam= Math.max(maxDiamMM, 10)/minSpacing;
		
		crit.initPass(maxDiamSam, minIntensity, tolerance, smoothing);

		IBitMaskBrickIterator itrVess= center.getBrickIterator();
		IBitMaskBrickIterator itrPoss= possible.getBrickIterator();
		// 1st run, pre-filter for quicker processing.
		while (itrPoss.hasNextVisibleBrick()) {
			int idx= itrPoss.nextVisibleBrickIdx();
			int volBase= BitMaskUtils.toVolumeBase(possible, idx, vol);
			itrVess.setBrick(idx, filterSkip(volBase, itrPoss.getBrick(idx), itrVess.getBrick(idx), hull, centerPoints));
		}
		// 2nd run, refinement.
		itrPoss.resetVisibleBrick();
		// The iterator is reset just above, so this loop starts again from the first visible
		// brick; without the reset it would be exhausted and no refinement would run.
		while (itrPoss.hasNextVisibleBrick()) {
			int idx= itrPoss.nextVisibleBrickIdx();
			int volBase= BitMaskUtils.toVolumeBase(possible, idx, vol);
			// Uses the same brick index for the skip mask as for the candidate and center masks.
			itrVess.setBrick(idx, filterRefi(volBase, itrPoss.getBrick(idx), itrVess.getBrick(idx), hull, centerPoints, sItr.getBrick(idx)));
		}		
	}

	protected IBitMaskBrick filterSkip(int volBase, IBitMaskBrick possible, IBitMaskBrick center, IBitMask hull, List<Point4d> centerPoints) {
		int[] possMask= possible.getMask();
		int possVal, x,y,z, bitIdx, volIdx, yz, type;
	
		IBitMaskBrickIterator hullItr= hull != null ? hull.getBrickIterator() : null;
		
		// Steps of 2 in z, y and x grade at most one voxel in eight per brick.
		for (z=0; z<IBitMaskBrick.BrickSize; z+=2) {
			type= 0; // used for tracking.
			for (y=0; y<IBitMaskBrick.BrickSize; y+=2) {
				yz= y+z*IBitMaskBrick.BrickSize;
				possVal= possMask[yz];
				if (possVal == 0) continue;
				
				for (x=0; x<IBitMaskBrick.BrickSize; x+=2) {
					bitIdx= x+yz*IBitMaskBrick.BrickSize;
					if (!possible.get(bitIdx)) continue;
					volIdx= volBase + BitMaskUtils.toVolumeOffset(bitIdx, vol);
					
					double radius= filterSkip(volIdx, type);

					if (!(radius <= minRad)) {
						center= handleFound(center, bitIdx, volIdx, radius, hullItr, centerPoints);
					}
				}
			}
		}

		return center;
	}
	
	protected double filterSkip(int volIdx, int type) {
		int xPos= volIdx % vol.getXSize();
		volIdx /= vol.getXSize();
		int yPos= volIdx % vol.getYSize();
		volIdx /= vol.getYSize();
		int zPos= volIdx;

		double grade= crit.evaluate(0, xPos, yPos, zPos, 0,0,0, type);

		// The marking threshold 0.4 is lower than the acceptance threshold 0.5, so near-misses
		// also trigger refinement around them.
		if (grade > 0.4) {
			// promising pixel found, mark surroundings for the refinement pass.
			if (zPos > sMin) {
				// The nine voxels of the plane below, including the one straight below, are
				// marked.
				sItr.setValue(xPos-1, yPos-1, zPos-1, true);
				sItr.setValue(xPos-1, yPos, zPos-1, true);
				sItr.setValue(xPos-1, yPos+1, zPos-1, true);

				sItr.setValue(xPos, yPos-1, zPos-1, true);
				sItr.setValue(xPos, yPos, zPos-1, true);
				sItr.setValue(xPos, yPos+1, zPos-1, true);

				sItr.setValue(xPos+1, yPos-1, zPos-1, true);
				sItr.setValue(xPos+1, yPos, zPos-1, true);
				sItr.setValue(xPos+1, yPos+1, zPos-1, true);
			}

			// Same Z plane, without the center.
            try {
                // A throwable while marking the eight same-plane neighbours is printed, the rest
                // of that plane's marks are skipped, and the method continues. The centre voxel
                // itself is not marked.
                sItr.setValue(xPos-1, yPos-1, zPos, true);
                sItr.setValue(xPos-1, yPos, zPos, true);
                sItr.setValue(xPos-1, yPos+1, zPos, true);

                sItr.setValue(xPos, yPos-1, zPos, true);
                sItr.setValue(xPos, yPos+1, zPos, true);

                sItr.setValue(xPos+1, yPos-1, zPos, true);
                sItr.setValue(xPos+1, yPos, zPos, true);
                sItr.setValue(xPos+1, yPos+1, zPos, true);
            } catch (Throwable th) {
                th.printStackTrace();
            }
			
			if (zPos < sMax) {
				// The nine voxels of the plane above are marked, including the one straight above.
				sItr.setValue(xPos-1, yPos-1, zPos+1, true);
				sItr.setValue(xPos-1, yPos, zPos+1, true);
				sItr.setValue(xPos-1, yPos+1, zPos+1, true);

				sItr.setValue(xPos, yPos-1, zPos+1, true);
				sItr.setValue(xPos, yPos, zPos+1, true);
				sItr.setValue(xPos, yPos+1, zPos+1, true);

				sItr.setValue(xPos+1, yPos-1, zPos+1, true);
				sItr.setValue(xPos+1, yPos, zPos+1, true);
				sItr.setValue(xPos+1, yPos+1, zPos+1, true);
			}
		}

		// threshold probability.
		if (grade > 0.5) {
			// Only grades above 0.5 count as hits; grades from 0.4 to 0.5 only leave marks.
			return crit.lastRadiusUnit();
		}
		return 0;
	}

	protected IBitMaskBrick filterRefi(int volBase, IBitMaskBrick possible, IBitMaskBrick center, IBitMask hull, List<Point4d> centerPoints, IBitMaskBrick skip) {
		// A skip brick of type 0 is treated as having no marks, so the center brick comes back
		// unchanged.
		if (skip.getType() == 0) {
			// no data for this brick.
			return center;
		}
	    
		int[] possMask= possible.getMask();
		int[] skipMask= skip.getMask();
		int possVal, x,y,z, bitIdx, volIdx, yz, type;
	
		IBitMaskBrickIterator hullItr= hull != null ? hull.getBrickIterator() : null;
		
		for (z=0; z<IBitMaskBrick.BrickSize; z++) {
			type= 0; // used for tracking.
			for (y=0; y<IBitMaskBrick.BrickSize; y++) {
				yz= y+z*IBitMaskBrick.BrickSize;
				
				possVal= possMask[yz];
				if (possVal == 0) continue;
				// Rows with no skip marks are passed over even when they hold candidates.
				if (skipMask[yz] == 0) continue;

				for (x=0; x<IBitMaskBrick.BrickSize; x++) {
					bitIdx= x+yz*IBitMaskBrick.BrickSize;
					if (!possible.get(bitIdx)) continue;
					volIdx= volBase + BitMaskUtils.toVolumeOffset(bitIdx, vol);
					double radius= filterRefi(volIdx, type);
					
					if (!(radius <= minRad)) {
						center= handleFound(center, bitIdx, volIdx, radius, hullItr, centerPoints);
					}
				}
			}
		}

		return center;
	}

	protected double filterRefi(int volIdx, int type) {
		int xPos= volIdx % vol.getXSize();
		volIdx /= vol.getXSize();
		int yPos= volIdx % vol.getYSize();
		volIdx /= vol.getYSize();
		int zPos= volIdx;

		// Voxels whose volume x, y and z are all even report no hit here.
		if (xPos % 2 == 0 && yPos % 2 == 0 && zPos % 2 == 0) return 0;

		// Only voxels marked around a first-pass grade above 0.4 are graded.
		if (!sItr.getValue(xPos, yPos, zPos)) return 0;
		
		double grade= crit.evaluate(0, xPos, yPos, zPos, 0,0,0, type);
		// threshold probability.
		if (grade > 0.5) {
			return crit.lastRadiusUnit();
		}
		return 0;
	}
	
    /**
     * Shared hit handler for both passes. It may return a new brick (copy on write), so each
     * caller reassigns center and the public filter stores the result with setBrick.
     */
    private IBitMaskBrick handleFound(IBitMaskBrick center, int bitIdx, int volIdx, double radius, IBitMaskBrickIterator hullItr, List<Point4d> centerPoints) {
        // keep cluster small by using copy on write strategy.
        if (center.getType() == 0) {
        	center= new BitMaskBrick(1, false);
        }
        if (center.getType() != 2) {
        	center.set(bitIdx);
        }
        // Decodes the volume index with x fastest, then y, then z, and stores the radius as the
        // fourth component.
        centerPoints.add(new Point4d(volIdx % vol.getXSize(), (volIdx / vol.getXSize()) % vol.getYSize(), (volIdx / (vol.getXSize() * vol.getYSize())), radius));
        
        if (hullItr != null) {
        	huFi.perform(hullItr, volIdx, radius);
        }
        return center;
    }
    
}
