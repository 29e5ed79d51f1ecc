/*
 * Holds a volume mask as a flat grid of soft-mask bricks with one byte per voxel. Empty and full
 * areas share two static bricks that are identified by reference, while regular bricks are created
 * per slot. size and computeBoundingBox use these identities to count or skip whole bricks
 * quickly. Iterators built from this class read and replace entries of the bricks array directly.
 */
package com.dalvelia.seg.smoothmask;

import com.dalvelia.seg.BoundingBox;
import com.dalvelia.seg.IMaskBrick;
import com.dalvelia.seg.IMaskSectionIterator;
import com.dalvelia.seg.ISmoothMask;
import com.dalvelia.seg.ISmoothMaskBrick;
import com.dalvelia.seg.ISmoothMaskBrickIterator;
import com.dalvelia.seg.mask.Mask;

public class SmoothMask extends Mask implements ISmoothMask {
    /**
     * Shared by every empty slot. Brick bytes are mutable, so a slot must get its own brick
     * through setBrick before it is written.
     */
    protected static final SmoothMaskBrick emptyBrick = new SmoothMaskBrick(0, false);
    protected static final SmoothMaskBrick fullBrick = new SmoothMaskBrick(2, false);

    public static final ISmoothMaskBrick createEmptyBrick() {
        return emptyBrick;
    }

    public static final ISmoothMaskBrick createRegularBrick() {
        return new SmoothMaskBrick(1, false);
    }

    public static final ISmoothMaskBrick createRegularBrick(boolean filled) {
        return new SmoothMaskBrick(1, filled);
    }

    public static final ISmoothMaskBrick createFullBrick() {
        return fullBrick;
    }
    
    protected ISmoothMaskBrick[] bricks;

    public SmoothMask(String id, String label, int xBricks, int yBricks, int zBricks) {
        super(id, label, xBricks, yBricks, zBricks);
        bricks = new ISmoothMaskBrick[xBricks*yBricks*zBricks];
        for (int i = 0; i < bricks.length; i++) {
            bricks[i] = createEmptyBrick();
        }
    }

    public ISmoothMaskBrickIterator getBrickIterator() {
        return new SmoothMaskIterator(this);
    }

    public IMaskSectionIterator getSectionIterator() {
        return new SmoothMaskSectionIterator(this);
    }
    
    /**
     * Counts voxels with a non-zero byte: a full brick adds BrickTotal, a regular brick adds
     * BrickTotal minus its zero bytes, and the empty brick adds nothing.
     */
    public long size() {
        long size = 0;
        for (int i = 0; i < bricks.length; i++) {
            ISmoothMaskBrick b = bricks[i];
            if (b == fullBrick) {
                size += IMaskBrick.BrickTotal;
            } else if (b != emptyBrick) {
                size += IMaskBrick.BrickTotal - bricks[i].countZeros();
            }
        }
        return size;
    }

    protected BoundingBox computeBoundingBox() {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = 0;
        int maxY = 0;
        int maxZ = 0;
        for (int i = 0; i < bricks.length; i++) {
            ISmoothMaskBrick b = bricks[i];
            // Skips the shared empty brick and regular bricks whose bytes are all zero; the bytes
            // of the full brick are never inspected.
            if (b == emptyBrick || (b != fullBrick && b.countEmpty())) {
                continue;
            }
            // Converts a brick index to a grid position; for example, xBricks 4 and yBricks 3 turn
            // index 17 into x 1, y 1.
            int x = i % xBricks;
            int y = (i / xBricks) % yBricks;
            int z = (i / xyBricks) % zBricks;
            if (x < minX) {
                minX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (z < minZ) {
                minZ = z;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y > maxY) {
                maxY = y;
            }
            if (z > maxZ) {
                maxZ = z;
            }
        }
        // With no occupied brick the box is all zero. Otherwise brick indices become voxel bounds
        // with an exclusive end; for example, bricks 2 and 3 along x give 2*BrickSize to
        // 4*BrickSize.
        if (minX == Integer.MAX_VALUE) {
            minX = minY = minZ = 0;
        } else {
            minX *= IMaskBrick.BrickSize;
            minY *= IMaskBrick.BrickSize;
            minZ *= IMaskBrick.BrickSize;
            maxX *= IMaskBrick.BrickSize;
            maxX += IMaskBrick.BrickSize;
            maxY *= IMaskBrick.BrickSize;
            maxY += IMaskBrick.BrickSize;
            maxZ *= IMaskBrick.BrickSize;
            maxZ += IMaskBrick.BrickSize;
        }

        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }
    
    public String toString() {
        return new StringBuilder("{SM ").append(super.toString()).append("}").toString();
    }
}
