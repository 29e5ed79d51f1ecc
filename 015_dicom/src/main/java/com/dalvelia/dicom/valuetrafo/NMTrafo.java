/*
 * Maps nuclear medicine pixel values with the rescale step turned off, so logical values are
 * stored values minus the signed offset, and supplies a display range for them. The range comes
 * from the window center and width, else from the series' smallest and largest pixel values, else
 * from the instance's pixel histogram on each request.
 */
package com.dalvelia.dicom.valuetrafo;

import com.dalvelia.dicom.IHistogram;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.dicom.util.DcmValue;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class NMTrafo extends RescaleSlopeTrafo {

	protected int  minLogical;
	protected int  maxLogical;
	protected IInstance inst;
	protected boolean init = false;

	public NMTrafo(IInstance inst) {
		super(inst.getDicomObject());

		this.inst = inst;
		DicomObject dcm = inst.getDicomObject();
		double[] cw = DcmValue.getWindowCenterWidth(dcm);
		if( cw != null )
		{
			// Center 100 and width 50 give 75 and 125; without a window, init stays false unless
			// both series extremes are present.
			minLogical = (int) (cw[0] - cw[1]/2.0 + 0.5);
			maxLogical = (int) (cw[0] + cw[1]/2.0 + 0.5);
			init = true;
		}
		else
		{
			// Use smallest and largest pixel value in series
			if(dcm.containsValue(Tag.SmallestPixelValueInSeries) &&
			   dcm.containsValue(Tag.LargestPixelValueInSeries)) {
						minLogical = dcm.getInt(Tag.SmallestPixelValueInSeries);
						maxLogical = dcm.getInt(Tag.LargestPixelValueInSeries);
				init = true;
			}
		}
		// Set after the super constructor, so any rescale slope or intercept read from the header
		// is ignored.
		intercept = 0;
		slope     = 1;
	}

	@Override
	public int getMinLogical() {
		if( init)
			return minLogical;

		// With no cached range, the histogram is asked on every call, and the widest int bound is
		// returned when no pixel container exists.
		IPixelContainer pixCont = inst.getPixelContainer();
		if( pixCont == null)
			return Integer.MIN_VALUE;
		IHistogram histo = pixCont.getHistogram(inst);
		return histo.getMinValue();
	}

	@Override
	public int getMaxLogical() {
		if( init)
			return maxLogical;

		IPixelContainer pixCont = inst.getPixelContainer();
		if( pixCont == null)
			return Integer.MAX_VALUE;
		IHistogram histo = pixCont.getHistogram(inst);
		return histo.getMaxValue();
	}

	@Override
	/** Create textual key */
	public String createKey() {
		return "NM_"+slope+"_"+intercept+"_"+signOffset+"_"+minLogical+"_"+maxLogical;
	}
}
