package com.dalvelia.seg.tasks.bones.bricked;

import com.dalvelia.seg.IBitMaskBrick;

import java.util.List;

// Brick of the vessel volume
public class BrickContent
{
	/**
	 * Per-brick lists are unset until a caller fills them.
	 */
	public int vIdx; // the brick index in the volume
	/**
	 * Voxel values of this brick, indexed like the mask bits.
	 */
	public short[] data;
	public List<IBitMaskBrick> vesObjects;
	public List<IBitMaskBrick> indObjects;
	public List<IBitMaskBrick> bonObjects;
	
	public BrickContent(int vIdx,short[] data)
	{
		this.vIdx = vIdx;
		this.data = data;
	}
}
