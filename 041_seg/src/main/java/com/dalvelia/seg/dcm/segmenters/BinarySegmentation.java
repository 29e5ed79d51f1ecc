/*
 * Turns a DICOM Segmentation instance into one volume mask per Segment Sequence item. BINARY data
 * becomes bit masks read from 1-bit packed pixels; FRACTIONAL data becomes smooth masks scaled by
 * MaximumFractionalValue. perform first skips instances whose masks already sit on the volume.
 * Then, unless the instance carries a geometry reference check, it checks orientation, spacing,
 * slice thickness and frame positions against the volume and derives a voxel offset and size. Both
 * loaders use that offset, pick a label and colors per segment, allocate bricks only where data is
 * set, store each mask and report whether any was added.
 */
package com.dalvelia.seg.dcm.segmenters;

import com.dalvelia.dicom.IGeometryReferenceCheck;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.renderer.ImageSetLoadedSync;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.BitMaskUtils;
import com.dalvelia.seg.DefaultMaskVisualProperty;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.IMask;
import com.dalvelia.seg.ISmoothMask;
import com.dalvelia.seg.ISmoothMaskBrick;
import com.dalvelia.seg.ISmoothMaskBrickIterator;
import com.dalvelia.seg.MaskVisualProperties;
import com.dalvelia.seg.bitmask.BitMask;
import com.dalvelia.seg.dcm.IDcmSegmentation;
import com.dalvelia.seg.smoothmask.SmoothMask;
import com.dalvelia.seg.smoothmask.SmoothMaskBrick;
import com.dalvelia.seg.tasks.mask.CreateBitMask;
import com.dalvelia.seg.tasks.mask.CreateSmoothMask;
import com.dalvelia.seg.tasks.mask.StoreBitMask;
import com.dalvelia.seg.tasks.mask.StoreSmoothMask;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector4d;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class BinarySegmentation implements IDcmSegmentation {
	
	/**
	 * Default opacity. Binary masks may take another value from a private tag, and either kind
	 * ignores it when the default visual property is used.
	 */
	private static final float maskTransparency = 0.5f;

	@Override
	public boolean perform(final IVolume vol, IInstance dcm, PatientSpaceTrafo pTrafo, Set<String> currActive, DefaultMaskVisualProperty dmvp) {
		String segmentationType = dcm.getDicomObject().getString(Tag.SegmentationType);
		// Anything but BINARY, even a missing type, is looked up among smooth masks. Only BINARY
		// and FRACTIONAL are loaded later.
		String type = "BINARY".equals(segmentationType) ? "bitmasks" : "smoothmasks";
	
		//If there are already masks in the volume, that were previously loaded from the same seg, then return
		List<IMask> masks = (List<IMask>)vol.getAddOn(type);		
		// Mask ids are the SOP Instance UID plus "_" plus the segment index, so a prefix match
		// finds masks built from this instance. They are marked active again, and false means
		// nothing new was built.
		if (masks != null){				
			String insUid = dcm.getDicomObject().getString(Tag.SOPInstanceUID);
			boolean found = false;
			for(int i = 0; i < masks.size(); ++i) {		
				String maskId = masks.get(i).getId();
				if(maskId.startsWith(insUid)){
					currActive.add(maskId);
					found = true;
				}
			}
			if(found) return false; //do not update
		 }
		
		final Vector4d maskOffset; final int[] maskSize;
		final Matrix4d trafo3d;
		// Geometry is verified only when there is no geometry reference check. Otherwise offset
		// and size stay null, meaning no shift and, for smooth masks, the volume's own dimensions.
		if(!(dcm.getReferenceCheck() instanceof IGeometryReferenceCheck)) {
			DicomObject dod = dcm.getDicomObject();
							
			//Check, whether the seg object is compatible to the volume. Otherwise do not load it.
			trafo3d = vol.getPatientSpaceTrafo().getDataToPatient();
			final Matrix3d rs = new Matrix3d();
			trafo3d.getRotationScale(rs);
			// Normalizing removes the voxel spacing, leaving unit direction columns comparable to
			// ImageOrientationPatient.
			rs.normalize();
			DicomObject sfgs= dod.get(Tag.SharedFunctionalGroupsSequence).getDicomObject(); // because only 1 item can be capsulated
			final double[] iod = sfgs.get(Tag.PlaneOrientationSequence).getDicomObject().getDoubles(Tag.ImageOrientationPatient);
			//iod: ImageOrientation
			if(iod.length != 0 && !Arrays.equals(iod, new double[] {rs.m00,rs.m10,rs.m20,rs.m01,rs.m11,rs.m21})) return false;			
			final double[] ps = sfgs.get(Tag.PixelMeasuresSequence).getDicomObject().getDoubles(Tag.PixelSpacing);
			//ps is: x-/y-spacing
			if(ps.length != 0 && !Arrays.equals(ps, new double[] {vol.getXSpacing(), vol.getYSpacing()})) return false;						
			final DicomElement pfgs = dod.get(Tag.PerFrameFunctionalGroupsSequence); 
			//Slice thickness should be integer factor of actual thickness
			//the actual z-position (in patient coordinates) of a slice is extracted from the first item of the PerFrameFunctionalGroupsSequence and is used to 
			//calculate an offset of the mask w.r.t. the volume.
			//Using the z-position from all the other items of the PerFrameFunctionalGroupsSequence is not currently supported and considered illegal.			
			if (sfgs.get(Tag.PixelMeasuresSequence).getDicomObject().getDouble(Tag.SliceThickness) % vol.getZSpacing() != 0) return false;			 			
			double[] first = pfgs.getDicomObject(0).get(Tag.PlanePositionSequence).getDicomObject().getDoubles(Tag.ImagePositionPatient);
			double maxZ = -Double.MAX_VALUE;
			double minZ = Double.MAX_VALUE;
			for(int i = 0; i < pfgs.countItems(); ++i) {
				double[] current = pfgs.getDicomObject(i).get(Tag.PlanePositionSequence).getDicomObject().getDoubles(Tag.ImagePositionPatient);
				if(first[0] != current[0]) return false;
				if(first[1] != current[1]) return false;
				if(maxZ < current[2]) maxZ = current[2];
				if(minZ > current[2]) minZ = current[2];				
			}
				
			//the vector pointing from the bottom left corner of the front slice to the origin of the volume,
			//transformed into data coordinates
			Point3d originP = new Point3d();
			trafo3d.transform(originP);
			double[] origin = {originP.x, originP.y, originP.z};
			// w is 0, so patient-to-data applies only rotation and scale, and the millimetre
			// difference becomes voxels. e.g. with identity orientation and 1 mm spacing, origin x
			// 10 and first frame x 12 give -2, later a shift of +2 voxels.
			maskOffset = new Vector4d(origin[0] - first[0], origin[1] - first[1], origin[2] - first[2], 0);			
			vol.getPatientSpaceTrafo().getPatientToData().transform(maskOffset);	
		
			//columns, rows, numframes
			maskSize = new int[3]; 
			maskSize[0] = dod.getInt(Tag.Columns);	
			maskSize[1] = dod.getInt(Tag.Rows);
			maskSize[2] = pfgs.countItems();
		} else {
			maskOffset = null;
			maskSize = null;
		}
			
		// Other segmentation types end in false. Any Throwable is printed and also gives false, so
		// the caller's loop over instances continues.
		try{
			if("BINARY".equals(segmentationType)) {
				return binarySegmentation(vol, dcm, currActive, dmvp, maskOffset);				
			} else if("FRACTIONAL".equals(segmentationType)) {
				return smoothSegmentation(vol, dcm, currActive, dmvp, maskSize, maskOffset);	
			}
		} catch (Throwable th) {
			System.out.println("Mask loading failed");
			th.printStackTrace();
		}
		return false;
	}
		
	/**
	 * Segments lie one after another in the pixel data, each columns*rows*frames bits long, and
	 * are read row by row through Stream.
	 */
	protected boolean binarySegmentation(IVolume vol, IInstance dcm, Set<String> currActive, DefaultMaskVisualProperty dmvp, Vector4d maskOffset) {
 		boolean updateNeeded = false;
 		IPixelContainer cont = dcm.getPixelContainer();
		if(cont == null) {
			// Blocks until this one instance's pixels are loaded, then reads the container again.
			new ImageSetLoadedSync(Collections.singletonList(dcm)).waitForCompletion();
			cont = dcm.getPixelContainer();
		}				
		short[] el = (short[])cont.getPixels();
		DicomElement sse = dcm.getDicomObject().get(Tag.SegmentSequence);						
												
		// Counts bits, e.g. 512 x 512 x 10 gives 2,621,440, which is where segment 1 starts.
		int maskSize = dcm.getDicomObject().getInt(Tag.Columns) * dcm.getDicomObject().getInt(Tag.Rows) * dcm.getDicomObject().getInt(Tag.NumberOfFrames);
	
		String insUid = dcm.getDicomObject().getString(Tag.SOPInstanceUID);
		int offset = 0;
		if(sse != null)	{
			for(int i = 0; i < sse.countItems(); ++i) {
				DicomObject ssedo = sse.getDicomObject(i);
	
				String uid = insUid + "_" + i;
				String label = ssedo.getString(Tag.SegmentAlgorithmName);
				if (label == null) label = ssedo.getString(Tag.SegmentLabel);
				// Falls back from algorithm name to segment label to algorithm type plus index,
				// e.g. MANUAL.2.
				if (label == null) label = ssedo.getString(Tag.SegmentAlgorithmType) + "." + i;
				IBitMask bitMask = new CreateBitMask().perform(vol, uid, label);
				short[] colors = ssedo.getShorts(Tag.RecommendedDisplayCIELabValue);					
				float grayscale = ssedo.getInt(Tag.RecommendedDisplayGrayscaleValue, -1)/256f;
				float opacity = maskTransparency;
				int privTag = ssedo.resolveTag(0x00930060, "DALVELIA");
				// When the private tag is present, its value minus one becomes the opacity, e.g.
				// 1.3 gives about 0.3.
				if(privTag > 0 && ssedo.contains(privTag)) opacity = (float)ssedo.getDouble(privTag) - 1;
				if(colors != null) {
					bitMask.setProperties(new MaskVisualProperties(opacity, colors[0], colors[1], colors[2]));
				} else if(grayscale >= 0) {
					bitMask.setProperties(new MaskVisualProperties(opacity, (int)grayscale, (int)grayscale, (int)grayscale));
				} else {
					bitMask.setProperties(dmvp.getDefaultMaskVisualProperty());
				}
				IBitMaskBrickIterator bmbi = bitMask.getBrickIterator();
				int xDimOff = 0; int yDimOff = 0; int zDimOff = 0; 
				if(maskOffset != null) {
					// Adding 0.5 before truncation rounds, e.g. a -maskOffset.x of 1.7 gives 2,
					// and with no offset all three stay zero. The y and z shifts go into the loop
					// bounds, the x shift into the voxel position.
					xDimOff = (int)(-maskOffset.x + 0.5);
					yDimOff = (int)(-maskOffset.y + 0.5);
					zDimOff = (int)(-maskOffset.z + 0.5);
				}
				int xDim = dcm.getDicomObject().getInt(Tag.Columns);
				int yDimMax = dcm.getDicomObject().getInt(Tag.Rows) + yDimOff;
				int zDimMax = dcm.getDicomObject().getInt(Tag.NumberOfFrames) + zDimOff;
				
				// One int per 32 columns, rounded up, plus a spare slot Stream fills while
				// shifting, e.g. 500 columns give 17 ints.
				int[] line = new int[(xDim + 32 - 1)/32 + 1];		
				Stream in = new Stream(el);
				in.setOffset(offset);
				for(int z = zDimOff; z < zDimMax; ++z){			
					for(int y = yDimOff; y < yDimMax; ++y){						
						in.readLine(xDim, line);					
						// Each nonzero 32-bit word is stored whole in one int of the brick mask at
						// iBrk / BrickSize. Zero words are skipped, so bricks without set bits are
						// never allocated.
						for(int x = 0; x < line.length - 1; ++x){
							int val = line[x];
							if(val == 0) continue;
							int bBrk = BitMaskUtils.toBitMaskBase(bitMask, x * 32 + xDimOff, y, z);
							int iBrk = BitMaskUtils.toBitMaskIndex(bitMask, x * 32 + xDimOff, y, z);
							IBitMaskBrick bri = bmbi.getBrick(bBrk);										
							if(bri.getType() == 0){
								bri = BitMask.createRegularBrick(false);
								bmbi.setBrick(bBrk, bri);
							}										
							int[] msk = bri.getMask();
							int iMsk = iBrk/IBitMaskBrick.BrickSize;
							msk[iMsk] = val;									
						}
					}
				}
	
				currActive.add(uid);
				new StoreBitMask().perform(vol, bitMask);
				updateNeeded = true;
				// Moves the next segment's Stream start past this segment's bits.
				offset += maskSize;
			}	    		 	    		 	    		 		
		}
		return updateNeeded;		
	}
	
	/**
	 * Reads one short per voxel. Segments follow one another, each maskLength shorts long, so
	 * offset counts shorts here.
	 */
	protected boolean smoothSegmentation(IVolume vol, IInstance dcm, Set<String> currActive, DefaultMaskVisualProperty dmvp, int[] maskSizeVol, Vector4d maskOffset) {
 		boolean updateNeeded = false;
 		IPixelContainer cont = dcm.getPixelContainer();
		if(cont == null) {
			new ImageSetLoadedSync(Collections.singletonList(dcm)).waitForCompletion();
			cont = dcm.getPixelContainer();
		}
 		short[] el = (short[])cont.getPixels();
		DicomElement sse = dcm.getDicomObject().get(Tag.SegmentSequence);
		int mfv = dcm.getDicomObject().getInt(Tag.MaximumFractionalValue);
		// e.g. a MaximumFractionalValue of 100 gives a factor of 2.55, so 50 becomes 127. Without
		// a positive maximum, values are used unscaled.
		double fraction = (mfv > 0 ? 255.0/mfv : 1);
		
		if(maskSizeVol == null) maskSizeVol = new int[] {vol.getXSize(), vol.getYSize(), vol.getZSize()};							
								
		int maskLength = maskSizeVol[0] * maskSizeVol[1] * maskSizeVol[2];
	
		String insUid = dcm.getDicomObject().getString(Tag.SOPInstanceUID);
		int offset = 0;
		if(sse != null)	{
			for(int i = 0; i < sse.countItems(); ++i) {
				DicomObject ssedo = sse.getDicomObject(i);
	
				String uid = insUid + "_" + i;
				String label = ssedo.getString(Tag.SegmentAlgorithmName);
				if (label == null) label = ssedo.getString(Tag.SegmentLabel);
				if (label == null) label = ssedo.getString(Tag.SegmentAlgorithmType) + "." + i;
				ISmoothMask smoothMask = new CreateSmoothMask().perform(vol, uid, label);
				short[] colors = ssedo.getShorts(Tag.RecommendedDisplayCIELabValue);					
				float grayscale = ssedo.getInt(Tag.RecommendedDisplayGrayscaleValue, -1)/256f;
				if(colors != null) {
					smoothMask.setProperties(new MaskVisualProperties(maskTransparency, colors[0], colors[1], colors[2]));
				} else if(grayscale >= 0) {
					smoothMask.setProperties(new MaskVisualProperties(maskTransparency, (int)grayscale, (int)grayscale, (int)grayscale));
				} else {
					smoothMask.setProperties(dmvp.getDefaultMaskVisualProperty());
				}
				ISmoothMaskBrickIterator smoothmaskIterator = smoothMask.getBrickIterator();
				
				for(int j = 0; j < maskSizeVol[2]; ++j){
					for(int k = 0; k < maskSizeVol[1]; ++k){
						for(int l = 0; l < maskSizeVol[0]; ++l){								
							int idx = l + maskSizeVol[0] * (k + j * maskSizeVol[1]);
							// idx is row-major with x fastest. Only positive values are written,
							// so untouched bricks stay unallocated.
							if(el[idx + offset] > 0) {										
								Point4d p = new Point4d(l, k, j, 1);
								// Moves the frame voxel into volume voxel coordinates; w stays 1
								// because the offset's w is 0.
								if(maskOffset != null) p.sub(maskOffset);
								
								// Translate position to block and voxel index
								int bX = (int)(p.x + 0.5) / SmoothMaskBrick.BrickSize;
								int bY = (int)(p.y + 0.5) / SmoothMaskBrick.BrickSize;
								int bZ = (int)(p.z + 0.5) / SmoothMaskBrick.BrickSize;
								int vX = (int)(p.x + 0.5) % SmoothMaskBrick.BrickSize;
								int vY = (int)(p.y + 0.5) % SmoothMaskBrick.BrickSize;;
								int vZ = (int)(p.z + 0.5) % SmoothMaskBrick.BrickSize;;
								int idxBrick = bX + bY*smoothMask.getXBricks() + bZ* smoothMask.getXBricks() * smoothMask.getYBricks();
								int idxVoxel = vX + vY * ISmoothMaskBrick.BrickSize + vZ * ISmoothMaskBrick.SlabSize;
								
								ISmoothMaskBrick b = smoothmaskIterator.getBrick(idxBrick);
								if(b.getType() == 0){
									b = SmoothMask.createRegularBrick(false);
									smoothmaskIterator.setBrick(idxBrick, b);
								}
								b.set(idxVoxel, (byte)((double)el[idx + offset] * fraction));
							}
						}
					}
				}
	
				currActive.add(uid);
				new StoreSmoothMask().perform(vol, smoothMask);
				updateNeeded = true;
				offset += maskLength;
			}	    		 	    		 	    		 		
		}
		return updateNeeded;	
	}	
	
	
	/**
	 * Bit reader over the packed shorts with a running bit cursor. Two consecutive shorts form one
	 * int, with the first in the low half.
	 */
	private class Stream {
		private short[] data;
		private int dataBitPos = 0;
		public Stream(short[] data) {
			this.data = data;
		}
		/**
		 * Adds rather than sets. It is called once right after construction, so it places the
		 * cursor at the segment start.
		 */
		public void setOffset(int offset) {
			dataBitPos += offset;
		}
	    public void readLine(int bitLength, int[] line) {
	    	// e.g. a cursor of 500 gives short 31 and shift 4.
	    	int dataShortPos = dataBitPos / 16;		
			int intLength = line.length;
			intLength = Math.min((data.length - dataShortPos) / 2 , intLength);
			int shift = dataBitPos - dataShortPos * 16;  
			for(int i = 0; i < intLength - 1; ++i){
				int lo = data[i * 2 + dataShortPos] & 0xffff;
				int hi = data[i * 2 + 1 + dataShortPos] & 0xffff;					 
				line[i] = (hi << 16) | lo;
			}		
			// For an unaligned cursor the spare slot is filled too. Then each int is shifted left
			// by shift and takes the top shift bits of the next int.
			if(shift > 0) {
				int lo = data[2 * intLength - 2 + dataShortPos] & 0xffff;
				int hi = data[2 * intLength - 1 + dataShortPos] & 0xffff;					 
				line[intLength - 1] = (hi << 16) | lo;			
				for(int i = 0; i < line.length - 1; ++i) {
					int tmp = line[i] << shift; 
					line[i] = tmp | (line[i + 1] >>> (32 - shift));
				}
				// Clears the low bits of the last word past the row, e.g. 500 columns in 16 ints
				// clear 12 bits.
				int setZero = ((line.length - 1) * 32) - bitLength;
				int clean = -1;
				clean <<= setZero;
				line[line.length - 2] &= clean;
			}
			// The cursor advances by the row length, so rows are packed without padding to whole
			// ints.
			dataBitPos += bitLength;
	    }
	}
}
