package com.dalvelia.seg.tasks.vessels.spheretracer;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.tasks.vessels.criteria.IVesselCriteria;
import com.dalvelia.seg.tasks.vessels.tracker.ICostFunction;
import com.dalvelia.seg.tasks.vessels.tracker.ITerminationCriteria;
import com.dalvelia.utils.IntHashtable;

import javax.vecmath.Point3i;
import javax.vecmath.Point4i;

public class TreeCostSphere implements ICostFunction, ITerminationCriteria{
	protected IBrickIterator bItr;
	private int minValDat;
	private int bstValDat;
	private int maxValDat;
	private Point3i dest = new Point3i();
	private Point3i destShort;
	private int iterationsLeft;
	private IVesselCriteria crit;
	protected IntHashtable<Double> critCache;
	private int xSize;
	private int sSize;
	private IBitMaskBrickIterator dItr;
	private IBitMaskBrickIterator sItr;
	private IBitMaskBrickIterator iItr;
	public boolean debug = false;
	
	public TreeCostSphere(IVolume vol, IVesselCriteria crit,
			  int minValDat, int bstValDat, int maxValDat,	
			  IBitMask shortMask, IBitMask invalMask, IBitMask debugMask){
		bItr = vol.getBrickIterator();
		this.minValDat = minValDat;
		this.maxValDat = maxValDat;
		this.bstValDat = bstValDat;
		this.crit = crit;
		critCache = new IntHashtable<Double>(IBitMaskBrick.BrickTotal);
		xSize = vol.getXSize();
		sSize = vol.getXSize()*vol.getYSize();
		sItr = shortMask.getBrickIterator();
		iItr = invalMask.getBrickIterator();
		if(debugMask!=null)
			dItr = debugMask.getBrickIterator();
	}
	
	/**
	 * Sets the remaining amount of iterations
	 * @param iterationsLeft
	 */
	public void resetIterations(int iterationsLeft){
		this.iterationsLeft = iterationsLeft;
	}
	
	@Override
	public int getValueAt(int x, int y, int z){
		return bItr.getValue(x, y, z);
	}
	
	/**
	 * Get the cost function according to the distance offset and the current position value.
	 * @param x, The x position to be evaluated
	 * @param y, The y position to be evaluated
	 * @param z, The z position to be evaluated
	 * @param offx, The offset along the x axis
	 * @param offy, The offset along the y axis
	 * @param offz, The offset along the z axis
	 * @param value, The initial position value.
	 * @param vox_dist, The distance in voxel between the source and the destination.
	 * @return The cost evaluation between 0 and 9990, -1 if undeterminate
	 */
	@Override
	public int getCost(int x, int y, int z, int offx, int offy, int offz, int value, float vox_dist){
		// Any voxel outside [minValDat, maxValDat], or set in the invalid mask, is impassable
		// (-1).
		int nextValue = bItr.getValue(x, y, z);
		if(nextValue < minValDat)
			return -1;
		if(nextValue > maxValDat)
			return -1;
		if(iItr.getValue(x, y, z) == true)
			return -1;
		double vesselness = 0;
		// This is the linear voxel index used as the cache key. The cached value depends only on
		// position, so later calls reuse it whatever the direction.
		int idx = x+y*xSize+z*sSize;
		Double cached = critCache.get(idx);
		if(cached != null){
			vesselness = cached;
		} else {
			// turn the criteria response into a penalty and cache it per voxel
			vesselness = crit.evaluate(nextValue, x, y, z, offx, offy, offz,0);
			// The criterion response becomes a penalty: (1 - v - 0.2) * 1.2, clamped at 0, then
			// squared. For example, v = 0.5 gives 0.36^2, about 0.13.
			vesselness = 1.0 - vesselness;
			vesselness = (vesselness-0.2)*1.2;
			if(vesselness<0)
				vesselness=0;
			vesselness = vesselness*vesselness;
			critCache.put(idx, vesselness);
		}
		
		// The intensity deviation from the best value, divided by 4, is paid once per step. The
		// gradient, the vesselness term and a base cost of 1 scale with step distance.
		int in = Math.abs(nextValue-bstValDat)>>2;
		int gr = Math.abs(nextValue-value)>>2;
		int ve =(int) (vesselness*5000);
		int add = (int) (in+(gr+ve+1)*vox_dist);
		// Costs are capped at 9990 so the tracker receives a bounded value.
		if(add > 9990)
			add = 9990;
		return add;
	}

	@Override
	public boolean notFound(Point4i pt){
		if(dItr!=null)
			dItr.setValue(pt.x, pt.y, pt.z, true);
		// The first reached point that is outside the short mask and not invalid is recorded as
		// destShort. When dest is still (0,0,0), meaning no destination is set, the search ends
		// there.
		if(destShort == null){
			if(iItr.getValue(pt.x, pt.y, pt.z)==true)
				return true;
			if(sItr.getValue(pt.x, pt.y, pt.z)==false){
				destShort = new Point3i(pt.x,pt.y,pt.z);
				if(dest.x ==0 && dest.y == 0 && dest.z == 0){
					return false;
				}
			}
		}
		// Otherwise the search continues until the exact dest voxel is reached.
		if(pt.x != dest.x || pt.y!=dest.y || pt.z!=dest.z)
			return true;
		return false;
	}
	
	@Override
	public Point3i getDest(){
		return dest;
	}

	/**
	 * @param dest the dest to set
	 */
	public void setDest(Point3i dest) {
		this.dest = dest;
	}
	
	/**
	 * @return the destShort
	 */
	public Point3i getDestShort() {
		return destShort;
	}
	
	/**
	 * Clears the destShort
	 * @return null
	 */
	public Point3i clearDestShort() {
		destShort = null;
		return destShort;
	}
	
	public int iterationsLeft(){
		return iterationsLeft;
	}
}
