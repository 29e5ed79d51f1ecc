package com.dalvelia.seg.tasks.vessels.tracker;

/** Computes cost to move from x,y,z to x+offx,y+offy,z+offz. */
public interface ICostFunction {
	
	/** Value at the given voxel, passed on to getCost for moves away from it. */
	int getValueAt(int x,int y,int z);
	
	/** 
	 * Cost to move to next voxel.
	 * Negative value means move is not allowed (otherwise 16bit value).
	 */
	int getCost(int x,int y,int z, int offx,int offy,int offz, int cost_current, float vox_dist);
	
}
