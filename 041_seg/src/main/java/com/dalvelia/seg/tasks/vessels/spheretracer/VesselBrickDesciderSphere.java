/*
 * Traces vessel branches outward from a start point inside a spherical search region and returns
 * the branch end points it finds. Each trace call fills compMask with that region and seeds
 * invaMask with vessel already recorded in vessMask there. It then repeatedly asks a MinCostFinder
 * rooted at the start for its cheapest destination, scores the path back with critHQ, and accepts
 * the path only when its average vesselness exceeds 0.5. Accepted paths are stamped into invaMask
 * with spheres so the next search goes elsewhere. At the end the stamps are clipped to compMask
 * and merged into vessMask, which carries over between calls on the same instance.
 */
package com.dalvelia.seg.tasks.vessels.spheretracer;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.bitmask.BitMaskFactory;
import com.dalvelia.seg.tasks.fill.Clear;
import com.dalvelia.seg.tasks.fill.GeoSphere;
import com.dalvelia.seg.tasks.merge.Merge;
import com.dalvelia.seg.tasks.merge.MergeAnd;
import com.dalvelia.seg.tasks.vessels.VesselTreeParams;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteria;
import com.dalvelia.seg.tasks.vessels.tracker.MinCostFinder;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

public class VesselBrickDesciderSphere {
	private IVolume vol;
	private VesselCriteria critHQ;
	private IBrickIterator vItr;
	
	/**
	 * Data-value bounds converted from params.minHU and params.maxHU through the volume's value
	 * transform, handed to each TreeCostSphere.
	 */
	private int minVal, maxVal;
	private IBitMask debugMask;
	private IBitMask pathMask;
	private IBitMask compMask;
	private IBitMask invaMask;
	/**
	 * Collects the vessel found by every trace on this instance, so later traces treat it as
	 * already found.
	 */
	private IBitMask vessMask;
	
	public VesselBrickDesciderSphere(IVolume vol, VesselCriteria crit, VesselTreeParams params) {
		this.vol=vol;
		this.critHQ=crit;
		vItr=vol.getBrickIterator();
		
		minVal = (int)vol.getValueTrafo().lo2da(params.minHU);
		maxVal = (int)vol.getValueTrafo().lo2da(params.maxHU);
		
		debugMask = resolve(params, "dbg-value", null);
		pathMask  = resolve(params, "dbg-paths", null);
		vessMask  = resolve(params, "dbg-vessl", "vessl");
		compMask  = resolve(params, "dbg-compu", "compu");
		invaMask  = resolve(params, "dbg-inval", "inval");
	}
	
	private IBitMask resolve(VesselTreeParams params,String dbgName,String name) {
		return resolve(vol, params, dbgName, name);
	}
	/**
	 * A mask registered in params.dbg under dbgName is used first; otherwise a new mask called
	 * name is created, and a null name yields null, which leaves debugMask and pathMask unset
	 * unless they are registered for debugging.
	 */
	public static IBitMask resolve(IVolume vol, VesselTreeParams params,String dbgName,String name) {
		if (params.dbg!=null) {
			IBitMask bm = (IBitMask)params.dbg.get(dbgName);
			if (bm!=null) return bm;
		}
		if (name!=null) return BitMaskFactory.getInstance().createBitMask(name, vol);
		return null;
	}
	
	public List<SpherePoint> trace(VesselTreeParams params, SpherePoint orig) {
		System.out.println("tracing: "+orig+" - vess="+orig.vesselness+" dia="+orig.voxDiam);
		fillShortMask(vol,compMask,orig);
		if (debugMask!=null) new Clear().perform(debugMask);
		new Clear().perform(invaMask);
		
		// Starting from a cleared invaMask, merging compMask and then and-ing with vessMask leaves
		// only earlier-found vessel inside the search region.
		new Merge().perform(invaMask, compMask);
		new MergeAnd().perform(invaMask, vessMask);
		
		final int GULLY_DIA = 2;
		// Half the start diameter in voxels, times the x spacing, gives the expected radius in
		// world units for this trace's criteria.
		VesselCriteria crit = new VesselCriteria(vol, params.minHU, params.maxHU, params.difHU, orig.voxDiam*vol.getXSpacing()*0.5, params.vesselnessTol, params.vesselnessRng, GULLY_DIA);
		// cost holds compMask and invaMask, so spheres stamped into invaMask below are in place
		// for later computePath calls.
		TreeCostSphere cost = new TreeCostSphere(vol, crit, minVal, orig.datIntensity, maxVal, compMask, invaMask, debugMask);
		MinCostFinder finder = new MinCostFinder(vol,cost);
		finder.setRootPoint(new Point3d(orig.x,orig.y,orig.z));
		List<SpherePoint> pts = new ArrayList<SpherePoint>();
		
		GeoSphere sph = new GeoSphere(vol);
		IBitMaskBrickIterator iItr = invaMask.getBrickIterator();
		
		double avgVesselness=1;
		// Every stop case sets avgVesselness to 0 and continues, which fails this test and ends
		// the loop.
		while (avgVesselness>0.5) {
			cost.setDest(new Point3i(0,0,0));
			cost.clearDestShort();
			finder.computePath(cost);
			
			Point3i best = cost.getDestShort();
			if (best==null) {
				avgVesselness = 0;
				continue;
			}
			int x = best.x;
			int y = best.y;
			int z = best.z;
			if (z>=vol.getZSize()-1 || z<0) {
				//NOTE: break outside of loop!
				avgVesselness = 0;
				continue;
			}
			List<Point3d> path=null;
			try {
				path = finder.hasPath(new Point3d(x,y,z));
			} catch (Throwable th) {
				th.printStackTrace();
				avgVesselness = 0;
				continue;
			}
			List<Point4d> pathDiam = new ArrayList<>();
			// An average above 0.5 needs at least one positive score, so pathDiam is then
			// non-empty and get(0) below has an element.
			avgVesselness = averageVesselness(vol, critHQ, path, pathDiam);
			
			if (avgVesselness>0.5) {
				x = (int)pathDiam.get(0).x;
				y = (int)pathDiam.get(0).y;
				z = (int)pathDiam.get(0).z;
				// Paths whose first valid point already lies in the invalid mask are dropped and end
				// the search, which keeps the same branch from being added twice.
				if (!iItr.getValue(x,y,z)) {
					System.out.println("added shortest ("+best.x+"/"+best.y+"/"+best.z+") -| ("+x+" / "+y+" / "+z+") "+avgVesselness);
					SpherePoint vp = new SpherePoint(avgVesselness, critHQ.lastDiameterUnit(), vItr.getValue(x, y, z), x,y,z);
					vp.path = pathDiam;
					//z-discard
					if ((vp.z<(vol.getZSize()-2)) && (vp.z>2)) {
						pts.add(vp);
					}
					if (pathMask!=null) {
						IBitMaskBrickIterator dItr = pathMask.getBrickIterator();
						for (int j = 0; j < path.size(); j++) {
							Point3d pp = path.get(j);
							dItr.setValue((int)pp.x, (int)pp.y, (int)pp.z, true);
						}
					}
					
					//Set invalid
					Point4d pt = pathDiam.get(0);
					// The blocking radius is three quarters of the first point's diameter but at
					// least 7 voxels: w 12 gives 9, w 4 gives 7.
					double stopRad = Math.max(pt.w*0.75, GULLY_DIA*3.5);
					// add is the first valid point pushed GULLY_DIA voxels further along the
					// direction from the start; start (0,0,0) and point (10,0,0) give (12,0,0).
					Vector3d add = new Vector3d(pt.x,pt.y,pt.z);
					add.sub(new Point3d(orig.x,orig.y,orig.z));
					add.normalize();
					add.scale(GULLY_DIA);
					add.x += pt.x;
					add.y += pt.y;
					add.z += pt.z;
					for (int i = 0; i < Math.min(pathDiam.size(),5); i++) {
						pt = pathDiam.get(i);
						// Radii shrink over the first five points; with ten points alpha runs 1,
						// 0.9, 0.8, 0.7, 0.6.
						double alpha = (1-i/(double)pathDiam.size());
						sph.perform(iItr, (int)pt.x, (int)pt.y, (int)pt.z, stopRad*alpha);
					}
					sph.perform(iItr, (int)add.x, (int)add.y, (int)add.z, stopRad+GULLY_DIA);
				} else {
					avgVesselness = 0;
				}
			}
		}
		// Each returned branch is blocked along its whole path with half its diameter plus
		// GULLY_DIA, reaching past the first five points.
		for (SpherePoint vp : pts) {
			List<Point4d> pathDiam = vp.path;
			for (int i = 0; i < pathDiam.size(); i++) {
				Point4d pt = pathDiam.get(i);
				sph.perform(iItr, (int)pt.x, (int)pt.y, (int)pt.z, pt.w*0.5+GULLY_DIA);
			}
		}
		
		// Clipping to compMask keeps stamps outside the search region out of vessMask.
		new MergeAnd().perform(invaMask, compMask);
		
		new Merge().perform(vessMask, invaMask);
		return pts;
	}
	
	private IBitMask fillShortMask(IVolume vol, IBitMask bm, SpherePoint orig) {
		return fillShortMask(vol, bm, orig,orig.voxDiam);
	}
	
	public static IBitMask fillShortMask(IVolume vol, IBitMask bm, Point3i orig,double diamVox) {
		new Clear().perform(bm);
		IBitMaskBrickIterator bmItr = bm.getBrickIterator();
		// The radius is twice the diameter but at least 25 voxels: diameter 8 gives 25, diameter
		// 20 gives 40.
		double searchRadius = Math.max(diamVox*2, 25);
		new GeoSphere(vol).perform(bmItr, orig.x, orig.y, orig.z, searchRadius);
		// When the sphere reaches within three slices of the top, the last two slices are cleared;
		// zSize 100, z 80, radius 25 and z scale 1 give 105 > 97. The bottom end is not cleared.
		if (orig.z+(searchRadius/vol.getZScale())>(vol.getZSize()-3)) {
			for (int y = 0; y < vol.getYSize(); y++) {
				for (int x = 0; x < vol.getXSize(); x++) {
					bmItr.setValue(x, y, vol.getZSize()-1, false);
					bmItr.setValue(x, y, vol.getZSize()-2, false);
				}
			}
		}
		return bm;
	}
	public static double averageVesselness(IVolume vol, VesselCriteria crit, List<Point3d> path, List<Point4d> pathDiam) {
		if ((path==null) || path.isEmpty()) return 0.0;
		
		boolean valid=false;
		double sum=0;
		for (int i = 0; i < path.size(); i++) {
			Point3d pt = path.get(i);
			int type = 0;
			// Points within seven slices of either end get a border type for evaluate; if both
			// tests hold, as in a short volume, type 2 wins.
			if (pt.z>vol.getZSize()-7) type = 1;
			if (pt.z<7) type = 2;
			double vesselness = crit.evaluate(pt.x,pt.y,pt.z, 0,0,0,type);
			sum+= vesselness;
			if (vesselness>0) valid=true;
			// pathDiam gets the points from the first positive score onward, each with the
			// diameter from its own evaluate, while the average also counts the leading zeros:
			// scores 0,0,1,1 give 0.5 and two entries.
			if (valid) pathDiam.add(new Point4d(pt.x,pt.y,pt.z, crit.lastDiameterUnit()));
		}
		
		return sum/(double)path.size();
	}
}
