/*
 * Keeps one byte per voxel in a grid of fixed-size blocks, creating each block's array zero-filled
 * on its first get or set, so even a read of an untouched voxel allocates. MinCostFinder writes
 * the direction a voxel was reached from, with 0x80 set once it is settled, and reads it back to
 * skip settled voxels and to walk paths home.
 */
package com.dalvelia.seg.tasks.vessels.tracker;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMaskBrick;

/** Stores for each voxel the direction it was reached from; bit 0x80 marks visited voxels. Blocks are allocated lazily. */
public class Directions {
	
	private int dirX;
	private int dirY;
	private int dirZ;
	private byte[][] dirs;
	
	public Directions(IVolume vol) {
		// Ceiling division, so a partial block at the edge still gets a slot; e.g. a size of 100
		// with a brick size of 32 gives (100+31)/32 = 4.
		dirX = (vol.getXSize( ) + IBitMaskBrick.BrickSize - 1) / IBitMaskBrick.BrickSize;
		dirY = (vol.getYSize( ) + IBitMaskBrick.BrickSize - 1) / IBitMaskBrick.BrickSize;
		dirZ = (vol.getZSize( ) + IBitMaskBrick.BrickSize - 1) / IBitMaskBrick.BrickSize;
		dirs = new byte [dirX*dirY*dirZ][];
	}
	
	public byte getDirection(int x,int y,int z) {
		int lx = x & IBitMaskBrick.BrickMask;
		int ly = y & IBitMaskBrick.BrickMask;
		int lz = z & IBitMaskBrick.BrickMask;
		return getCacheBlock(x,y,z)[lx + (ly + lz*IBitMaskBrick.BrickSize)*IBitMaskBrick.BrickSize];		
	}
	
	public void setDirection(int x,int y,int z, byte info) {
		int lx = x & IBitMaskBrick.BrickMask;
		int ly = y & IBitMaskBrick.BrickMask;
		int lz = z & IBitMaskBrick.BrickMask;
		getCacheBlock(x,y,z)[lx + (ly + lz*IBitMaskBrick.BrickSize)*IBitMaskBrick.BrickSize] = info;		
	}

	private byte[] getCacheBlock(int x,int y,int z) {
		x >>= 5;
		y >>= 5;
		z >>= 5;
		int offset = x+(y+z*dirY)*dirX;
		if(dirs[offset] == null) initBlock(offset);
		return dirs[offset];
	}
	
	private void initBlock(int offset) {
		byte[] tmp = new byte[IBitMaskBrick.BrickTotal];
		for(int i=0;i<IBitMaskBrick.BrickTotal;i++) tmp[i] = 0;
		dirs[offset] = tmp;
	}

}
