package com.dalvelia.dicom.valuetrafo;

import org.dcm4che2.data.DicomObject;

public class CTRescaleSlopeTrafo extends RescaleSlopeTrafo {

	public CTRescaleSlopeTrafo(DicomObject dcm) {
		super(dcm);
	}

	public CTRescaleSlopeTrafo(DicomObject dcm, DicomObject base) {
		super(dcm, base);
	}

	@Override
	/** CT values are defined absolute Hounsfield units */
	public String getUnit() {
		return "HU";
	}

	@Override
	/** The valid range is everything stored */
	public int getSafeValueRange() {
		return usedRange;
	}

	@Override
	public boolean isSafeScaling() {
		if( usedRange == 65536 )
			return true;
		else
			return false;
	}

	@Override
	/**  For a full 16 bit range, limit to a range of 4096 HU scaled by the slope */
	public int getOptimizedValueRange() {
		int mVR = usedRange;
		if( mVR == 65536 )
		{
			// With slope 1 the range becomes 4096 stored steps; with slope 0.5 it becomes 8192, so
			// smaller slopes keep more steps for the same 4096 HU span.
			int huRange =  (int) (4096 / slope);
			mVR = Math.min(huRange, 65536);
		}
		return mVR;
	}

	@Override
	/** Replace signedOffset with given CT values range:
	*  shift the signed offset by 1024 and the intercept */
	public int getOptimizedValueOffset() {
		// Worked example: signOffset 32768 and intercept -1024 give 32768 - 1024 + 1024 = 32768.
		return signOffset - 1024 - (int) intercept;
	}

	@Override
	/** Create textual key */
	public String createKey() {
		// The key must change whenever any value used by the conversions changes, or cached
		// results from another trafo would be reused.
		return "CT_"+slope+"_"+intercept+"_"+signOffset;
	}

}
