/*
 * Produces an acquisition date-time text by trying sources in order and keeping the first non-null
 * result. The parent first reads the given tag as a full date-time. Next come the date and time
 * from the first item of the sequence read below, then the date and time from the dataset itself.
 * Null means no source held a date.
 */
package com.dalvelia.markup.basic.demographics.formater;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.renderer.IRenderer;

import java.util.Date;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;

public class AcquisitionDateTimeFormatter extends DTFormatter{

	@Override
	public String format(int tag, DicomObject dcm, IRenderer ren, IInstance ins,
			FilteredImageSet imgSet, ImageSetContainer cont) {
		String res = super.format(tag, dcm, ren, ins, imgSet, cont);
		if (res != null) return res;
		
		DicomElement contribSeq = dcm.get(0x00189506); //contribution seq
		if (contribSeq != null && ! contribSeq.isEmpty()){
			DicomObject contribObj = contribSeq.getDicomObject();
			res = composeFromDateTime(contribObj);
			if (res != null) return res;
		}
		
		res = composeFromDateTime(dcm);
		if (res != null) return res;
		
		return null;
	}

	/**
	 * Joins the formatted date and time with one space, gives the date alone when the time is
	 * absent, and gives null when the date is absent.
	 */
	protected String composeFromDateTime(DicomObject dcm){
		Date acqDate = dcm.getDate(0x00080022);
		if (acqDate != null){
			String dateS = null;
			synchronized (daf) {dateS = daf.format(acqDate);}
			Date acqTime = dcm.getDate(0x00080032);
			if (acqTime != null){
				String dateT = null;
				synchronized (tmf) {dateT = tmf.format(acqTime);}
				return dateS + " " + dateT;
			}
			return dateS;				
		}
		return null;
	}	
}
