/*
 * Reads the requested tag as a double and rounds it with QRndDouble.rnd2 for display.
 */
package com.dalvelia.markup.basic.demographics.formater;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.utils.math.QRndDouble;

import org.dcm4che2.data.DicomObject;

public class DblRoundedFormattter implements IFormatter{

	@Override
	public String format(int tag, DicomObject dcm, IRenderer ren, IInstance ins,
			FilteredImageSet imgSet, ImageSetContainer cont) {
		// Double.MAX_VALUE marks an absent value, so a missing tag yields null. A stored value
		// exactly equal to it is treated the same way.
		double val = dcm.getDouble(tag, Double.MAX_VALUE);
		if (val == Double.MAX_VALUE) return null;
		return QRndDouble.rnd2(val);
	}
}
