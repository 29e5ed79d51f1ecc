/*
 * Returns a fixed marker text when the dataset holds the tag tested below, and null otherwise. The
 * tag parameter and the rendering context are ignored.
 */
package com.dalvelia.markup.basic.demographics.formater;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.renderer.IRenderer;

import org.dcm4che2.data.DicomObject;

public class AcquisitionContextSequenceFormatter implements IFormatter{

	@Override
	public Object format(int tag, DicomObject dcm, IRenderer ren, IInstance ins,
			FilteredImageSet imgSet, ImageSetContainer cont) {
		// Only presence is checked, so an element with an empty value still yields the marker.
		if (dcm.contains(0x00400555)) return "Has AcquisitionContext Sequence";
		return null;
	}

}
