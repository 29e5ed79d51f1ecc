/*
 * Writes debug views of vessel criteria into a volume. The dbg mask methods create a named bit
 * mask with a fixed color and mark criteria sample points around a data position with
 * BitMaskUtils.set4x4. They then store the mask on the volume with StoreBitMask and return it. The
 * dbgWriteToVolume methods instead score voxels on every gap-th slice and overwrite those slices
 * of the volume itself with the scaled scores.
 */
package com.dalvelia.seg.dbg;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.BitMaskUtils;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.MaskVisualProperties;
import com.dalvelia.seg.tasks.VoxelCriteria;
import com.dalvelia.seg.tasks.mask.CreateBitMask;
import com.dalvelia.seg.tasks.mask.StoreBitMask;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteria;
import com.dalvelia.seg.tasks.vessels.criteria.VesselCriteriaFast;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

public class DbgBR {
	
	/**
	 * Reads the point offsets and types left by the criteria's last evaluation, so it must follow
	 * an evaluation; only points with a non-zero type are marked.
	 */
	public static IBitMask dbgAxisPts(IVolume vol, Point3d datPos, VoxelCriteria crit) {
		IBitMask msk = new CreateBitMask().perform(vol, "dbg-axis");
		msk.setProperties(new MaskVisualProperties(1.0f, 255, 0, 0));
		IBitMaskBrickIterator mskItr = msk.getBrickIterator();
		Point3d pts[] = crit.lastPtsUnit();
		int axis[] = crit.lastTypes();
		for(int i=0;i<pts.length;i++) {
			if(axis[i]==0) {
				continue;
			}
			Point3d pt = pts[i];
			int x = (int)(datPos.x+pt.x);
			int y = (int)(datPos.y+pt.y);
			// Only the z offset is divided by the volume's z scale; the x and y offsets are added
			// unchanged before truncation to int.
			int z = (int)(datPos.z+pt.z/vol.getZScale());
			BitMaskUtils.set4x4(mskItr, x, y, z);
		}
		new StoreBitMask().perform(vol, msk);
		return msk;
	}

	/**
	 * Marks the complement of dbgAxisPts, that is, the points whose type is zero.
	 */
	public static IBitMask dbgRegularPts(IVolume vol, Point3d datPos, VoxelCriteria crit) {
		IBitMask msk = new CreateBitMask().perform(vol, "dbg-regular");
		msk.setProperties(new MaskVisualProperties(1.0f, 0, 0, 255));
		IBitMaskBrickIterator mskItr = msk.getBrickIterator();
		Point3d pts[] = crit.lastPtsUnit();
		int axis[] = crit.lastTypes();
		for(int i=0;i<pts.length;i++) {
			if(axis[i]!=0) {
				continue;
			}
			Point3d pt = pts[i];
			int x = (int)(datPos.x+pt.x);
			int y = (int)(datPos.y+pt.y);
			int z = (int)(datPos.z+pt.z/vol.getZScale());
			BitMaskUtils.set4x4(mskItr, x, y, z);
		}
		new StoreBitMask().perform(vol, msk);
		return msk;
	}

	public static IBitMask dbgAxisDir(IVolume vol, Point3d datPos, VoxelCriteria crit) {
		IBitMask msk = new CreateBitMask().perform(vol, "dbg-axis-dir");
		msk.setProperties(new MaskVisualProperties(1.0f, 0, 255, 0));
		IBitMaskBrickIterator mskItr = msk.getBrickIterator();
		Vector3d axisDir = crit.lastAxisUnit();
		// With no axis from the last evaluation, the mask is returned empty and is not stored.
		if(axisDir==null) {
			return msk;
		}
		Point3d pt = new Point3d();
		// Takes twenty samples at one-unit steps along the axis; for example, i = 3 with axis
		// (0,0,1) and z scale 2 marks slice (int)(datPos.z + 1.5).
		for(int i=0;i<20;i++) {
			pt.x = axisDir.x * i;
			pt.y = axisDir.y * i;
			pt.z = axisDir.z * i;
			int x = (int)(datPos.x+pt.x);
			int y = (int)(datPos.y+pt.y);
			int z = (int)(datPos.z+pt.z/vol.getZScale());
			BitMaskUtils.set4x4(mskItr, x, y, z);
		}
		new StoreBitMask().perform(vol, msk);
		return msk;
	}
	
	/**
	 * Pass 1 scores each voxel at or above minVal on slices gap, 2*gap and so on, below zSize -
	 * gap, into separate buffers; pass 2 then copies each buffer over its slice. With zSize 35 and
	 * gap 10, only slices 10 and 20 are processed. Because every slice is scored before any is
	 * written, pass 1 reads only original voxel values.
	 */
	public static void dbgWriteToVolume(IVolume vol, VesselCriteria crit) {
		IBitMask bm = new CreateBitMask().perform(vol, "dummy");
		IBrickIterator bItr = vol.getBrickIterator();
		// Raw threshold taken from the volume's value transform at 0.0; voxels below it stay 0 in
		// the buffer.
		int minVal = (int)vol.getValueTrafo().lo2da(0.0);
		int gap = 10;
		int xSize = vol.getXSize();
		int ySize = vol.getYSize();
		int zSize = vol.getZSize();
		List<short[]> cont = new ArrayList<short[]>();
		for(int z=gap;z<zSize-gap;z+=gap) {
			short[] buf = new short[xSize*ySize];
			for(int y=0;y<ySize;y++) {
				for(int x=0;x<xSize;x++) {
					short value = bItr.getValue(x, y, z);
					if(value<minVal) {
						continue;
					}
					buf[x + y * xSize] = (short)(1024 + crit.evaluate(value, x, y, z, 0, 0, 0, 0)*2048);
				}
			}
			System.out.println("Pass 1 " + z + " / " + zSize);
			cont.add(buf);
		}
		int idx = 0;
		for(int z=gap;z<zSize-gap;z+=gap) {
			short[] buf = cont.get(idx);
			for(int y=0;y<ySize;y++) {
				for(int x=0;x<xSize;x++) {
					// The mask bm serves only to turn (x, y, z) into a brick base and index; that
					// pair then addresses the volume's own bricks.
					int base = BitMaskUtils.toBitMaskBase(bm, x, y, z);
					int indx = BitMaskUtils.toBitMaskIndex(bm, x, y, z);
					bItr.getBrick(base)[indx] = buf[x + y * xSize];
				}
			}
			System.out.println("Pass 2 " + z + " / " + zSize);
			idx++;
		}
	}
	
	/**
	 * Marks the inner offsets for direction (0,0,-1) without z scaling, then 50 unit steps along
	 * that direction with z divided by the z scale.
	 */
	public static IBitMask dbgAxisPts(IVolume vol, Point3d datPos, VesselCriteriaFast crit) {
		IBitMask msk = new CreateBitMask().perform(vol, "dbg-axis");
		msk.setProperties(new MaskVisualProperties(1.0f, 255, 0, 0));
		IBitMaskBrickIterator mskItr = msk.getBrickIterator();
		Point3i vec = new Point3i(0,0,-1); 
		Point3i pts[] = crit.dbgGetInner(vec.x, vec.y, vec.z);
		for(int i=0;i<pts.length;i++) {
			Point3i pt = pts[i];
			int x = (int)(datPos.x+pt.x);
			int y = (int)(datPos.y+pt.y);
			int z = (int)(datPos.z+pt.z);
			BitMaskUtils.set4x4(mskItr, x, y, z);
		}
		Vector3d nor = new Vector3d(vec.x, vec.y, vec.z);
		nor.normalize();
		for(int i=0;i<50;i++) {
			int x = (int)(datPos.x+nor.x*i);
			int y = (int)(datPos.y+nor.y*i);
			int z = (int)(datPos.z+nor.z*i/vol.getZScale());
			BitMaskUtils.set4x4(mskItr, x, y, z);
		}
		new StoreBitMask().perform(vol, msk);
		return msk;
	}

	public static IBitMask dbgRegularPts(IVolume vol, Point3d datPos, VesselCriteriaFast crit) {
		IBitMask msk = new CreateBitMask().perform(vol, "dbg-regular");
		msk.setProperties(new MaskVisualProperties(1.0f, 255, 0, 0));
		IBitMaskBrickIterator mskItr = msk.getBrickIterator();
		Point3i vec = new Point3i(0,0,-1); 
		Point3i pts[] = crit.dbgGetOuter(vec.x, vec.y, vec.z);
		for(int i=0;i<pts.length;i++) {
			Point3i pt = pts[i];
			int x = (int)(datPos.x+pt.x);
			int y = (int)(datPos.y+pt.y);
			int z = (int)(datPos.z+pt.z);
			BitMaskUtils.set4x4(mskItr, x, y, z);
		}
		new StoreBitMask().perform(vol, msk);
		return msk;
	}

	public static IBitMask dbgAxisDir(IVolume vol, Point3d datPos, VesselCriteriaFast crit) {
		return new CreateBitMask().perform(vol, "dbg-axis-dir");
	}
	
	private static class Dirs {
		public int x;
		public int y;
		public int z;
		public Dirs(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}
	};
	
	/**
	 * Thirteen neighbour directions, one from each opposite pair among the 26 neighbours of a
	 * voxel.
	 */
	private static Dirs dirs[] = new Dirs[] {
		new Dirs(0,0,1),
		new Dirs(0,1,0),
		new Dirs(1,1,0),
		new Dirs(1,0,0),
		new Dirs(1,-1,0),
		new Dirs(0,1,1),
		new Dirs(1,1,1),
		new Dirs(1,0,1),
		new Dirs(1,-1,1),
		new Dirs(0,1,-1),
		new Dirs(1,1,-1),
		new Dirs(1,0,-1),
		new Dirs(1,-1,-1)
	};
	
	/**
	 * Follows the same two-pass scheme with gap 5 and keeps the largest score over the directions
	 * tried. It also logs, for each slice, the lowest and highest non-empty histogram bin, and
	 * stamps a reference pattern with drawRef after writing the slice.
	 */
	public static void dbgWriteToVolume(IVolume vol, VesselCriteriaFast crit) {
		IBitMask bm = new CreateBitMask().perform(vol, "dummy");
		IBrickIterator bItr = vol.getBrickIterator();
		int minVal = (int)vol.getValueTrafo().lo2da(0.0);
		int gap = 5;
		int xSize = vol.getXSize();
		int ySize = vol.getYSize();
		int zSize = vol.getZSize();
		List<short[]> cont = new ArrayList<short[]>();
		for(int z=gap;z<zSize-gap;z+=gap) {
			short[] buf = new short[xSize*ySize];
			for(int y=0;y<ySize;y++) {
				for(int x=0;x<xSize;x++) {
					int val = bItr.getValue(x, y, z);
					if(val<minVal) {
						continue;
					}
					double evalMax = 0;
					for(int e=0;e<dirs.length;e++) {
						if(e>0) {
							continue;
						}
						Dirs dir = dirs[e];
						double eval = crit.evaluate(val, x, y, z, dir.x, dir.y, dir.z);
						if(eval>evalMax) {
							evalMax = eval;
						}
					}
					// The 1024 offset keeps an evaluated voxel non-zero even at score 0, so pass 2
					// can tell it apart from skipped voxels, which stay 0.
					buf[x + y * xSize] = (short)(1024 + evalMax * 2048);
				}
			}
			System.out.println("Pass 1 " + z + " / " + zSize);
			cont.add(buf);
		}
		
		// Has one bin per offset from 0 to 2048 above 1024; for example, a score of 0.5 is stored
		// as 2048 and counted in bin 1024.
		int[] histo = new int[2049];
		int idx = 0;
		for(int z=gap;z<zSize-gap;z+=gap) {
			short[] buf = cont.get(idx);
			for(int i=0;i<histo.length;i++) {
				histo[i] = 0;
			}
			for(int y=0;y<ySize;y++) {
				for(int x=0;x<xSize;x++) {
					int base = BitMaskUtils.toBitMaskBase(bm, x, y, z);
					int indx = BitMaskUtils.toBitMaskIndex(bm, x, y, z);
					short val = buf[x + y * xSize];
					bItr.getBrick(base)[indx] = val;
					if(val!=0) {
						histo[val-1024]++;
					}
				}
			}
			int first = 0;
			int last = histo.length-1;
			// On a slice with no counted voxel, first ends at 2049 and last at -1.
			while(first<histo.length && histo[first]==0) {
				first++;
			}
			while(last>=0 && histo[last]==0) {
				last--;
			}
			System.out.println("Pass 2 " + z + " / " + zSize + " first cost: " + first + " last cost: " + last);
			
			drawRef(crit, bm, bItr, z);
			
			idx++;
		}
	}
	/**
	 * Writes value 4000 at the inner and outer offsets for direction (0,0,1) around the fixed
	 * point (30, 30) on slice z; only the x and y offsets are used.
	 */
	private static void drawRef(VesselCriteriaFast crit, IBitMask bm, IBrickIterator bItr, int z) {
		Point3i ctr = new Point3i(30,30,0);
		Point3i[] inner = crit.dbgGetInner(0,0,1);
		Point3i[] outer = crit.dbgGetOuter(0,0,1);
		for(int i=0;i<inner.length;i++) {
			int x = ctr.x + inner[i].x;
			int y = ctr.y + inner[i].y;
			int base = BitMaskUtils.toBitMaskBase(bm, x, y, z);
			int indx = BitMaskUtils.toBitMaskIndex(bm, x, y, z);
			bItr.getBrick(base)[indx] = 4000;
		}
		for(int i=0;i<outer.length;i++) {
			int x = ctr.x + outer[i].x;
			int y = ctr.y + outer[i].y;
			int base = BitMaskUtils.toBitMaskBase(bm, x, y, z);
			int indx = BitMaskUtils.toBitMaskIndex(bm, x, y, z);
			bItr.getBrick(base)[indx] = 4000;
		}
	}
}
