package com.dalvelia.dicom.valuetrafo;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.dicom.util.DcmValue;

import java.util.Date;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class SUVTrafo implements IValueTrafo {

	protected IInstance  inst; 
	protected DicomObject dcm; 
	protected int    signOffset;
	protected int    fullRange;	// Full value range including zeros
	protected int    usedRange;	// Used value range without zeros
	protected double decayDose;
	protected double slope;
	protected double intercept;
	protected double weight;

	/** Note: Requires PT modality */
	public SUVTrafo(IInstance inst) {
		dcm = inst.getDicomObject();
		signOffset = DcmValue.getSignedOffset(dcm);
		fullRange  = DcmValue.getValueRange(dcm);
		usedRange  = DcmValue.getClampedValueRange(dcm);
		// These getDouble calls have no defaults, so missing slope, intercept or weight are not
		// replaced by 1 or 0.
		slope      = dcm.getDouble(Tag.RescaleSlope);
		intercept  = dcm.getDouble(Tag.RescaleIntercept);
		weight     = dcm.getDouble(Tag.PatientWeight);

		// Calculate decayed dose
		DicomObject de =  dcm.get(Tag.RadiopharmaceuticalInformationSequence).getDicomObject();
		double decayFactor = 1;
		if(!"ADMIN".equals(dcm.getString(Tag.DecayCorrection)) ) {	// Decay to series time, unless corrected to administration time
			Date   startTime   = de.getDate(Tag.RadiopharmaceuticalStartTime);
			Date   seriesTime  = dcm.getDate(Tag.SeriesTime);
			// Times are in milliseconds, so dividing by 1000 gives seconds to match the half-life.
			// A 2-hour gap with a half-life of 6586 s gives a factor of 2^(-7200/6586), about
			// 0.47.
			double decayTime   = ( seriesTime.getTime() - startTime.getTime() ) / 1000.0;
			double halfLife    = de.getDouble(Tag.RadionuclideHalfLife);
			decayFactor        = Math.pow(2.0, -decayTime / halfLife);
		}
		double injectedDose    = de.getDouble(Tag.RadionuclideTotalDose);
		decayDose = (injectedDose * decayFactor);
	}

	@Override
	public SUVTrafo createVolValTrafo(List<IInstance> insts) {
		return this;
	}

	@Override
	/** Data to logical */
	public double da2lo(int data) {
		// SUV is activity times weight in grams, divided by the decayed dose. With weight 70 kg, a
		// dose of 3.5e8 and an activity of 5000, the SUV is 1.0.
		return ((data - signOffset) * slope + intercept) * (weight * 1000.0 / decayDose);
	}

	@Override
	/** Logical to data */
	public double lo2da(double logical) {
		return ((logical * decayDose / (weight * 1000.0) - intercept) / slope + signOffset);
	}

	@Override
	/** Slice to logical */
	public double st2lo(double data) {
		return ((data * slope + intercept) * (weight * 1000.0 / decayDose));
	}

	@Override
	/** Logical to slice */
	public int lo2st(double logical) {
		// Unlike re2st, adding 0.5 here rounds positive results to the nearest slice value.
		return (int) ((logical * decayDose / (weight * 1000.0) - intercept) / slope + 0.5);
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
	/** Units are SUV... */
	public String getUnit() {
		return "SUV";
	}

	@Override
	/** Rescaled to data */
	public double re2da(double rescaled) {
		// The rescaled value is the activity before SUV scaling; no weight or dose is involved.
		return (rescaled - intercept) / slope + signOffset;
	}

	@Override
	/** Slice to rescaled */
	public double st2re(double data) {
		return data * slope + intercept;
	}

	@Override
	/** Rescaled to slice */
	public int re2st(double rescaled) {
		return (int) ((rescaled - intercept) / slope);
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
		// The upper bound of 6 is fixed and ignores the stored range.
		return 6;
	}

	@Override
	/** Create textual key */
	public String createKey() {
		// Weight and decayed dose are part of the key, so two SUV trafos differing only in those
		// produce different keys.
		return "SUV_"+slope+"_"+intercept+"_"+signOffset+"_"+weight+"_"+decayDose;
	}
	
	@Override
	public SUVTrafo clone() {
		try {
			return (SUVTrafo) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		} 
	}

	@Override
	public String toString() {
		return "slope="+slope+" intercept="+intercept+" (sign="+signOffset+")";
	}

}
