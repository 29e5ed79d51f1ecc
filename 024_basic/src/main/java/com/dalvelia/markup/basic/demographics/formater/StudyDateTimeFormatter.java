/*
 * Formats the requested tag as a date through DAFormatter and appends the StudyTime value as
 * HH:mm:ss after a space.
 */
package com.dalvelia.markup.basic.demographics.formater;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.renderer.IRenderer;

import java.util.Date;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class StudyDateTimeFormatter extends DAFormatter{

	@Override
	public String format(int tag, DicomObject dcm, IRenderer ren, IInstance ins,
			FilteredImageSet imgSet, ImageSetContainer cont) {
		String res = super.format(tag, dcm, ren, ins, imgSet, cont);
		// A missing date means null even when a study time exists, while a date without a time is
		// returned alone.
		if (res == null) return null;
		Date acqTime = dcm.getDate(Tag.StudyTime);
		if (acqTime != null){
			String dateT = null;
			synchronized (tmf) {dateT = tmf.format(acqTime);}
			return res + " " + dateT;
		}
		return res;
	}
}
