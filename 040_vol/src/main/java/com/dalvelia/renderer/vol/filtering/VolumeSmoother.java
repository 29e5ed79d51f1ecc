/*
 * Builds a smoothed copy of a volume. The voxels are read into one flat byte array in x-fastest
 * order and blurred with a 5-wide box average along each axis in turn. The result is then cut into
 * cubic bricks and stored in a new bricked volume of the same size. Values pass through as
 * unsigned 8-bit numbers, so only the low byte of each source voxel is kept.
 */
package com.dalvelia.renderer.vol.filtering;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.internal.bricked.BrickedVolume;

public class VolumeSmoother {
	
	
	public IVolume createFiltered(IVolume orig) {

		IVolume smooth = create(orig);
		
		filter(orig, smooth);
		
		return smooth;
	}
	
	
	/**
	 * The copy gets the source's instances and its key with "_smooth" appended; it has a size but
	 * holds no data until filter writes its bricks.
	 */
	public static IVolume create(IVolume orig) {
		int xSize = orig.getXSize();
		int ySize = orig.getYSize();
		int zSize = orig.getZSize();
		
		BrickedVolume smooth = new BrickedVolume(orig.getInstances(), orig.getKey() + "_smooth");
		smooth.setSize(xSize, ySize, zSize);
		
		return smooth;
	}
	

	/**
	 * dest is cast to BrickedVolume, so any other IVolume type fails with ClassCastException.
	 */
	public static void filter(IVolume orig, IVolume dest) {
		int xSize = orig.getXSize();
		int ySize = orig.getYSize();
		int zSize = orig.getZSize();
		
		byte[] data = new byte[xSize * ySize * zSize];
		
		// fill data array with voxel data
		IBrickIterator oItr = orig.getBrickIterator();
		for (int d = 0, z = 0; z < zSize; z++) {
			for (int y = 0; y < ySize; y++) {
				for (int x = 0; x < xSize; x++) {
					data[d++] = (byte)(oItr.getValue(x, y, z) & 0xFF);
				}
			}
		}
		
		data = smooth(data, xSize, ySize, zSize);
		
		BrickedVolume smooth = (BrickedVolume)dest;
		
		IBrickIterator sItr = smooth.getBrickIterator();
		
		// Bricks are visited with z slowest and x fastest, and b numbers them in that visiting
		// order.
		for (int b = 0, zOff = 0; zOff < zSize; zOff += sItr.getBrickSize()) {
			for (int yOff = 0; yOff < ySize; yOff += sItr.getBrickSize()) {
				for (int xOff = 0; xOff < xSize; xOff += sItr.getBrickSize()) {
					
					// vOff is the flat index in data of the brick's first voxel.
					int vOff = xOff + yOff * xSize + zOff * xSize * ySize;
					
					short[] target = new short[BrickedVolume.BrickSize * BrickedVolume.BrickSlab];
					
					// Edge bricks are cut to what remains of the volume: with brick size 32 and
					// xSize 100, the brick at xOff 96 gets toX 4 and diffX 28.
					int toX = Math.min(oItr.getBrickSize(), xSize - xOff);
					int toY = Math.min(oItr.getBrickSize(), ySize - yOff);
					int toZ = Math.min(oItr.getBrickSize(), zSize - zOff);
					
					int diffX = oItr.getBrickSize() - toX;
					int diffY = oItr.getBrickSize() - toY;
					
					// Partial bricks are zeroed first, so the cells beyond the volume edge hold 0.
					if (toX != toY || toY != toZ || toZ != oItr.getBrickSize()) {
						for (int i = 0; i < target.length; i++) {
							target[i] = 0;
						}
					}
					
					for (int i = 0, z = 0; z < toZ; z++) {
						for (int y = 0; y < toY; y++) {
							for (int x = 0; x < toX; x++) {
								target[i++] = (short)(data[vOff + x + y * xSize + z * xSize * ySize] & 0xFF);
							}
							// Skips the padded rest of each row, and below it the padded rows of
							// each slice, so target keeps the full brick layout.
							i += diffX;
						}
						i += diffY * oItr.getBrickSize();
					}
					
					smooth.setBrick(b++, target);
				}
			}
		}
	}



	// separable box filter, applied along X, Y and Z in turn
	private static byte[] smooth(byte[] data, int xSize, int ySize, int zSize) {
		// A kernelOffset of 2 means each output averages the voxel itself and two neighbours on
		// each side.
		int kernelSize = 5;
		int kernelOffset = (kernelSize - 1) / 2;
		
		// temp is the array passed in, so the Y pass overwrites it; the three passes go data to
		// result, result to temp, then temp to result.
		byte[] temp = data;
		byte[] result = new byte[xSize * ySize * zSize];
		
		int resultIdx;
			
		// ==> X <==
		for (int z = 0; z < zSize; z++) {
			for (int y = 0; y < ySize; y++) {
				for (int x = 0; x < xSize; x++) {
					resultIdx = x + y * xSize + z * xSize * ySize;
					double filteredValue = 0.0;
					for (int i = -kernelOffset; i <= kernelOffset; i++) {
						// Indices past the edge are clamped, which repeats the edge voxel: at x 0
						// the samples are 0, 0, 0, 1 and 2.
						int xData = (x + i < 0)? 0 : (x + i >= xSize)? (xSize - 1) : (x + i);
						int yData = y;
						int zData = z;
						
						int dataIdx = xData + yData * xSize + zData * xSize * ySize;
						filteredValue += data[dataIdx] & 0xFF;
					}
					// The cast truncates: a sum of 1274 gives 254.8 and stores 254. An average
					// never exceeds 255, so it fits the unsigned byte.
					filteredValue /= kernelSize;
					result[resultIdx] = (byte)filteredValue;
				}
			}
		}
		
		// ==> Y <==
		for (int z = 0; z < zSize; z++) {
			for (int y = 0; y < ySize; y++) {
				for (int x = 0; x < xSize; x++) {
					resultIdx = x + y * xSize + z * xSize * ySize;
					double filteredValue = 0.0;
					for (int i = -kernelOffset; i <= kernelOffset; i++) {
						int xData = x;
						int yData = (y + i < 0)? 0 : (y + i >= ySize)? (ySize - 1) : (y + i);
						int zData = z;
						
						int dataIdx = xData + yData * xSize + zData * xSize * ySize;
						filteredValue += result[dataIdx] & 0xFF;
					}
					filteredValue /= kernelSize;
					temp[resultIdx] = (byte)filteredValue;
				}
			}
		}
		
		// ==> Z <==
		for (int z = 0; z < zSize; z++) {
			for (int y = 0; y < ySize; y++) {
				for (int x = 0; x < xSize; x++) {
					resultIdx = x + y * xSize + z * xSize * ySize;
					double filteredValue = 0.0;
					for (int i = -kernelOffset; i <= kernelOffset; i++) {
						int xData = x;
						int yData = y;
						int zData = (z + i < 0)? 0 : (z + i >= zSize)? (zSize - 1) : (z + i);
						
						int dataIdx = xData + yData * xSize + zData * xSize * ySize;
						filteredValue += temp[dataIdx] & 0xFF;
					}
					filteredValue /= kernelSize;
					result[resultIdx] = (byte)filteredValue;
				}
			}
		}
		
		
		return result;
	}
	
}
