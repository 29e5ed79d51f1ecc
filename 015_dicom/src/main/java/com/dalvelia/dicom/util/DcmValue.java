package com.dalvelia.dicom.util;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.internal.MultiFrameBasicDicomObject;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.DicomObjectToStringParam;
import org.dcm4che2.data.Tag;

public class DcmValue {
	
	/**
	 * Get rows.
	 * 
	 * @return rows
	 */
	public static int getRows(final DicomObject dcm){
		// Rows is tried first; -1 marks it as absent so that whole-slide images, which carry only
		// Total Pixel Matrix Rows, still yield a size.
		int wi = dcm.getInt(Tag.Rows, -1);
		if(wi != -1){
			return wi;
		} else { // Total Pixel Matrix Rows (0048,0007)
			return dcm.getInt(0x00480007);
		}
	}

	/**
	 * Get columns.
	 * 
	 * @return columns
	 */
	public static int getCols(final DicomObject dcm){
		// Columns is tried first; -1 marks it as absent so the Total Pixel Matrix Columns tag is
		// used instead.
		int hi = dcm.getInt(Tag.Columns, -1);
		if(hi != -1){
			return hi;
		} else { // Total Pixel Matrix Columns (0048,0006)
			return dcm.getInt(0x00480006);
		}
	}

	/**
	 * Get BytesPerPixel.
	 * 
	 * @return bps
	 */
	public static int getBytesPerPixel(final DicomObject dcm){
		// A missing Samples Per Pixel counts as 1, so a 16 bit RGB image gives 2*3 = 6 bytes per
		// pixel.
		return getBytesPerSample(dcm) * dcm.getInt(Tag.SamplesPerPixel, 1);
	}

	/**
	 * Get BytesPerSample.
	 * 
	 * @return bps
	 */
	public static int getBytesPerSample(final DicomObject dcm){
		// Missing Bits Allocated defaults to 8, and missing Bits Stored defaults to Bits
		// Allocated.
		int bitsAllocated = dcm.getInt(Tag.BitsAllocated, 8);
		int bitsStored = dcm.getInt(Tag.BitsStored, bitsAllocated);
		// Integer division truncates, so 12 bits give 1 byte here, while getBytesAllocated rounds
		// 12 up to 2.
		return Math.max(bitsStored, bitsAllocated)/8;
	}

	/**
	 * Gets the bytes allocated, which may differ from {@link #getBytesPerPixel bytes per pixel} if 
	 * <code>Bits Allocated</code> is not in {8, 16, 32, ...}.
	 * 
	 * @param dcm a valid image 
	 * @return the bytes allocated
	 */
	public static int getBytesAllocated(final DicomObject dcm){
		// Rounds up to whole bytes: 12 bits give (12+7)/8 = 2 and 1 bit gives 1.
		return (dcm.getInt(Tag.BitsAllocated)+7)/8;
	}

	/**
	 * Is RGB. 24bit image. NB there are several inofficial ways
	 * to store images without photometric interpretation.
	 * 
	 * @return isrgb 
	 */
	public static boolean isRGB(final DicomObject dcm){
		int samPerPix = dcm.getInt(Tag.SamplesPerPixel, -1);
		int bitsStored = dcm.getInt(Tag.BitsStored, -1);

		// When both tags are present they decide the result alone, so only exactly 3 samples of 8
		// bits counts as RGB.
		if(samPerPix != -1 && bitsStored != -1){
			if(samPerPix == 3 && bitsStored == 8){
				return true;
			} else {
				return false;
			}
		} else {
			// Without those tags the photometric interpretation decides, and a missing one (null)
			// also ends up as RGB.
			String phoInt = dcm.getString(Tag.PhotometricInterpretation);
			if("MONOCHROME1".equals(phoInt) || "MONOCHROME2".equals(phoInt) || "PALETTE COLOR".equals(phoInt)){
				return false;
			} else { // this is a guess, anything else is assumed to be RGB
				return true;
			}
		}		
	}

	/**
	 * Get a default window center and width.
	 * 
	 * @return centerWidth[2] or null
	 */
	public static double[] getWindowCenterWidth(final DicomObject dcm){
		// Double.MAX_VALUE marks a missing center, since 0 is a valid center.
		double center = dcm.getDouble(Tag.WindowCenter, Double.MAX_VALUE);
		double width = dcm.getDouble(Tag.WindowWidth);
		// A center with width 0, or a width with no center, is still returned as a pair.
		if(center == Double.MAX_VALUE && width == 0){
			return null; // no defaults specified
		} 
		return new double[]{center, width};
	}

	/**
	 * Get a given window center and width.
	 * 
	 * @return centerWidth (double[2]) or null
	 */
	public static double[] getWindowCenterWidth(final DicomObject dcm, final int idx){
		double[] centers = dcm.getDoubles(Tag.WindowCenter);
		double[] widths = dcm.getDoubles(Tag.WindowWidth);
		if(centers==null || widths==null){
			return null;
		}
		// The index must exist in both the center and the width lists.
		if(centers.length>idx && widths.length>idx){
			return new double[]{centers[idx], widths[idx]};
		} else {
			return null;
		}
	}

	/**
	 * Get a the value range of the pixels.
	 * The value range is usually determined from a ModalityLut resp. Bits Stored.
	 * 
	 * @return the value range
	 */
	public static int getValueRange(final DicomObject dcm){
		int usedRange = getValueRangeMLut(dcm);
		if(usedRange == -1){
			usedRange = getBitsStored(dcm);
		}
		// Returns the number of distinct values, e.g. 12 bits give 1<<12 = 4096; 31 or more bits,
		// more than an int holds, give Integer.MAX_VALUE.
		return usedRange < 31 ? 1<<usedRange : Integer.MAX_VALUE;
	}

	/**
	 * Get a the value range of the pixels.
	 * The value range is usually determined from a ModalityLut resp. Bits Stored.
	 * A variant of {@link #getValueRange} limited to 16 bits.
	 * 
	 * @return the value range
	 */
	public static int getClampedValueRange(final DicomObject dcm){
		int usedRange = getValueRangeMLut(dcm);
		if(usedRange == -1){
			usedRange = getBitsStored(dcm);
		}
		// Capping at 16 bits keeps the result at or below 65536 whatever the LUT descriptor or
		// Bits Stored says.
		if(usedRange > 16){
			usedRange = 16;
		}
		return 1<<usedRange;
	}

	/**
	 * Returns the third LUT Descriptor value (bits per entry) of the first Modality LUT item, or
	 * -1 when there is none.
	 */
	private static int getValueRangeMLut(final DicomObject dcm){
		DicomElement mlSeq = dcm.get(Tag.ModalityLUTSequence);
	
		if(mlSeq == null || mlSeq.isEmpty()){
			return -1;
		} else {
			// The length check below requires getInts to give a non-null array for the first item.
			int[] mDesc = mlSeq.getDicomObject().getInts(Tag.LUTDescriptor);
			if(mDesc.length < 3){
				return -1;
			} else {
				return mDesc[2];
			}
		}		
	}

	/**
	 * Get the number of bits stored (allocated less unused bits).
	 * 
	 * @return bitsStored, default is 8
	 */
	public static int getBitsStored(final DicomObject dcm){
		return dcm.getInt(Tag.BitsStored, 8);
	}

	/**
	 * Get the number of bits allocated (8, 16, 32, etc).
	 * 
	 * @return bitsAllocated, default is 8
	 */
	public static int getBitsAllocated(final DicomObject dcm){
		return dcm.getInt(Tag.BitsAllocated, 8);
	}

	/**
	 * Gets the padding values by using <code>Pixel Padding Value</code>
	 * and <code>Pixel Padding Range Limit</code> only.
	 * 
	 * @return the padding values or <code>null</code> 
	 * if no padding values are found
	 * 
	 * @see #getPixelPaddingValues(DicomObject, int, int)
	 */
	public static PixelPadding getPixelPaddingValues(final DicomObject dcm, final int safeValueRange){
		return getPixelPaddingValues(dcm, getSignedOffset(dcm), safeValueRange);
	}

	/** 
	 * Gets the padding values by using <code>Pixel Padding Value</code> 
	 * and <code>Pixel Padding Range Limit</code> only. The given safe 
	 * value range is used to ignore a single padding value that lies 
	 * outside of it.  
	 * 
	 * @param dcm the dicom object
	 * @param signedOffset signed offset
	 * @param safeValueRange the value range
	 * @return the padding values or <code>null</code> 
	 * if no padding values are found
	 */
	public static PixelPadding getPixelPaddingValues(DicomObject dcm, int signedOffset, int safeValueRange){

		boolean paddingValueExists = dcm.containsValue(Tag.PixelPaddingValue);
		boolean paddingLimitExists = dcm.containsValue(0x00280121); // Pixel Padding Range Limit

		PixelPadding paddingValues = null;
		// When both tags exist the range limit wins, and safeValueRange is not checked for it.
		if(paddingLimitExists){ // range limit takes precedence over a single padding value
			int val;
			// signed data: the padding value is read as a 16 bit signed value
			if(signedOffset != 0){
				// Signed data is cast to short so that, for example, 0xFFFF reads as -1 before the
				// offset is added.
				val = (int)(short)dcm.getInt(Tag.PixelPaddingValue);
			} else {
				val = dcm.getInt(Tag.PixelPaddingValue);
			}		
			int lim = dcm.getInt(0x00280121); // Pixel Padding Range Limit
			// Value and limit may come in either order; min and max make the range ascending.
			int min = Math.min(val, lim);
			int max = Math.max(val, lim);
			// Upper bound is exclusive: value -2000 with limit -1000 and offset 32768 gives
			// [30768, 31769).
			paddingValues = new PixelPadding(min+signedOffset, max+signedOffset+1, signedOffset);
		} else if(paddingValueExists){
			int val;
			if(signedOffset != 0){
				val = (int)(short)dcm.getInt(Tag.PixelPaddingValue);
			} else {
				val = dcm.getInt(Tag.PixelPaddingValue);
			}				
			// The check uses the value before the signed offset is added.
			if(val > safeValueRange){ // padding value outside the safe range is ignored
				return null;
			} 
			// A single value becomes a one-wide range [v+offset, v+offset+1).
			paddingValues = new PixelPadding(val+signedOffset, val+signedOffset+1, signedOffset);
		}
		return paddingValues;	
	}

	/**
	 * Get the DICOM and virtual, oriented world orientation with the 
	 * virtual top left pixel in origin. Row and column vectors are written into the given vectors.
	 * 
	 * @return the slice normal, or null if none or not fully available 
	 */
	public static Vector3d getImageOrientation(final DicomObject dcm, final Vector3d row, final Vector3d col) {
		return getImageOrientation(dcm, row, col, null);
	}
	
	/**
	 * Get the DICOM and virtual, oriented world orientation with the 
	 * virtual top left pixel in origin. Row and column vectors are written into the given vectors.
	 * 
	 * @return the slice normal, or null if none or not fully available 
	 */
	public static Vector3d getImageOrientation(final DicomObject dcm, final Vector3d row, final Vector3d col, final List<IInstance> insts) {
		return getImageOrientation(dcm, row, col, insts, null);
	}

    /**
	 * Get the DICOM and virtual, oriented world orientation with the 
	 * virtual top left pixel in origin. Row and column vectors are written into the given vectors.
	 * 
	 * @return the slice normal, or null if none or not fully available 
	 */
	public static Vector3d getImageOrientation(final DicomObject dcm, final Vector3d row, final Vector3d col, final List<IInstance> insts, final  DcmWarning warn) {

		double[] cosines = dcm.getDoubles(Tag.ImageOrientationPatient);
		if(cosines == null){
			return null;
		} 
		if(cosines.length == 0){
			return null;
		} 
		// This needs at least six cosines; a shorter non-empty array throws
		// ArrayIndexOutOfBoundsException.
		if(cosines[0] == 0 && cosines[1] == 0 && cosines[2] == 0 && cosines[3] == 0 && cosines[4] == 0 && cosines[5] == 0) {
			return null; // all-zero orientation is not usable
		}

		// The given vectors are overwritten even when a later tilt check returns null.
		row.set(cosines[0], cosines[1], cosines[2]);
		col.set(cosines[3], cosines[4], cosines[5]);

		Vector3d slice = new Vector3d();
		// Slice normal = row x col.
		slice.cross(row,col);	
		
		// Handle tilted gantry
		if(dcm.contains(Tag.GantryDetectorTilt) && !"DERIVED".equals(dcm.getString(Tag.ImageType))) {
			double gantryTilt = dcm.getDouble(Tag.GantryDetectorTilt);
			if(Math.abs(gantryTilt) > 0) {
				Vector3d axisX = new Vector3d(1,0,0);
				// Rotates row about Z and then Y so that it lines up with the X axis. This leaves
				// the tilt visible as the angle of col or the normal.
				Vector3d projZ = new Vector3d(row.x, row.y, 0);
				projZ.normalize();
				double rotCorrZ = axisX.angle(projZ);
				Matrix4d rotZ = new Matrix4d(); rotZ.setIdentity(); rotZ.rotZ(-rotCorrZ);
				Vector3d projY = new Vector3d(row.x, 0, row.z);
				projY.normalize();
				double rotCorrY = axisX.angle(projY);
				Matrix4d rotY = new Matrix4d(); rotY.setIdentity(); rotY.rotY(rotCorrY);
				rotZ.transform(row); rotZ.transform(col); rotZ.transform(slice);
				rotY.transform(row); rotY.transform(col); rotY.transform(slice);

				// compute angle from vectors
				double angleRad = 0.0;
				if(insts != null) {
					Vector3d aq = computeAxis(insts);
					// With a stack, the tilt is the angle between the measured slice axis and the
					// rotated normal.
					angleRad = -aq.angle(slice);
				} else {
					Vector3d yAxis = new Vector3d(0,1,0);
					// Without a stack, the tilt is the angle of col from Y, signed by the z
					// component of col.
					angleRad = yAxis.angle(col)*Math.signum(col.z);
				}
				double angleDeg = angleRad/Math.PI*180.0;
				
				// test if compute angle differs from set gantry tilt angle tag too much
				double diff = Math.abs(Math.abs(gantryTilt)-Math.abs(angleDeg));
				// Above 0.01 degrees only a warning is set; above 1 degree the orientation is
				// rejected with null.
				if(diff > 0.01) {
					if(warn != null) warn.setWarning("Warning Detector/Gantry Tilt Tag differs from computed: ( "+gantryTilt+" / "+angleDeg+" ) = "+diff);
					if(diff > 1.0) {
						System.out.println("Warning: Detector/Gantry Tilt handling failed");
						return null;
					}
				}
				
				// The corrected normal is the pure Z axis rotated back with the inverse rotations,
				// in reverse order (Y first, then Z).
				slice.x = 0;
				slice.y = 0;
				slice.z = 1;
				rotY.invert(); rotZ.invert();
				rotY.transform(slice); rotZ.transform(slice);
			}
		}

		return slice;
	} 

    /**
     * @param insts list of instances of a stack
     * @return normalized axis from the instance with the lowest to the one with the highest z position
     * (y position if all z positions are equal)
     */
    private static Vector3d computeAxis(List<IInstance> insts){

        Iterator<IInstance> itr = insts.iterator();
        double[] sl = itr.next().getDicomObject().getDoubles(Tag.ImagePositionPatient);
        int minZIdx = 0;
        double minZVal = sl[2];
        int maxZIdx = 0;
        double maxZVal = sl[2];

        int minYIdx = 0;
        double minYVal = sl[1];
        int maxYIdx = 0;
        double maxYVal = sl[1];

        int i = 1;
        while(itr.hasNext()){
            double[] pos = itr.next().getDicomObject().getDoubles(Tag.ImagePositionPatient);
            double z = pos[2];
            double y = pos[1];
            // The else-if cannot update the max on the same element as the min. The first element
            // starts as both, so this still covers every element.
            if(z < minZVal){
                minZIdx = i; minZVal = z;
            } else if(z > maxZVal){
                maxZIdx = i; maxZVal = z;
            }
            if(y < minYVal){
                minYIdx = i; minYVal = y;
            } else if(y > maxYVal){
                maxYIdx = i; maxYVal = y;
            }
            i++;
        }

        // fall back to the y extent when all z positions are equal
        int frIdx = minZIdx;
        int toIdx = maxZIdx;
        // When all z positions are equal, the y extent is used. If y is also equal, from == to and
        // normalize gives NaN.
        if(minZVal == maxZVal){
            frIdx = minYIdx;
            toIdx = maxYIdx;
        }

        double[] from = insts.get(frIdx).getDicomObject().getDoubles(Tag.ImagePositionPatient);
        double[] to = insts.get(toIdx).getDicomObject().getDoubles(Tag.ImagePositionPatient);
        Vector3d aq = new Vector3d(to[0]-from[0], to[1]-from[1], to[2]-from[2]);
        aq.normalize();
        return aq;     

    }

	/**
	 * Get the prime orientation of the referred slice in patient coordinates.
	 * The bias tolerance is 0.001. 
	 * 
	 * @return one of the characters  [A]nterior-Posterior, [F]oot-Head, [R]ight-Left or [U]nknown
	 */
	public static String getOrientationPatient(final Vector3d v){
		return Character.toString(getOrientationPatient(v.x, v.y, v.z, 0.001));
	}

	/**
	 * Get the orientation of the referred slice in patient coordinates.
	 * The bias tolerance is 0.001 for the primary and 30 degrees for the secondary orientation.
	 * 
	 * @return the orientation string, like AF or A
	 */
	public static String getOrientationPatientFine(final Vector3d v){

		double vxS = v.x;
		double vyS = v.y;
		double vzS = v.z;

		char pri = getOrientationPatient(vxS, vyS, vzS, 0.001);
		// The primary axis component is cleared so the secondary one is found among the remaining
		// two.
		if(pri == 'F' || pri == 'H'){
			vzS = 0.0;
		}
		if(pri == 'A' || pri == 'P'){
			vyS = 0.0;
		}
		if(pri == 'L' || pri == 'R'){
			vxS = 0.0;
		}
		// The second call passes 30 degrees in radians (pi/6) as its tolerance value.
		char sec = getOrientationPatient(vxS, vyS, vzS, 0.5235987755982988); // 30 degree
		String ori = null;
		if(sec != 'U'){
			ori = Character.toString(pri)+Character.toString(sec);
		} else {
			ori = Character.toString(pri);
		}
		return ori;
	}

	/**
	 * Get the orientation of the referred slice in patient coordinates. The bias tolerance is 
	 * given by a parameter.
	 * 
	 * @return [A]nteriorPosterior, [F]oot-Head, [R]ight-Left or [U]unknown
	 */
	public static char getOrientationPatient(final double vxS, final double vyS, final double vzS, final double tol){
		final double vx = Math.abs(vxS);
		final double vy = Math.abs(vyS);
		final double vz = Math.abs(vzS);
		// The largest absolute component wins, and ties between x and y go to x. 'U' is returned
		// only when both compared components are under tol.
		if(vy > vx){
			if(vz < tol && vy < tol){
				return 'U';
			} else if (vz > vy){
				return vzS > 0.0 ? 'F' : 'H';
			} else {
				return vyS > 0.0 ? 'A' : 'P';
			}
		} else {
			if(vz < tol && vx < tol){
				return 'U';
			} else if (vz > vx){
				return vzS > 0.0 ? 'F' : 'H';
			} else {
				return vxS > 0.0 ? 'R' : 'L';
			}
		}
	}  
	
	/**
	 * Gets a value to convert image data signs to "signed" or "unsigned".
	 * 
	 * @return 32768 if signed data, else 0
	 */
	public static int getSignedOffset(final DicomObject dcm){
		String photoInterpr = dcm.getString(Tag.PhotometricInterpretation);
		// RGB and YBR_FULL_422 always get offset 0, whatever Pixel Representation says.
		if("RGB".equals(photoInterpr) || "YBR_FULL_422".equals(photoInterpr)){ // RGB and YBR data
			return 0;
		} else {
			// 32768 shifts signed 16 bit values into 0..65535, e.g. -1 becomes 32767.
			if(dcm.getInt(Tag.PixelRepresentation) == 1){
				return 32768;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Has palette color lookup?
	 * 
	 * @return true if palette
	 */
	public static boolean isPalette(final DicomObject dcm){
		String photoInterpr = dcm.getString(Tag.PhotometricInterpretation);
		return "PALETTE COLOR".equals(photoInterpr);
	}

	/**
	 * Has burnt in overlays?.
	 * 
	 * @return hasOverl 
	 */
	public static boolean hasBurntInOverlay(final DicomObject dcm){
		int ovlBitPos = dcm.getInt(Tag.OverlayBitPosition);
		// Bit position 0 or a missing one (getInt gives 0) counts as burnt in only when Overlay
		// Data is present.
		if(ovlBitPos <= 0){
			if(!dcm.contains(Tag.OverlayData)) {
				return false;
			}
		}
		return true;
	}	

	/**
	 * Does instance need to be rescaled to be displayed?.
	 *
	 * @return true if more than 16 bits are allocated
	 */
	public static boolean needsPixelConversion(final DicomObject dcm){
		int alloc = dcm.getInt(Tag.BitsAllocated, 8);
		if(alloc > 16) {			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Is a localizer or scout?.
	 * 
	 * @return isScout, false if the image type is missing
	 */
	public static boolean isLocalizer(final DicomObject dcm){
		String[] imageType = dcm.getStrings(Tag.ImageType);
		if(imageType == null){
			
			return false;
		} else {
			// Only values from the third one onward are searched, so the first two Image Type
			// values are ignored.
			for(int i=2; i<imageType.length; i++){
				if(imageType[i].contains("LOCALIZER")){
					return true;
				}
			}
			return false;

		}

	}

	/**
	 * Gets the pixel spacing consisting of <code>[row-space, column-space]</code> 
	 * in <i>mm</i>.
	 * <br>
	 * Falls back to the imager pixel spacing (corrected by the estimated
	 * radiographic magnification factor if given), the detector element
	 * spacing and finally to the pixel aspect ratio or <code>[1, 1]</code>.
	 * Non-positive values are replaced by 1.
	 *  
	 * @return the pixel spacing of the image
	 * or the pixel spacing of the image detector or the detector element spacing.
	 */
		
	public static double[] getPixelSpacing(final DicomObject dcm){
		// index 0 is the row spacing (y-direction)
		// index 1 is the column spacing (x-direction)

		double[] pixelSpacing = dcm.getDoubles(Tag.PixelSpacing);

		if(pixelSpacing == null){

			boolean imagerCalibrated = false;
			double[] imagerPixelSpacing = dcm.getDoubles(Tag.ImagerPixelSpacing);

			if(imagerPixelSpacing != null){

				double e = dcm.getDouble(Tag.EstimatedRadiographicMagnificationFactor); 
				// Dividing by ERMF, e.g. 0.1 mm / 1.25 gives 0.08 mm. The copy keeps the object's
				// own array unchanged.
				if(e != 0){ // calibrated by ERMF

					imagerPixelSpacing = Arrays.copyOf(imagerPixelSpacing, imagerPixelSpacing.length);
					imagerCalibrated = true;

					for (int i = 0; i < imagerPixelSpacing.length; i++) {
						imagerPixelSpacing[i] /= e;
					}
				} else {
					// Digital Mammography X-Ray Image Storage - For Presentation requires an ERMF
					if(!"1.2.840.10008.5.1.4.1.1.1.2".equals(dcm.getString(Tag.SOPClassUID))){
						imagerCalibrated = true;
					}
				}
			}

			if(imagerCalibrated){
				pixelSpacing = imagerPixelSpacing;  
			} else {
				pixelSpacing = dcm.getDoubles(Tag.DetectorElementSpacing);
			}

			if(pixelSpacing == null){
				// 
				// Pixel Aspect Ratio (0028,0034): "Define the pixel aspect ratio of a non-square pixel." 
				//
				int[] par = dcm.getInts(Tag.PixelAspectRatio);
				if(par != null && par.length > 1){
					// Ratio is row:column, e.g. 4\3 gives frac 1.333 and spacing [1, 0.75]; a zero
					// second value gives an infinite frac and a spacing of 0.
					double frac = par[0]/(double)par[1];
					return new double[]{1, 1/frac};
				} else {
					return new double[]{1, 1}; // no spacing information, assume square pixels
				}
			}			
		}

		if(pixelSpacing.length < 2){
			return new double[]{1, 1};
		}

		// This changes the returned array in place; it may be the imager copy or the array
		// returned by getDoubles.
		if(pixelSpacing[0] <= 0){
			pixelSpacing[0] = 1; // non-positive spacing defaults to 1
		}
		if(pixelSpacing[1] <= 0){
			pixelSpacing[1] = 1; // non-positive spacing defaults to 1
		}

		return pixelSpacing;
	}

	/**
	 * Gets the Estimated Radiographic Magnification factor.
	 *
	 * @return the erm factor if stored else 0 
	 */
	public static double getERMF(final DicomObject dcm) {
		if("1.2.840.10008.5.1.4.1.1.1.2".equals(dcm.getString(Tag.SOPClassUID))){
			// Important: we only allow ERMF for Mammography
			return dcm.getDouble(Tag.EstimatedRadiographicMagnificationFactor);		
		} else {
			return 0;
		}
	}

	/**
	 * Get imager pixel spacing.
	 * @return the second imager pixel spacing value or 0 if not given
	 */
	public static double getImagerPixelSpacing(final DicomObject dcm) {
		double[] imagerPixelSpacing = dcm.getDoubles(Tag.ImagerPixelSpacing);
		if(imagerPixelSpacing != null){
			// A single-valued Imager Pixel Spacing throws ArrayIndexOutOfBoundsException here.
			return imagerPixelSpacing[1];
		}
		return 0;
	}

	/**
	 * Gets if the image has calibrated pixel spacing.
	 *
	 * @return true if a valid Pixel Spacing (0028,0030) or Imager Pixel Spacing (0018,1164) is given;
	 * for mammography the Imager Pixel Spacing also requires an ERMF
	 */
	public static boolean isCalibrated(final DicomObject dcm) {
		double[] spacing = dcm.getDoubles(Tag.PixelSpacing);
		if(spacing == null){
			spacing = dcm.getDoubles(Tag.ImagerPixelSpacing);
			if(spacing == null){
				return false;
			} else {
				// For mammography, Imager Pixel Spacing counts only together with a non-zero ERMF.
				if("1.2.840.10008.5.1.4.1.1.1.2".equals(dcm.getString(Tag.SOPClassUID))){
					// Important, we only allow ERMF for MG
					double ermf = dcm.getDouble(Tag.EstimatedRadiographicMagnificationFactor);
					if(ermf == 0){
						return false;
					}
				}		
			}
		}
		if(spacing.length < 2){
			return false;
		}
		if(spacing[0] <= 0){
			return false;
		}
		if(spacing[1] <= 0){
			return false;
		}
		return true;
	}

	/**
	 * Gets the pixel spacing calibration type. If <code>Pixel Spacing</code>
	 * differs from <code>Imager Pixel Spacing</code> the
	 * <code>Pixel Spacing Calibration Description (0028,0A04)</code>, 
	 * <code>Pixel Spacing Calibration Type (0028,0A02)</code> 
	 * or "CALIBRATED" is returned.
	 * Without <code>Pixel Spacing</code> "ERMF" is returned if the Estimated 
	 * Radiographic Magnification Factor and the Imager Pixel Spacing
	 * are given, "DETECTOR" if only the Detector Element Spacing is given.
	 *
	 * @return possible values are ("", "ERMF", "CALIBRATED", "DETECTOR", ..)
	 */
	public static String getPixelSpacingCalibrationType(final DicomObject dcm) {
		double[] spacing = dcm.getDoubles(Tag.PixelSpacing);
		double[] imagerPixelSpacing = dcm.getDoubles(Tag.ImagerPixelSpacing);

		if(spacing != null){
			if(imagerPixelSpacing == null){
				return ""; // not calibrated with imager pixel spacing
			} else {
				boolean equal = true;
				// Arrays of different length count as different, so they are reported as
				// calibrated.
				if(imagerPixelSpacing.length == spacing.length){
					for (int i = 0; i < spacing.length; i++) {
						if(imagerPixelSpacing[i] != spacing[i]){
							equal = false;
						}
					}
				} else {
					equal = false;
				}
				if(equal){
					return ""; // not calibrated with imager pixel spacing
				}
			}
		} else {
			if(imagerPixelSpacing != null) {
				double ermf = dcm.getDouble(Tag.EstimatedRadiographicMagnificationFactor);
				if(ermf != 0){
					return "ERMF";
				} else {
					return "";
				}
			} else {
				double[] des = dcm.getDoubles(Tag.DetectorElementSpacing);
				if(des != null){ 
					return "DETECTOR"; 
				} else { 
					return "";
				}
			}

		}

		// Reached only when Pixel Spacing differs from Imager Pixel Spacing.
		String description = dcm.getString(0x00280A04); // Pixel Spacing Calibration Description
		if(description == null){
			description = dcm.getString(0x00280A02); // Pixel Spacing Calibration Type
		}
		if(description == null){ // an undefined calibration type
			description = "CALIBRATED";
		}
		return description;

	}

	/**
	 * Get the Slice Spacing defined as the spatial distance from the center of one slice to the next.
	 *
	 * @return the slice spacing in z direction
	 */
	public static double getSliceSpacing(final DicomObject dcm) {
		double spacing = dcm.getDouble(Tag.SpacingBetweenSlices, 0.0);
		if(spacing != 0){
			return spacing;
		}
		// TODO add check against the ThicknessValue and difference of the imagePosition3Ds
		
		return spacing;
	}


    /**
     * Get the Frame Of Reference Uid.
     *
     * @return the Frame Of Reference Uid, else the SOP Instance UID, else "NULL"
     */
    public static String getFrameOfReferenceUid(final DicomObject dcm) {
    	
    	// Frame of Reference is the Coordinate system that a scanner creates in real world space.
    	// This is the best number to refer to the Patient coordinate system.
		String foR = dcm.getString(Tag.FrameOfReferenceUID);
		if(foR != null){
			return foR;
		}
		
		// fall back to the SOP Instance UID to identify the coordinate system of the image
		foR = dcm.getString(Tag.SOPInstanceUID);
		if(foR != null){
			return foR;
		}

		return "NULL";
	}

	/**
	 * Query if a SUV can be calculated.
	 * 
	 * @return true or false depending on the available data fields found within the DICOM header
	 */
	public static boolean isSUVAvailable(final DicomObject dcm){
		// SUV needs both ATTN and DECY corrections, the START or ADMIN decay reference, BQML
		// units, the series time and the first radiopharmaceutical item's start time, half life
		// and total dose.
		String[] correctedImage = dcm.getStrings(Tag.CorrectedImage);
		if(correctedImage == null){
			return false;
		}
		boolean found = false;
		for(int i=0; i<correctedImage.length; i++){
			if("ATTN".equals(correctedImage[i])){
				found = true;
				break;
			}
		}
		if(!found){
			return false;
		}
		found = false;
		for(int i=0; i<correctedImage.length; i++){
			if("DECY".equals(correctedImage[i])){
				found = true;
				break;
			}
		}
		if(!found){
			return false;
		}
		DicomElement deSeq = dcm.get(Tag.RadiopharmaceuticalInformationSequence);
		if(deSeq == null || deSeq.isEmpty()){
			return false;
		}
		DicomObject de = deSeq.getDicomObject();
		if(!"START".equals(dcm.getString(Tag.DecayCorrection)) && !"ADMIN".equals(dcm.getString(Tag.DecayCorrection)) ||
				!"BQML".equals(dcm.getString(Tag.Units)) || !dcm.contains(Tag.SeriesTime) || !de.contains(Tag.RadiopharmaceuticalStartTime) || 
				!de.contains(Tag.RadionuclideHalfLife) || !de.contains(Tag.RadionuclideTotalDose)
				){
			return false;
		}
		return true;
	}

	/**
	 * Query if the dicomformat is big endian
	 * 
	 * @return true or false depending on the transfer syntax
	 */
	public static boolean isBigEndian(final DicomObject dcm){
		return "1.2.840.10008.1.2.2".equals(dcm.getString(Tag.TransferSyntaxUID));
	}

	/**
	 * Extract study time as time/date. (use only to sort or combine, 
	 * can be far off from clinical and internal ordering and labeling
	 * by PACS
	 * 
	 * @return time in milliseconds
	 */
	public static long getStudyTime(final DicomObject dcm){
		Date time = dcm.getDate(Tag.StudyDate);
		if(time != null){
			return time.getTime();
		} else {
			time = dcm.getDate(Tag.SeriesDate);
			if(time != null){
				return time.getTime();
			} else {
				time = dcm.getDate(Tag.AcquisitionDate);
				if(time != null){
					return time.getTime();
				} else {
					// -1 means that none of the three dates is present.
					return -1;
				}
			}
		}

	}

	/**
	 * Get the DICOM series date as String.
	 * The date returned is the first one found in order of
	 * the Series Date, Acquisition Date and Study Date.
	 * 
	 * @return dicom date as string
	 */
	public static String getSeriesDateAsString(final DicomObject dcm){
		String date = dcm.getString(Tag.SeriesDate);
		if(date != null){
			return date;
		} else {
			date = dcm.getString(Tag.AcquisitionDate);
			if(date != null){
				return date;
			} else {
				date = dcm.getString(Tag.StudyDate);
				if(date != null){
					return date;
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Get the DICOM series date as Date.
	 * The date returned is the first one found in order of
	 * the Series Date, Acquisition Date and Study Date.
	 * 
	 * @return dicom date as Date
	 */
	public static Date getSeriesDate(final DicomObject dcm){
		Date date = dcm.getDate(Tag.SeriesDate);
		if(date != null){
			return date;
		} else {
			date = dcm.getDate(Tag.AcquisitionDate);
			if(date != null){
				return date;
			} else {
				date = dcm.getDate(Tag.StudyDate);
				if(date != null){
					return date;
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Fetch an acquisition date/time object from the Acquisition DateTime
	 * or the Acquisition Date and Time.
	 * 
	 * @return the acquisition time or null if time or date is missing
	 */
	public static Date getAcquisitionDateTime(final DicomObject dcm){
		Date acqu = dcm.getDate(Tag.AcquisitionDateTime);
		if(acqu != null){
			return acqu;
		}
		Date acda = dcm.getDate(Tag.AcquisitionDate);
		Date acti = dcm.getDate(Tag.AcquisitionTime);
		if(acda != null && acti != null){
			return dcm.getDate(Tag.AcquisitionDate, Tag.AcquisitionTime);
		}
		return null;
	}

	/**
	 * Fetch an acquisition date/time object, falling back to the instance creation,
	 * content, series and study date/time and finally to one of these dates alone.
	 * 
	 * @return the acquisition date or null if there is no date
	 */
	public static Date getAcquisitionDate(final DicomObject dcm){
		Date acqu = dcm.getDate(Tag.AcquisitionDateTime);
		if(acqu != null){
			return acqu;
		}
		Date acda = dcm.getDate(Tag.AcquisitionDate);
		Date acti = dcm.getDate(Tag.AcquisitionTime);
		if(acda != null && acti != null){
			return dcm.getDate(Tag.AcquisitionDate, Tag.AcquisitionTime);
		}
		Date inda = dcm.getDate(Tag.InstanceCreationDate);
		Date inti = dcm.getDate(Tag.InstanceCreationTime);
		if(inda != null && inti != null){
			return dcm.getDate(Tag.InstanceCreationDate, Tag.InstanceCreationTime);
		}
		Date coda = dcm.getDate(Tag.ContentDate);
		Date coti = dcm.getDate(Tag.ContentTime);
		if(coda != null && coti != null){
			return dcm.getDate(Tag.ContentDate, Tag.ContentTime);
		}
		Date seda = dcm.getDate(Tag.SeriesDate);
		Date seti = dcm.getDate(Tag.SeriesTime);
		if(seda != null && seti != null){
			return dcm.getDate(Tag.SeriesDate, Tag.SeriesTime);
		}
		Date stda = dcm.getDate(Tag.StudyDate);
		Date stti = dcm.getDate(Tag.StudyTime);
		if(stda != null && stti != null){
			return dcm.getDate(Tag.StudyDate, Tag.StudyTime);
		}
		// get the day without time
		if(acda != null){
			return acda;
		}
		if(inda != null){
			return inda;
		}
		if(coda != null){
			return coda;
		}
		if(seda != null){
			return seda;
		}
		if(stda != null){
			return stda;
		}
        return null;
	}

	/**
	 * Fetches the instance creation, series or study date/time information.
	 * 
	 * @return the date/time or 0L if time or date is missing
	 */
	public static long getCreation(final DicomObject dcm){
		// TODO should be output as local time and not DST shifted?

		Date minDate = dcm.getDate(Tag.InstanceCreationDate);
		Date minTime = dcm.getDate(Tag.InstanceCreationTime);

		if(minDate==null || minTime==null){
			minDate = dcm.getDate(Tag.SeriesDate);
			minTime = dcm.getDate(Tag.SeriesTime);
		}
		if(minDate==null || minTime==null){
			minDate = dcm.getDate(Tag.StudyDate);
			minTime = dcm.getDate(Tag.StudyTime);
		}

		if(minDate != null && minTime != null){
			// This adds the date's epoch millis to the time of day of the time-only Date, read in
			// the default time zone against its base day.
			return minDate.getTime()+minTime.getTime()+TimeZone.getDefault().getOffset(minTime.getTime());
		} 
		return 0l;
	}

	/**
	 * Get the current frame index if it is indexed, else 0.
	 */
	public static int getFrameIndex(final DicomObject dcm){
		if(dcm instanceof MultiFrameBasicDicomObject){
			return ((MultiFrameBasicDicomObject)dcm).getIndex();
		} else {
			return 0;
		}

	}

	/**
	 * Format given dicom person name as
	 * <code>ideographic (alphabetic)</code>
	 * e.g. John^Doe.
	 * 
	 * @param pName the person name string
	 * @return the formated person name
	 */
	public static String formatPersonNameFull(String pName) {

		int ideoStart = pName.indexOf("=");
		String ideographic = null;
		if(ideoStart >= 0){
			// The ideographic group ends at the next '=' or at the end, so any third (phonetic)
			// group is dropped.
			int ideoEnd = pName.indexOf("=", ideoStart+1);
			if(ideoEnd < 0){
				ideoEnd = pName.length();
			}
			String pIdeo = pName.substring(ideoStart+1, ideoEnd);
			ideographic = formatPersonName(pIdeo);
		}

		String alphabetic = null;
		if(ideoStart<0){
			alphabetic = formatPersonName(pName);
		} else {
			// An empty alphabetic group is not null, so "=X" returns the formatted X followed by "
			// ()".
			alphabetic = formatPersonName(pName.substring(0, ideoStart));
		}

		if(ideographic == null){
			return alphabetic;
		}
		if(alphabetic == null){
			return ideographic;
		}
		return ideographic+" ("+alphabetic+")";

	}

	private static String formatPersonName(String pName) {
		if(pName.contains("^")){
			StringTokenizer tok = new StringTokenizer(pName, "^");
			String family = null;
			String given = null;
			if(tok.hasMoreTokens()){
				family = tok.nextToken();
			}
			if(tok.hasMoreTokens()){
				given = tok.nextToken();
			}
			// A missing family or given part is printed as "null". StringTokenizer skips empty
			// tokens, so "^John" puts John into family.
			return family+", "+given;
		} else {
			return pName;
		}
	}

	/**
	 * Get the full multiline, formated dicom object output.
	 * @return the String
	 */
	public static String fullDicomObject(final DicomObject dcm) {
		StringBuffer sb = new StringBuffer();
		// Multiline output with up to 2000 lines, one per line separator of the platform.
		DicomObjectToStringParam param = new DicomObjectToStringParam(true, 64, 10, 100, 2000, "", System.getProperty("line.separator", "\n"));
		dcm.toStringBuffer(sb, param);
		return sb.toString();
	}

}
