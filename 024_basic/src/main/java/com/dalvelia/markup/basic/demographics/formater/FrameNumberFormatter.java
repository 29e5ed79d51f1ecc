/*
 * Shows the instance's frame position as "current/total", for example "3/20".
 */
package com.dalvelia.markup.basic.demographics.formater;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.renderer.IRenderer;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class FrameNumberFormatter implements IFormatter{
	
	@Override
	public Object format(int tag, DicomObject dcm, IRenderer ren, IInstance ins,
			FilteredImageSet imgSet, ImageSetContainer cont) {
		int frNr = ins.getFrameNr();
		// Frame number 0 yields null. The total is read from the instance's own dataset rather
		// than from the dcm argument.
		if (frNr==0) return null;
		return "" + frNr + "/" + ins.getDicomObject().getInt(Tag.NumberOfFrames);
	}
}
