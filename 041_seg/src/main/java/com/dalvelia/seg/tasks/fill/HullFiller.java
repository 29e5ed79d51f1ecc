/*
 * Fills a union of spheres as a distance field: each voxel keeps the largest remaining radius, in
 * 1/255-voxel units, that any center leaves there, and voxels still positive are finally set in
 * the bitmask. Voxels are packed as a brick index above a 15-bit offset inside a 32-voxel cube,
 * and short arrays for bricks are allocated only when touched. perform drains centers, buckets
 * keyed by a center's scaled radius, from the largest down, so wider spheres claim voxels first
 * and smaller ones stop where already covered. Bricks keep their values across perform calls, so
 * addPt and perform can alternate.
 */
package com.dalvelia.seg.tasks.fill;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.bitmask.BitMaskBrick;

import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Point3i;

/**
 * Fills the union of spheres around added points by propagating the
 * remaining radius from voxel to voxel, largest radius first.
 */
public class HullFiller
{
    /**
     * BrickShft is the 15 bits an in-brick offset needs, and BrickPart masks them off a packed
     * index.
     */
    private static final int BrickBits = 5;
    private static final int BrickDim = 1<<BrickBits;
    private static final int BrickSize = BrickDim*BrickDim*BrickDim;
    private static final int BrickMask = BrickDim - 1;
    private static final int BrickShft = BrickBits * 3;
    private static final int BrickPart = (1<<BrickShft)-1;
    private static final int Range = 128;
    private static final int Precission = 255;

    /**
     * A pending voxel: ori is its sphere's center and diam that center's scaled radius, shared by
     * every voxel the sphere spreads to.
     */
    private class IdxDiam
    {
        public Point3i ori;
        public int idx;
        private short diam;

        public IdxDiam(Point3i ori, int idx, short diam)
        {
            this.idx = idx;
            this.diam = diam;

            if (ori != null)
            {
                this.ori = ori;
            }
            else
            {
                int bIdx = idx >>> HullFiller.BrickShft;
                int dIdx = idx & HullFiller.BrickPart; 
                this.ori = new Point3i(unscrX(bIdx, dIdx),
                    unscrY(bIdx, dIdx),
                    unscrZ(bIdx, dIdx));
            }
        }

        public int getDist(int bIdx, int dIdx)
        {
            int x = ori.x - unscrX(bIdx, dIdx);
            int y = ori.y - unscrY(bIdx, dIdx);
            int z = ori.z - unscrZ(bIdx, dIdx);
            // Center radius minus the z-stretched distance to the voxel, truncated to Precission
            // units; negative means outside the sphere.
            return diam - (int)(Math.sqrt(x*x + y*y + z*z*zScaleSqr) * Precission);
        }
    }


    private List<IdxDiam>[] centers;
    private short[][] bricks;
    private double zScaleSqr;
    private int xSize, ySize, zSize, xBricks, yBricks, zBricks;
    private int distHorOne, distHorDia, distVerOne, distVerDia, distVerRoo;

    @SuppressWarnings("unchecked")
    public HullFiller(IVolume vol)
    {
        // Indexed by scaled radius, so a diam must lie in 0..32766, which keeps radVox below about
        // 128.5.
        centers = new List[BrickSize-1];
        zScaleSqr = vol.getZScale() * vol.getZScale();
        xSize = vol.getXSize();
        ySize = vol.getYSize();
        zSize = vol.getZSize();
        xBricks = (xSize+BrickMask)/BrickDim;
        yBricks = (ySize+BrickMask)/BrickDim;
        zBricks = (zSize+BrickMask)/BrickDim;
        bricks = new short[xBricks*yBricks*zBricks][];
        // Neighbor step lengths in Precission units; with zScale 2 they come to 255, 360, 510, 570
        // and 624.
        distHorOne = Precission;
        distHorDia = (int)(Precission * Math.sqrt(2));
        distVerOne = (int)(Precission * vol.getZScale());
        distVerDia = (int)(Precission * Math.sqrt(1+vol.getZScale()*vol.getZScale()));
        distVerRoo = (int)(Precission * Math.sqrt(2+vol.getZScale()*vol.getZScale()));                                        
    }

    public void addPt(int idx, double radVox)
    {
        // radVox 2.0 is stored as 510; the seed holds its full radius, so its own getDist equals
        // that value and it spreads.
        IdxDiam id = new IdxDiam(null, scramble(idx), (short)(radVox*Precission));
        putList(id);
        putBrick(id);                
    }

    private void putList(IdxDiam id)
    {
        List<IdxDiam> lst = centers[id.diam];
        if (lst==null) centers[id.diam] = lst = new LinkedList<IdxDiam>();
        lst.add(id);
    }

    private void putBrick(IdxDiam id)
    {
        int bIdx = id.idx >>> BrickShft;
        int dIdx = id.idx & BrickPart;
        short[] brick = bricks[bIdx];
        if (brick==null)
        {
            bricks[bIdx] = brick = new short[BrickSize];
            for (int i=0; i<BrickSize; i++) brick[i] = 0;
        }
        brick[dIdx] = id.diam;
    }

    public IBitMask perform(final IBitMask bitMask)
    {
        // propagate appends to the bucket of the center's radius, the very list being walked, and
        // size() is reread each round, so a whole sphere grows within one pass.
        int pos = centers.length;
        while (pos > 0)
        {
            List<IdxDiam> ctrs = centers[--pos];
            if (ctrs==null) continue;

            for (int i=0; i<ctrs.size(); i++)
            {
                IdxDiam id = ctrs.get(i);
                
                int bIdx = id.idx >>> BrickShft;
                int dIdx = id.idx & BrickPart;

                short[] brick = bricks[bIdx];            
                if (brick==null)
                {
                    bricks[bIdx] = brick = new short[BrickSize];
                    for (int b=0; b<brick.length; b++) brick[b] = 0;
                }
                int dist = id.getDist(bIdx, dIdx);                    
                // The comparison is <= because propagate stores dist before queuing, so equality
                // means this entry should spread; a larger stored value came from a wider sphere.
                if (brick[dIdx] <= dist)
                {
                    brick[dIdx] = (short)dist;
                    propagate(id, bIdx, dIdx, (short)0);
                }
            }
            // The bucket is cleared so a later perform only processes points added since.
            centers[pos] = null;
        }

        IBitMaskBrickIterator mItr = bitMask.getBrickIterator();
        for (int i=0; i<bricks.length; i++)
        {
            short[] brick = bricks[i];
            if (brick==null) continue;
            
            IBitMaskBrick mBrick = mItr.getBrick(i);
            if (mBrick.getType()==0)
                mItr.setBrick(i, mBrick = new BitMaskBrick(1, false));
            
            for (int j=0; j<brick.length; j++)
            {
                // i and j pass through unchanged, so the bitmask must share this brick order and
                // x-fastest 32-cubed layout; voxels at 0 or below stay unset.
                if (brick[j] > 0) mBrick.set(j);
            }
        }

        return bitMask;
    }

    private void propagate(IdxDiam ori, int bIdx, int dIdx, short diam)
    {
        int dX = dIdx & BrickMask;
        int dY = (dIdx>>BrickBits) & BrickMask;
        int dZ = (dIdx>>(BrickBits*2)) & BrickMask;

        // BOTTOM LAYER
        propagate(ori, bIdx, dX-1, dY-1, dZ-1, (short)(diam-distVerRoo)); // -1
        propagate(ori, bIdx, dX+0, dY-1, dZ-1, (short)(diam-distVerDia)); //  0
        propagate(ori, bIdx, dX+1, dY-1, dZ-1, (short)(diam-distVerRoo)); // +1

        // MIDDLE LAYER
        propagate(ori, bIdx, dX-1, dY+0, dZ-1, (short)(diam-distVerDia)); // -1
        propagate(ori, bIdx, dX+0, dY+0, dZ-1, (short)(diam-distVerOne)); //  0
        propagate(ori, bIdx, dX+1, dY+0, dZ-1, (short)(diam-distVerDia)); // +1

        // TOP LAYER
        propagate(ori, bIdx, dX-1, dY+1, dZ-1, (short)(diam-distVerRoo)); // -1
        propagate(ori, bIdx, dX+0, dY+1, dZ-1, (short)(diam-distVerDia)); //  0
        propagate(ori, bIdx, dX+1, dY+1, dZ-1, (short)(diam-distVerRoo)); // +1


        // BOTTOM LAYER
        propagate(ori, bIdx, dX-1, dY-1, dZ+0, (short)(diam-distHorDia)); // -1
        propagate(ori, bIdx, dX+0, dY-1, dZ+0, (short)(diam-distHorOne)); //  0
        propagate(ori, bIdx, dX+1, dY-1, dZ+0, (short)(diam-distHorDia)); // +1

        // MIDDLE LAYER
        propagate(ori, bIdx, dX-1, dY+0, dZ+0, (short)(diam-distHorOne)); // -1
        // the center voxel itself is skipped
        propagate(ori, bIdx, dX+1, dY+0, dZ+0, (short)(diam-distHorOne)); // +1

        // TOP LAYER
        propagate(ori, bIdx, dX-1, dY+1, dZ+0, (short)(diam-distHorDia)); // -1
        propagate(ori, bIdx, dX+0, dY+1, dZ+0, (short)(diam-distHorOne)); //  0
        propagate(ori, bIdx, dX+1, dY+1, dZ+0, (short)(diam-distHorDia)); // +1


        // BOTTOM LAYER
        propagate(ori, bIdx, dX-1, dY-1, dZ+1, (short)(diam-distVerRoo)); // -1
        propagate(ori, bIdx, dX+0, dY-1, dZ+1, (short)(diam-distVerDia)); //  0
        propagate(ori, bIdx, dX+1, dY-1, dZ+1, (short)(diam-distVerRoo)); // +1

        // MIDDLE LAYER
        propagate(ori, bIdx, dX-1, dY+0, dZ+1, (short)(diam-distVerDia)); // -1
        propagate(ori, bIdx, dX+0, dY+0, dZ+1, (short)(diam-distVerOne)); //  0
        propagate(ori, bIdx, dX+1, dY+0, dZ+1, (short)(diam-distVerDia)); // +1

        // TOP LAYER
        propagate(ori, bIdx, dX-1, dY+1, dZ+1, (short)(diam-distVerRoo)); // -1
        propagate(ori, bIdx, dX+0, dY+1, dZ+1, (short)(diam-distVerDia)); //  0
        propagate(ori, bIdx, dX+1, dY+1, dZ+1, (short)(diam-distVerRoo)); // +1
    }

    private void propagate(IdxDiam ori, int bIdx, int dX, int dY, int dZ, short newDiam)
    {
        // Offsets -1 and 32 step bIdx by 1, xBricks or xBricks*yBricks into the adjacent brick;
        // only the final bIdx is range-checked.
        if (dX < 0)
        {
            bIdx--;
            dX = BrickDim-1;
        }
        else if (dX >= BrickDim)
        {
            bIdx++;
            dX = 0;
        }
        
        if (dY < 0)
        {
            bIdx -= xBricks;
            dY = BrickDim-1;
        }
        else if (dY >= BrickDim)
        {
            bIdx += xBricks;
            dY = 0;
        }
        
        if (dZ < 0)
        {
            bIdx -= xBricks*yBricks;
            dZ = BrickDim-1;
        }
        else if (dZ >= BrickDim)
        {
            bIdx += xBricks*yBricks;
            dZ = 0;
        }

        if (bIdx < 0 || bIdx >= bricks.length) return;

        final int dIdx = dX + dY*BrickDim + dZ*BrickDim*BrickDim;
        final int dist = ori.getDist(bIdx, dIdx);
        // A negative value means the neighbor lies outside the center's sphere.
        if (dist < 0) return;

        short[] brick = bricks[bIdx];
        if (brick==null)
        {
            bricks[bIdx] = brick = new short[BrickSize];
            for (int b=0; b<brick.length; b++) brick[b] = 0;
        }

        // An equal or larger stored radius already reaches at least as far onward, so growth stops
        // here; stored values only ever rise.
        if (brick[dIdx] >= dist) return;

        brick[dIdx] = (short) dist;
        final int idx = (bIdx << BrickShft) + dIdx;
        // The entry reuses the center and its radius, so it lands in the bucket being drained.
        final IdxDiam id = new IdxDiam(ori.ori, idx, ori.diam);
        putList(id);
    }

    private int scramble(int idx)
    {
        // With a 100×100 volume (4×4 bricks in x and y), voxel (5, 40, 70) gives bIdx 36 and dIdx
        // 6405, packed as 36<<15 + 6405 = 1186053.
        int x = idx%xSize; idx /= xSize;
        int y = idx%ySize; idx /= ySize;
        final int z = idx;
        final int bIdx = x/BrickDim + y/BrickDim*xBricks + z/BrickDim*xBricks*yBricks;
        int dIdx = x%BrickDim + y%BrickDim*BrickDim + z%BrickDim*BrickDim*BrickDim;            
        return (bIdx<<BrickShft)+dIdx;
    }

    /**
     * The unscr methods invert scramble per axis, splitting bIdx by xBricks and yBricks and adding
     * the in-brick coordinate.
     */
    private int unscrX(int bIdx, int dIdx)
    {
        final int dX = dIdx & BrickMask;
        final int bX = bIdx % xBricks;
        return dX + bX*BrickDim;
    }

    private int unscrY(int bIdx, int dIdx)
    {
        final int dY = (dIdx>>BrickBits)&BrickMask;
        final int bY = (bIdx/xBricks)%yBricks;
        return dY + bY*BrickDim;
    }
    
    private int unscrZ(int bIdx, int dIdx)
    {
        final int dZ = (dIdx>>(BrickBits*2))&BrickMask;
        final int bZ = bIdx/(xBricks*yBricks);
        return dZ + bZ*BrickDim;
    }
}
