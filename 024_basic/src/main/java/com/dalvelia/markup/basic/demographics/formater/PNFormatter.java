/*
 * Reads the requested tag as a person name and returns it after passing it through
 * DcmValue.formatPersonNameFull.
 */
package com.dalvelia.markup.basic.demographics.formater;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.renderer.IRenderer;

import org.dcm4che2.data.DicomObject;

/**
 * Format Person Name
 */
public class PNFormatter implements IFormatter{

	@Override
	public String format(int tag, DicomObject dcm, IRenderer ren, IInstance ins,
			FilteredImageSet imgSet, ImageSetContainer cont) {
		String patName = dcm.getString(tag);
		// A missing name is returned as null without calling the formatter.
		if (patName != null) patName = DcmValue.formatPersonNameFull(patName);
		return patName;
	}
}
