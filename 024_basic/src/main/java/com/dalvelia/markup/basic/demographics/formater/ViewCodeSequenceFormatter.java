/*
 * Returns a fixed marker text when the dataset contains the tag tested below, and null otherwise.
 * Only presence is checked, not the value.
 */
package com.dalvelia.markup.basic.demographics.formater;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.renderer.IRenderer;

import org.dcm4che2.data.DicomObject;

public class ViewCodeSequenceFormatter implements IFormatter{

	@Override
	public Object format(int tag, DicomObject dcm, IRenderer ren, IInstance ins,
			FilteredImageSet imgSet, ImageSetContainer cont) {
		if (dcm.contains(0x00540220)) return "Has View code sequence";
		return null;
	}

}
