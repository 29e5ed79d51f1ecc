/*
 * Scores how vessel-like a volume position looks along a direction; the overloads differ in
 * coordinate type and in whether the voxel value is passed in.
 */
package com.dalvelia.seg.tasks.vessels.criteria;

public interface IVesselCriteria
{
	public abstract double evaluate (double xPos, double yPos, double zPos, int xDir, int yDir, int zDir, int forward);
	public abstract double evaluate (int value, double xPos, double yPos, double zPos, int xDir, int yDir, int zDir, int forward);
	public abstract double evaluate (int value, int xPos, int yPos, int zPos, int xDir, int yDir, int zDir, int forward);
}
