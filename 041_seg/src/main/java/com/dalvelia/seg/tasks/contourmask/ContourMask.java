package com.dalvelia.seg.tasks.contourmask;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.ISmoothMask;
import com.dalvelia.seg.ISmoothMaskBrick;
import com.dalvelia.seg.ISmoothMaskBrickIterator;
import com.dalvelia.seg.bitmask.BitMaskBrick;
import com.dalvelia.seg.smoothmask.SmoothMask;
import com.dalvelia.seg.smoothmask.SmoothMaskBrick;

import javax.vecmath.Point3d;

public class ContourMask 
{
	/**
	 * Writes contours into the given mask in place and returns that same mask.
	 */
	public ISmoothMask perform(IVolume vol, ISmoothMask bitMask, Point3d[][] controlPoints, String polygonType )
	{
		ISmoothMaskBrickIterator bItr = bitMask.getBrickIterator();
		
		// Closed planar contours are filled slice by slice with partial coverage; any other type
		// only marks the voxels under the control points.
		if("CLOSED_PLANAR".equals(polygonType))
		{
			for(int j=0; j<vol.getZSize(); j++)
			{
				// how many contours in this slice?
				int numberOfContoursForCurrentSlice = 0;
				for(int k=0; k<controlPoints.length; k++)
				{
					// A contour belongs to a slice when the z of its first point lies within half
					// a slice of it, so every point of a contour is assumed to share that z.
					if(Math.abs((j - controlPoints[k][0].z)) < 0.5 )
					{
						numberOfContoursForCurrentSlice ++;
					}
				}
				Point3d[][] controlPointsForCurrentSlice = new Point3d[numberOfContoursForCurrentSlice][];

				if(controlPointsForCurrentSlice.length > 0 )
				{
					for(int k=0; numberOfContoursForCurrentSlice > 0 && k<controlPoints.length; k++)
					{
						if(Math.abs((j - controlPoints[k][0].z)) < 0.5 )
						{
							// The slots are filled from the end down, so contours come out in
							// reverse input order, which does not change the fill.
							controlPointsForCurrentSlice[numberOfContoursForCurrentSlice - 1] = controlPoints[k];
							numberOfContoursForCurrentSlice--;
						}
					}
					
					short[] plane = new short[vol.getXSize() * vol.getYSize()];
					ScanLinePolygonFillSubsampledByte pg = new ScanLinePolygonFillSubsampledByte(vol.getXSize(), vol.getYSize());
					pg.perform(controlPointsForCurrentSlice, plane);
					
					for(int i=0; i<plane.length; i++)
					{
						// The plane holds a count from 0 to 256 per voxel, from a 16 by 16
						// subsample; zero means not covered and is skipped.
						if(plane[i]>0)
						{
							// compute brick coordinates
							int bX = ((i % vol.getXSize())/BitMaskBrick.BrickSize);
							int bY = ((i / vol.getXSize())/BitMaskBrick.BrickSize);
							int bZ = ((int)(j+0.5) / BitMaskBrick.BrickSize);

							// compute voxel coordinates
							int vX = ((i % vol.getXSize())%BitMaskBrick.BrickSize);
							int vY = ((i / vol.getXSize())%BitMaskBrick.BrickSize);
							int vZ = ((int)(j+0.5) % BitMaskBrick.BrickSize);

							// compute total brick coordinates
							int idxBrick = bX + bY * bitMask.getXBricks() + bZ * bitMask.getXBricks()*bitMask.getYBricks();
							// For BrickSize 16 and SlabSize 256, the voxel (17, 3, 2) lies in
							// brick (1, 0, 0) at index 1 + 48 + 512 = 561.
							int idxVoxel = vX + vY * IBitMaskBrick.BrickSize + vZ * IBitMaskBrick.SlabSize;

							//get brick
							ISmoothMaskBrick b = bItr.getBrick(idxBrick);
							
							//is this a dummy brick?
							if( b.getType() == 0)
							{
								//allocate a regular brick
								b = SmoothMask.createRegularBrick(false);
								//replace the dummy brick with the regular brick
								bItr.setBrick(idxBrick, b);
							}
							
							// store the subsampled coverage of the voxel
							b.set(idxVoxel, (byte)(plane[i]-1) );
						}
					}
				}
			}
			
			return bitMask;
			
		}
		else
		{
			for(int j=0; j<controlPoints.length; j++)
			{
				for(int i=0; i<controlPoints[j].length; i++)
				{
					//get current voxel coordinates
					Point3d cp = controlPoints[j][i];

					// compute brick coordinates
					int bX = ((int)(cp.x + 0.5)) / SmoothMaskBrick.BrickSize;
					int bY = ((int)(cp.y + 0.5)) / SmoothMaskBrick.BrickSize;
					int bZ = (((int)(cp.z + 0.5)) / SmoothMaskBrick.BrickSize);

					// compute voxel coordinates
					int vX = ((int)(cp.x + 0.5)) % SmoothMaskBrick.BrickSize;
					int vY = ((int)(cp.y + 0.5)) % SmoothMaskBrick.BrickSize;
					int vZ = (((int)(cp.z + 0.5)) % SmoothMaskBrick.BrickSize);

					// compute total brick coordinates
					int idxBrick = bX + bY * bitMask.getXBricks() + bZ * bitMask.getXBricks()*bitMask.getYBricks();
					int idxVoxel = vX + vY * ISmoothMaskBrick.BrickSize + vZ * ISmoothMaskBrick.SlabSize;

					//get brick
					ISmoothMaskBrick b = bItr.getBrick(idxBrick);
					
					//is this a dummy brick?
					if( b.getType() == 0)
					{
						//allocate a regular brick
						b = SmoothMask.createRegularBrick(false);
						//replace the dummy brick with the regular brick
						bItr.setBrick(idxBrick, b);
					}
					
					// set marked voxel to 255
					b.set(idxVoxel, (byte)(-1));
				}
			}

			return bitMask;
		}

	}	
	
	
}
