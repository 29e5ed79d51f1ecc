/*
 * Combines the formatted patient name with the patient sex in parentheses, as in "NAME (F)", or
 * shows "(F)" alone when no name is present.
 */
package com.dalvelia.markup.basic.demographics.formater;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.renderer.IRenderer;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Formatter presents Patient Name followed by the PatientSex in brakets
 */
public class PatientNameSexFormatter extends PNFormatter implements IFormatter{

	@Override
	public String format(int tag, DicomObject dcm, IRenderer ren, IInstance ins,
			FilteredImageSet imgSet, ImageSetContainer cont) {
		// The tag argument is ignored; the name always comes from PatientName through the parent
		// formatter.
		String line = super.format(Tag.PatientName, dcm, ren, ins,
				imgSet, cont);
		String sex = dcm.getString(Tag.PatientSex);
		// Without a sex value the name is returned unchanged, possibly null.
		if (sex != null){
			if (line != null) line += " (" + sex +")";
			else line = "(" + sex + ")";
		}
		
		return line;
	}
}
