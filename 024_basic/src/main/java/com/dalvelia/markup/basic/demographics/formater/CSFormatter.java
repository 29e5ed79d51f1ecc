/*
 * Returns the requested tag's value exactly as getString yields it, with no date, name or number
 * conversion, including a null result.
 */
package com.dalvelia.markup.basic.demographics.formater;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.renderer.IRenderer;

import org.dcm4che2.data.DicomObject;

/**
 * Formatter for code-strings (CS) keepint their original value 
 */
public class CSFormatter implements IFormatter{

	@Override
	public String format(int tag, DicomObject dcm, IRenderer ren, IInstance ins,
			FilteredImageSet imgSet, ImageSetContainer cont) {
		return dcm.getString(tag);
	}
}
