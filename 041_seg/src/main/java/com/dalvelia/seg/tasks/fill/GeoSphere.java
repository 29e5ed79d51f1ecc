/*
 * Sets every voxel inside a sphere around one center in a bitmask, writing through its brick
 * iterator. Each perform overload reduces its input to x, y, z coordinates and hands them to
 * drawHull. drawHull walks the clamped y and z extent and solves the sphere equation for each
 * row's x run. It writes short runs voxel by voxel and longer ones as whole brick rows. Only the
 * volume sizes, spacings and scale read by the constructor are kept, so one instance can draw many
 * spheres.
 */
package com.dalvelia.seg.tasks.fill;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.bitmask.BitMaskBrick;

/**
 * Draws a sphere, scaled by the voxel spacing, into a bitmask.
 */
public class GeoSphere
{
    // span[i] has the lowest i bits set
    private static final int[] span = new int[IBitMaskBrick.BrickSize];

    /**
     * span[len]<<pos sets len bits starting at pos; drawHull only needs lengths below BrickSize,
     * which is why the table stops at BrickSize-1.
     */
    static
    {
        for (int i=0; i<span.length; i++)
            span[i] = (1<<i)-1;
    }

    private int xSize, ySize, zSize;
    private double ySpacing, zSpacing, minSpacing, zScaleSqr;

    public GeoSphere(IVolume vol)
    {
        xSize = vol.getXSize();
        ySize = vol.getYSize();
        zSize = vol.getZSize();
        ySpacing = vol.getYSpacing();
        zSpacing = vol.getZSpacing();
        zScaleSqr = vol.getZScale() * vol.getZScale();
        // The radius is given in voxels of the finest axis; drawHull scales it by minSpacing over
        // each axis spacing to get the y and z extents.
        minSpacing = Math.min(vol.getXSpacing(), Math.min(vol.getYSpacing(), vol.getZSpacing()));
    }

    public void perform(final IBitMask bitMask, final int volIdx, final double radiusVox)
    {
        perform(bitMask.getBrickIterator(), volIdx, radiusVox);
    }

    public void perform(final IBitMaskBrickIterator bItr, int volIdx, final double radiusVox)
    {
        // The index is x-fastest: with xSize 10 and ySize 20, index 2345 gives x 5, then 234
        // leaves y 14 and z 11.
        int xPos = volIdx % xSize;
        int yPos = (volIdx /= xSize) % ySize;
        int zPos = (volIdx /= ySize);
        perform(bItr, xPos, yPos, zPos, radiusVox);
    }

    public void perform(final IBitMaskBrickIterator bItr, final int xPos, final int yPos,
        final int zPos, final double radiusVox)
    {
        drawHull(xPos, yPos, zPos, bItr, radiusVox);
    }

    private void drawHull(final int xPos, final int yPos, final int zPos, final IBitMaskBrickIterator hullItr, final double radius)
    {
        final double radY = radius * minSpacing / ySpacing;
        final double radZ = radius * minSpacing / zSpacing;
        final int frY = (int) Math.max(yPos - radY, 0);
        final int toY = (int) Math.min(yPos + radY + 1, ySize);
        final int frZ = (int) Math.max(zPos - radZ + 0.5, 0);
        final int toZ = (int) Math.min(zPos + radZ + 1.5, zSize);

        for (int z = frZ; z < toZ; z++)
        {
            final int zBrick = z / IBitMaskBrick.BrickSize;
            final int zOff = z % IBitMaskBrick.BrickSize;

            for (int y=frY; y<toY; y++)
            {
                final double diY = y - (yPos - 0);
                final double diZ = z - zPos;
                // Squared x half-width left in this row after the y offset and the
                // zScale-stretched z offset; zero or less means the row misses the sphere.
                final double remaining = -diY*diY - diZ*diZ*zScaleSqr +radius*radius;
                if (remaining <= 0) continue;

                final double halfExtent = Math.sqrt(remaining);
                final int frX = (int) Math.max(xPos - halfExtent + 0.5, 0);
                final int toX = (int) Math.min(xPos + halfExtent + 1.5, xSize);

                // Runs narrower than one brick are set voxel by voxel through global coordinates;
                // wider runs go through the brick masks below.
                if (toX-frX<IBitMaskBrick.BrickSize)
                {
                    for (int x=frX; x<toX; x++)
                        hullItr.setValue(x, y, z, true);
                    continue;
                }
                
                final int yBrick = y / IBitMaskBrick.BrickSize;
                final int yOff = y % IBitMaskBrick.BrickSize;
                final int oIdx = yOff + zOff*IBitMaskBrick.BrickSize;
                
                // The run is split at brick boundaries: frS rounds frX up and toS rounds toX down.
                // With a width of 32, frX 40 and toX 100 give a 24-bit head at offset 8, one whole
                // brick covering 64..95 and a 4-bit tail at offset 0.
                final int frS = (frX+IBitMaskBrick.BrickSize-1) /
                    IBitMaskBrick.BrickSize * IBitMaskBrick.BrickSize;
                final int toS = toX /
                    IBitMaskBrick.BrickSize * IBitMaskBrick.BrickSize;
                
                final int xBrick = frX / IBitMaskBrick.BrickSize;
                // If frX is already aligned the head is empty and bIdx already names the first
                // whole brick.
                int bIdx = xBrick + (yBrick + zBrick*hullItr.getYBricks())*hullItr.getXBricks();

                int pos;
                int len = frS - frX;

                if (len > 0)
                {
                    IBitMaskBrick brick = hullItr.getBrick(bIdx);
                    // Type-0 bricks are replaced by a new BitMaskBrick(1, false) before their mask
                    // is written; bits are OR-ed in so voxels set earlier stay set.
                    if (brick.getType()==0)
                        hullItr.setBrick(bIdx, brick = new BitMaskBrick(1, false));
                    pos = frX - frX/IBitMaskBrick.BrickSize * IBitMaskBrick.BrickSize;
                    brick.getMask()[oIdx] |= span[len]<<pos;
                    bIdx++;
                }

                for (int x=frS; x<toS; x+=IBitMaskBrick.BrickSize)
                {
                    IBitMaskBrick brick = hullItr.getBrick(bIdx);
                    // Type -1 bricks are left as they are, but bIdx still advances so later bricks
                    // line up.
                    if (brick.getType()==-1)
                    {
                        bIdx++;
                        continue;
                    }
                    if (brick.getType()==0)
                        hullItr.setBrick(bIdx, brick = new BitMaskBrick(1, false));
                    brick.getMask()[oIdx] = -1;
                    bIdx++;
                }

                len = toX - toS;
                if (len > 0)
                {
                    IBitMaskBrick brick = hullItr.getBrick(bIdx);
                    if (brick.getType()==0)
                        hullItr.setBrick(bIdx, brick = new BitMaskBrick(1, false));
                    // toS is a multiple of BrickSize, so pos is always 0 and the tail starts at
                    // the brick's first column.
                    pos = toS - toS/IBitMaskBrick.BrickSize * IBitMaskBrick.BrickSize;
                    brick.getMask()[oIdx] |= span[len]<<pos;
                }
            }
        }
    }
}
