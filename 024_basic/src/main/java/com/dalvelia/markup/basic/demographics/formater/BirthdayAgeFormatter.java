/*
 * Builds a line with the birth date as day.month.year followed by the age in parentheses. A stored
 * age takes priority. Only when that age is missing or empty and a birth date exists is the age
 * computed as whole years between the birth and acquisition dates. Without a birth date the stored
 * age appears alone; with neither, the result is null.
 */
package com.dalvelia.markup.basic.demographics.formater;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.event.EventManager;
import com.dalvelia.markup.basic.IFormatter;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.utils.date.DateUtils;

import java.util.Date;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class BirthdayAgeFormatter extends DFormatter implements IFormatter{

	@Override
	public Object format(int tag, DicomObject dcm, IRenderer ren, IInstance ins,
			FilteredImageSet imgSet, ImageSetContainer cont) {

		String line = null;
		Date bDate = null;
		// A malformed birth date makes getDate throw NumberFormatException, which is logged with
		// the session id and treated as an absent date.
		try {
			bDate = dcm.getDate(Tag.PatientBirthDate);
		} catch (NumberFormatException nfe){
			System.out.println("{" + EventManager.getInstance().getSessionId() + "}"
					+ " Invalid PatientBirthDate tag: "
					+ dcm.getString(Tag.PatientBirthDate)
					+ " (" + nfe + ")");
		}
		if (bDate != null) synchronized (daf) {line = daf.format(bDate);}
		
		//use age field if set
		String age = dcm.getString(Tag.PatientAge);
		// A leading zero is dropped once, so "045Y" shows as "45Y" but "005D" still shows as
		// "05D".
		if (age != null  &&  age.length() > 0){
			//fix age. if the age starts with a 0, then omit this 0 (if present)
			if (age.startsWith("0")) age = age.substring(1);
			
			if (line != null) line += " (" + age +")";
			else line = age;
		}
		else
		if (bDate != null){
			Date aDate = DcmValue.getAcquisitionDate(dcm);
			if (aDate != null){
				int years = DateUtils.diffYears(bDate, aDate);
				// line is non-null here because bDate was set and formatted above.
				line += " (" + years + "Y)";  
			}
		}
		return line;
	}
}
