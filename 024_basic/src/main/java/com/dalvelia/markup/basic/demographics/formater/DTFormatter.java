/*
 * Formats the date at the requested tag as day.month.year followed by 24-hour time with seconds,
 * and returns null when no date is present.
 */
package com.dalvelia.markup.basic.demographics.formater;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.renderer.IRenderer;

import java.util.Date;

import org.dcm4che2.data.DicomObject;

public class DTFormatter extends DFormatter implements IFormatter{

	@Override
	public String format(int tag, DicomObject dcm, IRenderer ren, IInstance ins,
			FilteredImageSet imgSet, ImageSetContainer cont) {
		Date date = dcm.getDate(tag);
		if (date == null) return null;
		// Locked because this static formatter is shared across formatter classes and threads.
		synchronized (dtf) {		
			return dtf.format(date);
		}
	}
}
