package com.dalvelia.seg;

public interface IMaskBrick {
	/**
	 * Specifies the number of bits of an mask brick's edge length
	 */
	public static final int BrickBits = 5;
	/**
	 * Specifies the number of voxels from of an mask brick in x-direction
	 */
	public static final int BrickSize = (int) Math.pow(2,BrickBits);
	/**
	 * Specifies a binary Brick Mask (00011111) for the current
	 * BrickBits-configuration.
	 */
	public static final int BrickMask = BrickSize-1;
	/**
	 * Specifies the number of voxels of an mask brick's z-slice.
	 */
	public static final int SlabSize = BrickSize*BrickSize;
	/**
	 * Specifies the number of voxels of an mask brick.
	 */
	public static final int BrickTotal = SlabSize*BrickSize;
	/**
	 * Values that getType can return.
	 */
	public static final int EmptyBrick = 0;
	public static final int RegularBrick = 1;
	public static final int FullBrick = 2;
	public int getType();
	public int countOnes();
	public boolean countFull();
	public boolean countEmpty();
	public boolean get(int bit);
}
