/*
 * Formats the date at the requested tag with the shared day.month.year pattern, where day and
 * month are not zero-padded, and returns null when no date is present.
 */
package com.dalvelia.markup.basic.demographics.formater;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.renderer.IRenderer;

import java.util.Date;

import org.dcm4che2.data.DicomObject;

public class DAFormatter extends DFormatter implements IFormatter{

	@Override
	public String format(int tag, DicomObject dcm, IRenderer ren, IInstance ins,
			FilteredImageSet imgSet, ImageSetContainer cont) {
		Date date = dcm.getDate(tag);
		if (date == null) return null;
		// The shared static formatter is not thread-safe, so every use locks on it.
		synchronized (daf) {		
			return daf.format(date);
		}
	}
}
