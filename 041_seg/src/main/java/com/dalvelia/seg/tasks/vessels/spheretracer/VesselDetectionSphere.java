/*
 * Finds vessel seeds on three axial slices and grows vessels from them with
 * VesselBrickDesciderSphere. perform builds a base mask of voxels in the intensity window and
 * erodes it into a valid mask. For each slice it removes the current vessel hull from valid, picks
 * seeds by vesselness, and traces them through a queue that takes every traced branch end as a new
 * task. After each pass the traced paths are painted into vt's vessel hull, so later passes seed
 * only outside vessels already found.
 */
package com.dalvelia.seg.tasks.vessels.spheretracer;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.BitMaskUtils;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.progress.Progressable;
import com.dalvelia.seg.tasks.fill.GeoSphere;
import com.dalvelia.seg.tasks.mask.CloneBitMask;
import com.dalvelia.seg.tasks.mask.CreateBitMask;
import com.dalvelia.seg.tasks.morpho.Erosion;
import com.dalvelia.seg.tasks.subtract.Subtract;
import com.dalvelia.seg.tasks.threshold.Threshold;
import com.dalvelia.seg.tasks.vessels.VesselTree;
import com.dalvelia.seg.tasks.vessels.VesselTreeParams;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

import javax.vecmath.Point4d;

public class VesselDetectionSphere {
	protected IVolume vol;
	
	/**
	 * Data-value bounds converted from params.minHU and params.maxHU; they set the thresholds of
	 * the base mask.
	 */
	protected int minIntensity;
	protected int maxIntensity;
	protected VesselTreeParams params;
	
	public VesselDetectionSphere(IVolume vol, VesselTreeParams params) {
		this.vol=vol;
		
		this.params=params;

		minIntensity = (int)vol.getValueTrafo().lo2da(params.minHU);
		maxIntensity = (int)vol.getValueTrafo().lo2da(params.maxHU);
		
	}
	
	public IBitMask perform(VesselTree vt, String name, Progressable progr) {
		//Prepare basic mask segmentation
		IBitMask base  = createBaseMask();
		
		// Regions thinner than this are removed from seeding by the erosion in createValidMask.
		double minDiamMM=5.0;
		IBitMask valid = createValidMask(minDiamMM, base);
		
		VesselCriteria crit = new VesselCriteria(vol, params.minHU, params.maxHU, params.difHU, params.minDia, params.vesselnessTol, params.vesselnessRng);
		VesselBrickDesciderSphere desSphere = new VesselBrickDesciderSphere(vol, crit, params);
		
		// Seeding slices as fractions of the z brick count, middle slice first.
		double[] positions = new double[]{0.5,0.25,0.75};
		for (int i = 0; i < positions.length; i++) {
			System.out.println("Iteration ("+(i+1)+"/"+positions.length+")");
			// Subtracting the hull before each pass drops seeds lying in vessels traced by earlier
			// passes.
			new Subtract().perform(valid, vt.getVesselHull());
			//Traced points of this iteration, used to fill the vessel hull
			List<SpherePoint> fragments = new LinkedList<>();
			Queue<SpherePoint> vesselTasks = createInitial(crit, valid,positions[i]);
			
			 while (!vesselTasks.isEmpty()) {
				 SpherePoint vp = vesselTasks.poll();
				 // Each returned point is queued as a new task and kept as a fragment; the pass
				 // ends once no trace adds more.
				 List<SpherePoint>newTasks = desSphere.trace(params, vp);
				 if (newTasks!=null) {
					 vesselTasks.addAll(newTasks);
					 fragments.addAll(newTasks);
				 }
			 }
			 fillVesselHull(fragments,vt.getVesselHull());
		}
		System.out.println("FINISHED");
		// Returns vt's center mask, which this method does not write itself.
		return vt.getVesselCenter();
	}

	
	
	protected IBitMask createBaseMask() {
		IBitMask base  = new CreateBitMask().perform(vol,"base");
		IBitMask upper = new CreateBitMask().perform(vol,"upper");
		
		// base ends as the voxels selected by the minIntensity threshold minus those selected by
		// the maxIntensity threshold.
		base  = new Threshold(minIntensity,true).perform(vol,base);
		upper = new Threshold(maxIntensity,true).perform(vol,upper);
		new Subtract().perform(base,upper);
		return base;
	}


	protected IBitMask createValidMask(double minDiamMM, IBitMask base) {
		// Each axis gets half of minDiamMM in voxels, rounded: 5 mm at 0.7 mm spacing gives 3.57,
		// rounded to 4.
		double xDiam=minDiamMM*0.5 / vol.getXSpacing();
		double yDiam=minDiamMM*0.5 / vol.getYSpacing();
		double zDiam=minDiamMM*0.5 / vol.getZSpacing();
		
		xDiam=Math.round(Math.max(xDiam, 0));
		yDiam=Math.round(Math.max(yDiam, 0));
		zDiam=Math.round(Math.max(zDiam, 0));
		
		System.out.println(xDiam+" "+yDiam+" "+zDiam);
		IBitMask valid = new CloneBitMask().perform(base,"valid");
		// Eroding a clone leaves base unchanged; only regions thicker than about minDiamMM survive
		// in valid.
		return new Erosion((int)xDiam, (int)yDiam, (int)zDiam).perform(valid);
	}
	protected Queue<SpherePoint> createInitial(VesselCriteria crit, IBitMask valid, double pos) { 
		
		int xSize = vol.getXSize();
		int ySize = vol.getYSize();
		IBrickIterator vItr = vol.getBrickIterator();
		// The slice sits on a brick boundary: with 7 z bricks and pos 0.5 it is brick 3, at z
		// equal to 3 times BrickSize.
		int zPos = (int)(vItr.getZBricks()*pos)*IBitMaskBrick.BrickSize;
		IBitMaskBrickIterator mItr = valid.getBrickIterator();
		
		// Row-major grid of the slice, index x+y*xSize, null where a voxel is outside valid or
		// below params.minVesselness.
		SpherePoint[] cands = new SpherePoint[xSize*ySize];
		int val;
		double vesselness;
		for (int y = 0; y < ySize; y++) {
			for (int x = 0; x < xSize; x++) {
				if (!mItr.getValue(x, y, zPos)) continue;
				val = vItr.getValue(x,y,zPos);
				vesselness = crit.evaluate(val, x,y,zPos, 0,0,0,0);
				if (vesselness<params.minVesselness) continue;
				cands[x+y*xSize] = new SpherePoint(vesselness,crit.lastDiameterUnit(),val,x,y,zPos);
			}
		}
		Queue<SpherePoint> vesselTasks = computeTasks(vol.getBrickIterator(), cands);
		handleDebugStartPts(vesselTasks);
		return vesselTasks; 
	}
	private Queue<SpherePoint> computeTasks(IBrickIterator vItr, SpherePoint[] cands) {
		// Tasks are polled in SpherePoint's natural ordering, not in the order computeCandidates
		// found them.
		Queue<SpherePoint> vesselTasks = new PriorityQueue<>();
		List<SpherePoint> cnds = computeCandidates(vItr, cands, vItr.getXSize());
		for (int i = 0; i < cnds.size(); i++) {
			vesselTasks.add(cnds.get(i));
		}
		return vesselTasks;
	}
	

	/**
	 * Greedy peak picking: each round takes the strongest remaining candidate, clears a square of
	 * half-width half its diameter around it, and keeps it only if more than three candidates were
	 * cleared, so isolated peaks are dropped. Each round nulls at least the peak, so the loop
	 * ends; candidates scoring 0 or less are never picked.
	 */
	public static List<SpherePoint> computeCandidates(IBrickIterator vItr, SpherePoint[] cands, int candsCols) {
		List<SpherePoint> vesselPoints = new ArrayList<>();
		
		int xSize = candsCols;
		int ySize = cands.length/candsCols;
		while (true) {
			double maxVes=0;
			int maxIdx=-1;
			for (int c = 0; c < cands.length; c++) {
				SpherePoint cand = cands[c];
				if (cand==null) continue;
				if (cand.vesselness>maxVes) {
					maxVes=cand.vesselness;
					maxIdx=c;
				}
			}
			if (maxIdx<0) return vesselPoints;
			SpherePoint cand = cands[maxIdx];
			
			int candX = maxIdx%xSize;
			int candY = maxIdx/xSize;
			double radUnit = cand.voxDiam*0.5;

			// With voxDiam 6 and candX 10, columns 7 to 12 are cleared, since toX is exclusive.
			final int frX = (int)Math.max(0, candX-radUnit);
			final int toX = (int)Math.min(xSize, candX+radUnit);
			final int frY = (int)Math.max(0, candY-radUnit);
			final int toY = (int)Math.min(ySize, candY+radUnit);
			int cIdx;
			int count=0;
			for (int y = frY; y < toY; y++) {
				for (int x = frX; x < toX; x++) {
					cIdx = x+y*xSize;
					if (cands[cIdx]!=null) count++;
					cands[cIdx]=null;
				}
			}
			// Truncation can leave the peak outside the square, e.g. radUnit 0.4 at candX 5 covers
			// only column 4, so it is cleared and counted here.
			if (cands[maxIdx]!=null) {
				count++;
				cands[maxIdx]=null;
			}
			if (count>3) {
				vesselPoints.add(cand);
				System.out.println("cand: "+cand);
			}
		}
	}
	
	
	/**
	 * Each fragment's path is painted with spheres of half its stored diameter, the hull the next
	 * pass subtracts from valid.
	 */
	protected void fillVesselHull(List<SpherePoint> fragments,IBitMask vHull) {
		GeoSphere sph = new GeoSphere(vol);
		IBitMaskBrickIterator hItr = vHull.getBrickIterator();
		
		for (int f = 0; f < fragments.size(); f++) {
			SpherePoint fragment = fragments.get(f);
			List<Point4d>pathDiam = fragment.path; 
			for (int i = 0; i < pathDiam.size(); i++) {
				Point4d pt = pathDiam.get(i);
				
				sph.perform(hItr, (int)pt.x, (int)pt.y, (int)pt.z, pt.w*0.5);
			}
		}
	}
	
	
	
	
	/**
	 * Debug Helpers
	 * 
	 */
	private void handleDebugStartPts(Queue<SpherePoint> pts) {
		// Runs only with debug masks: dbg-stPts gets a 4x4 mark per seed and dbg-stRds a disk of
		// half the seed diameter on the seed slice.
		if (params.dbg==null) return;
		IBitMask bmPt = (IBitMask)params.dbg.get("dbg-stPts");
		IBitMask bmRd = (IBitMask)params.dbg.get("dbg-stRds");
		if ((bmPt==null) && (bmRd==null)) return;
		
		int xSize = vol.getXSize();
		int ySize = vol.getYSize();
		IBitMaskBrickIterator bmPtItr = (bmPt!=null) ? bmPt.getBrickIterator() : null; 
		IBitMaskBrickIterator bmRdItr = (bmRd!=null) ? bmRd.getBrickIterator() : null;
		
		double radUnit;
		// The queue iterator visits seeds in no set order, which is fine since each mark is drawn
		// on its own.
		for (Iterator<SpherePoint> itr = pts.iterator(); itr.hasNext();) {
			SpherePoint startPt=itr.next();
			int candX = startPt.x;
			int candY = startPt.y;
			int candZ = startPt.z;
			radUnit = startPt.voxDiam*0.5;

			final int frX = (int)Math.max(0, candX-radUnit);
			final int toX = (int)Math.min(xSize, candX+radUnit);
			final int frY = (int)Math.max(0, candY-radUnit);
			final int toY = (int)Math.min(ySize, candY+radUnit);
			
			final double radSq=radUnit*radUnit;
			double dX,dY,d;
			if (bmPtItr!=null) BitMaskUtils.set4x4(bmPtItr,candX,candY,candZ);
			if (bmRdItr==null) continue;
			for (int y = frY; y < toY; y++) {
				for (int x = frX; x < toX; x++) {
					dX=x-candX;
					dY=y-candY;
					d=dX*dX+dY*dY;
					if (d>radSq) continue;
					bmRdItr.setValue(x, y, candZ, true);
				}
			}
		}
	}

	
	
	
}
