/*
 * Allows moves only into voxels whose intensity lies within [minIntensity, maxIntensity], charging
 * more for larger intensity jumps and for longer steps.
 */
package com.dalvelia.seg.tasks.vessels.tracker;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;

public class SimpleVesselCostFunction implements ICostFunction {	

	protected IBrickIterator bItr;
	private int minIntensity;
	private int maxIntensity;
	
	public SimpleVesselCostFunction(IVolume vol, int minIntensity,int maxIntensity) {
		this.bItr = vol.getBrickIterator();
		this.minIntensity = minIntensity;
		this.maxIntensity = maxIntensity;
	}
	
	public int getValueAt(int x,int y,int z) {
		return (int)(bItr.getValue(x,y,z));
	}

	
	/** Cost grows with the intensity difference and the step length; voxels outside the intensity window are not allowed. */
	public int getCost(int x,int y,int z,int offx,int offy,int offz,int cost_current, float vox_dist) {
			
		int current_volume_value = getValueAt(x,y,z);
		
		if(current_volume_value < minIntensity) return -1;
		if(current_volume_value > maxIntensity) return -1;
		
		// cost_current is the source voxel's value; e.g. 100 to 120 on a 1.155 step gives
		// (20+1)*1.155 = 24.
		int add = (int)((Math.abs(	current_volume_value - cost_current) + 1)*vox_dist);
        
		// The cap keeps every step below MinCostFinder's QueueLength of 10000.
		if(add > 9999) add = 9999;
		
		return add;			
	}	
	
}
