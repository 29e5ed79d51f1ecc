/*
 * Applies the linear rescale from the header: logical is (data - signOffset) * slope + intercept,
 * and slice values are data with the signed offset removed. The rescale is read from one object
 * and the offset and ranges from a base object, which is the same object unless a second one is
 * given; fixRange can later replace both ranges. Rescaled and logical values are treated as the
 * same, so the re* methods delegate to lo2da, lo2st and st2lo.
 */
package com.dalvelia.dicom.valuetrafo;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.dicom.util.DcmValue;

import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class RescaleSlopeTrafo implements IValueTrafo {

	protected double intercept;
	protected double slope;
	protected int    signOffset;
	protected int    fullRange;	// Full value range including zeros
	protected int    usedRange;	// Used value range without zeros
	
	public RescaleSlopeTrafo(DicomObject dcm) {
		this(dcm, dcm);
	}

	public RescaleSlopeTrafo(DicomObject dcm, DicomObject base) {
		// Missing tags default to intercept 0 and slope 1, which gives an identity rescale.
		intercept = dcm.getDouble(Tag.RescaleIntercept, 0.0);
		slope     = dcm.getDouble(Tag.RescaleSlope    , 1.0);
		signOffset = DcmValue.getSignedOffset(base);
		fullRange  = DcmValue.getValueRange(base);
		usedRange  = DcmValue.getClampedValueRange(base);
	}
	
	@Override
	public void fixRange(int fullRange, int usedRange) {
		this.fullRange = fullRange;
		this.usedRange = usedRange;
	}

	@Override
	public RescaleSlopeTrafo createVolValTrafo(List<IInstance> insts) {
		return this;
	}

	@Override
	/** Data to logical */
	public double da2lo(int data) {
		// Offset 32768, slope 1 and intercept -1024 map data 33792 to logical 0.
		return ( (data - signOffset) * slope + intercept );
	}

	@Override
	/** Logical to data */
	public double lo2da(double logical) {
		return ( (logical - intercept) / slope + signOffset);
	}

	@Override
	/** Slice to logical */
	public double st2lo(double data) {
		return (data * slope + intercept);
	}

	@Override
	/** Logical to slice */
	public int lo2st(double logical) {
		// The cast truncates toward zero, so with slope 1 and intercept 0 both 0.5 and -0.5 become
		// slice 0.
		return (int) ( (logical - intercept) / slope );
	}

	@Override
	/** Slice to data */
	public double st2da(double data) {
		return (data + signOffset);
	}

	@Override
	/** Data to slice */
	public double da2st(double data) {
		return (data - signOffset);
	}

	@Override
	/** Rescaled to data */
	public double re2da(double rescaled) {
		return lo2da(rescaled);
	}


	@Override
	/** Rescaled to slice */
	public int re2st(double rescaled) {
		return lo2st(rescaled);
	}

	@Override
	/** Slice to rescaled */
	public double st2re(double data) {
		return st2lo(data);
	}
	
	@Override
	/** Units are unspecified SI... */
	public String getUnit() {
		return "SI";
	}

	@Override
	public int getSignedOffset() {
		return signOffset;
	}

	@Override
	public boolean hasSignedOffset() {
		if( signOffset > 0 )
			return true;
		else
			return false;
	}

	@Override
	public int getStoredValueRange() {
		return fullRange;
	}

	@Override
	public int getSafeValueRange() {
		return usedRange;
	}

	@Override
	public int getOptimizedValueRange() {
		return usedRange;
	}

	@Override
	public int getOptimizedValueOffset() {
		return signOffset;
	}

	@Override
	/** Lowest logical value */
	public int getMinLogical() {
		return 0;
	}

	@Override
	/** Typical highest logical value */
	public int getMaxLogical() {
		return getOptimizedValueRange();
	}

	@Override
	/** Create textual key */
	public String createKey() {
		// Ranges are left out, so trafos that differ only in fullRange or usedRange give the same
		// key.
		return "RES_"+slope+"_"+intercept+"_"+signOffset;
	}
	
	@Override
	public String toString() {
		return "slope="+slope+" intercept="+intercept+" (sign="+signOffset+")";
	}
}
