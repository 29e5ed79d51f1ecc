/*
 * Converts between positions in a mask's brick grid and positions in a volume. Brick indices,
 * in-brick bit indices and flat volume indices all run x fastest, then y, then z. A brick's base,
 * the volume index of its corner voxel, plus a bit's offset inside the brick gives a volume index,
 * which toVolumePoint splits into grid coordinates.
 */
package com.dalvelia.seg;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.bitmask.BitMask;

import javax.vecmath.Point3d;

public class BitMaskUtils 
{
	// **** Utilities;
	
	public static int toVolumeBase(IBitMask bm, int brickIdx, IVolume vol)
	{
		int xBricks = bm.getXBricks();
		int yBricks = bm.getYBricks();
		
		// Splits brickIdx into brick coordinates; with 4 by 4 bricks, index 21 gives x 1, y 1, z
		// 1.
		int x = brickIdx % xBricks;
		brickIdx/=xBricks;
		int y = brickIdx % yBricks;
		brickIdx/=yBricks;
		int z = brickIdx;
		
		// Scaling the whole sum by BrickSize gives the volume index of the brick's corner voxel;
		// for the brick above in a 128 by 128 volume this is (1 + 128 + 16384) * 32 = 528416.
		return (x + (y * vol.getXSize()) + (z * vol.getXSize()*vol.getYSize()))*IBitMaskBrick.BrickSize;
	}
	public static int toVolumeBase(IBrickIterator vItr, int brickIdx)
	{
		int xBricks = vItr.getXBricks();
		int yBricks = vItr.getYBricks();
		
		int x = brickIdx % xBricks;
		brickIdx/=xBricks;
		int y = brickIdx % yBricks;
		brickIdx/=yBricks;
		int z = brickIdx;
		
		return (x + (y * vItr.getXSize()) + (z * vItr.getXSize()*vItr.getYSize()))*IBitMaskBrick.BrickSize;
	}
	public static int toVolumeOffset(int bitIdx, IBrickIterator vItr)
	{   //idx = (x + y * bricksize + z * bricksize * bricksize)
		// The bit index is split the same way inside a 32-voxel cube, so bit 33 is x 1, y 1, z 0
		// and maps to offset 1 + XSize.
		int x = bitIdx % IBitMaskBrick.BrickSize;
		bitIdx/=IBitMaskBrick.BrickSize;
		int y = bitIdx % IBitMaskBrick.BrickSize;
		bitIdx/=IBitMaskBrick.BrickSize;
		int z = bitIdx;
		
		return x + y*vItr.getXSize() + z*vItr.getXSize()*vItr.getYSize();
	}
	public static int toVolumeOffset(int bitIdx, IVolume vol)
	{   //idx = (x + y * bricksize + z * bricksize * bricksize)
		int x = bitIdx % IBitMaskBrick.BrickSize;
		bitIdx/=IBitMaskBrick.BrickSize;
		int y = bitIdx % IBitMaskBrick.BrickSize;
		bitIdx/=IBitMaskBrick.BrickSize;
		int z = bitIdx;
		
		return x + y*vol.getXSize() + z*vol.getXSize()*vol.getYSize();
	}
	public static int toVolumeIndex(IBitMask bm, int brickIdx, int bitIdx, IVolume vol)
	{
		return toVolumeBase(bm, brickIdx, vol)+toVolumeOffset(bitIdx, vol);
	}
	
	public static Point3d toVolumePoint(int volumeIdx, IVolume vol)
	{
		Point3d pt = new Point3d();
		pt.x = volumeIdx % vol.getXSize();
		volumeIdx/=vol.getXSize();
		pt.y = volumeIdx % vol.getYSize();
		volumeIdx/=vol.getYSize();
		pt.z = volumeIdx;
		
		return pt;
	}
	public static Point3d toVolumePoint(int volumeIdx, IBrickIterator vItr)
	{
		Point3d pt = new Point3d();
		pt.x = volumeIdx % vItr.getXSize();
		volumeIdx/=vItr.getXSize();
		pt.y = volumeIdx % vItr.getYSize();
		volumeIdx/=vItr.getYSize();
		pt.z = volumeIdx;
		
		return pt;
	}
	/**
	 * Returns a volume coordinate point, that is a grid point in the
	 * volume.
	 * @param bm
	 * @param brickIdx
	 * @param bitIdx
	 * @param vol
	 * @return
	 */
	public static Point3d toVolumePoint(IBitMask bm, int brickIdx, int bitIdx, IVolume vol)
	{
		return toVolumePoint(toVolumeIndex(bm, brickIdx, bitIdx, vol), vol);
	}

	public static int toBitMaskBase(IBrickIterator vItr, int xPos, int yPos, int zPos)
	{
		// Shifting right by 5 divides by BrickSize only while BrickBits is 5; x 70, y 40, z 0 with
		// 4 bricks in x gives brick 2 + 1 * 4 = 6.
		int xB = xPos >> 5;
		int yB = yPos >> 5;
		int zB = zPos >> 5;
		
		int xBricks = vItr.getXBricks();
		int yBricks = vItr.getYBricks();
		
		return xB + (yB + zB*yBricks)*xBricks;
	}
	public static int toBitMaskBase(IBitMask bm, int xPos, int yPos, int zPos)
	{
		int xB = xPos >> 5;
		int yB = yPos >> 5;
		int zB = zPos >> 5;
		
		int xBricks = bm.getXBricks();
		int yBricks = bm.getYBricks();
		
		return xB + (yB + zB*yBricks)*xBricks;
	}
	/**
	 * Return index in bitMask of point in volume
	 * @param xPos x position in Volume
	 * @param yPos y position in Volume
	 * @param zPos z position in Volume
	 * @return
	 */
	public static int toBitMaskIndex(IBitMask bm, int xPos, int yPos, int zPos)
	{
		// BrickMask keeps each coordinate's place within its brick, the counterpart of the shift
		// in toBitMaskBase.
		int xB = xPos & IBitMaskBrick.BrickMask;
		int yB = yPos & IBitMaskBrick.BrickMask;
		int zB = zPos & IBitMaskBrick.BrickMask;
		
		return xB + (yB + zB*IBitMaskBrick.BrickSize)*IBitMaskBrick.BrickSize;
	}
	
	public static int firstVisible(IBitMaskBrick bmb)
	{
		int msk[] = bmb.getMask();
		// Scans SlabSize ints of 32 bits, one per x-row; the first non-zero row i yields i *
		// BrickSize plus its lowest set bit, and -1 means no bit is set.
		for (int i=0;i<IBitMaskBrick.SlabSize;++i)
		{
			int bitMaskLine = msk[i];
			if (bitMaskLine != 0)
			{
				return (i*IBitMaskBrick.BrickSize)+firstVisible(bitMaskLine);
			}
		}
		return -1;
	}
	
	public static int firstVisible(int bitMaskLine)
	{
		int pos = 0;
		// Counts up from bit 0 to the lowest set bit, so 8 gives 3; a zero line returns BrickSize.
		while ((pos<IBitMaskBrick.BrickSize)&&((bitMaskLine>>pos & 0x1)==0))
			++pos;
		return pos;
	}
	
	public static boolean validateStaticBricks()
	{
		// Returns false unless every word of the empty brick is 0 and every word of the full brick
		// is all ones.
		IBitMaskBrick eB = BitMask.createEmptyBrick();
		int eM[] = eB.getMask();
		for (int i=0;i<eM.length;++i)
			if (eM[i]!=0) return false;
		IBitMaskBrick fB = BitMask.createFullBrick();
		int fM[] = fB.getMask();
		for (int i=0;i<fM.length;++i)
			if (fM[i]!=0xFFFFFFFF) return false;
		return true;
	}

    public static void set4x4(IBitMaskBrickIterator mskItr, int x, int y, int z)
    {
        // Sets the eight voxels of the two-voxel cube whose lowest corner is x, y, z.
        mskItr.setValue(x, y, z, true);
        mskItr.setValue(x+1, y, z, true);
        mskItr.setValue(x, y+1, z, true);
        mskItr.setValue(x+1, y+1, z, true);
        mskItr.setValue(x, y, z+1, true);
        mskItr.setValue(x+1, y, z+1, true);
        mskItr.setValue(x, y+1, z+1, true);
        mskItr.setValue(x+1, y+1, z+1, true);
    }
}
