/*
 * Converts RT dose grid values to dose by multiplying by the dose grid scaling and, for raw data,
 * by a pixel conversion factor. That factor, scale, is 2 to the power of the pixel conversion
 * shift when the instance needs conversion, else 1; it is computed lazily on first use, with 0
 * meaning not yet set. Slice values differ from raw data only by that factor, so st2lo and lo2st
 * apply the grid scaling alone. For a volume, createVolValTrafo gives a copy whose factor is the
 * largest among its instances.
 */
package com.dalvelia.dicom.valuetrafo;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.dicom.util.DcmValue;

import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class RTDoseTrafo implements IValueTrafo, Cloneable {

	protected String unit;
	protected double doseGridScaling;
	protected int signOffset;
	protected IInstance inst;
	protected double scale = 0;
	
	protected int fullRange;	// Full value range including zeros
	protected int usedRange;	// Used value range without zeros

	public RTDoseTrafo(IInstance inst) {
		DicomObject dcm = inst.getDicomObject();
		unit = dcm.getString(Tag.DoseUnits);
		doseGridScaling = dcm.getDouble(Tag.DoseGridScaling, 1.0);
		signOffset      = DcmValue.getSignedOffset(dcm);
		fullRange       = DcmValue.getValueRange(dcm);
		usedRange       = DcmValue.getClampedValueRange(dcm);
		// The instance is kept only when its pixels need conversion, and assureScaling takes its
		// absence to mean a factor of 1.
		if( inst.needsPixelConversion())
			this.inst   = inst;
	}

	@Override
	/** Clone and set common volume scale */
	public RTDoseTrafo createVolValTrafo(List<IInstance> insts) {
		// The copy is shallow, so it shares the instance and unit but gets its own scale. Every
		// instance's trafo must be an RTDoseTrafo or the cast fails; shifts 0, 2 and 1 give scales
		// 1, 4 and 2, so the copy uses 4.
		RTDoseTrafo volVal = clone();
		double maxScale = 1;
		for( int i=0; i<insts.size(); i++)
		{
			RTDoseTrafo other = (RTDoseTrafo)insts.get(i).getValueTrafo();
			double otherScale = other.getScale();
			if( otherScale > maxScale)
				maxScale = otherScale ;
		}
		volVal.scale = maxScale;
		return volVal;
	}

	@Override
	public double da2lo(int data) {
		assureScaling();
		// Scaling 0.001 and scale 4 turn data 500 into 2.0, and lo2da divides 2.0 back to 500.
		return (data * doseGridScaling * scale);
	}

	@Override
	public double lo2da(double logical) {
		assureScaling();
		return ( logical / doseGridScaling / scale );
	}

	@Override
	/** Slice to logical */
	public double st2lo(double data) {
		return (data * doseGridScaling);
	}

	@Override
	/** Logical to slice */
	public int lo2st(double logical) {
		// The cast truncates toward zero, so 0.0025 with scaling 0.001 gives slice 2.
		return (int) (logical / doseGridScaling);
	}

	@Override
	/** Slice to data */
	public double st2da(double data) {
		assureScaling();
		return data / scale;
	}

	@Override
	/** Data to slice */
	public double da2st(double data) {
		assureScaling();
		return data * scale;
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

	private double getScale() {
		assureScaling();
		return scale;
	}

	private void assureScaling() {
		if( scale == 0 ) {
			if( inst != null ) {
				scale = Math.pow(2, inst.getPixelContainer().getConversion().getShift());
			}
			else {
				scale = 1;
			}
		}
	}

	@Override
	public String getUnit() {
		return unit;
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
	public int getMinLogical() {
		return 0;
	}

	@Override
	public int getMaxLogical() {
		return getOptimizedValueRange();
	}

	@Override
	/** Create textual key */
	public String createKey() {
		// The key computes the scale first, so it is the same before and after any conversion.
		return "DOS_"+getScale()+"_"+doseGridScaling+"_"+signOffset;
	}

	@Override
	public RTDoseTrafo clone() {
		try {
			return (RTDoseTrafo) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		} 
	}
	
	@Override
	public String toString() {
		return "doseGridScaling="+doseGridScaling+" (sign="+signOffset+" scale="+scale+" pixConv="+(inst != null)+")";
	}
}
