package com.dalvelia.hl7.segments;

import com.dalvelia.hl7.Hl7Segment;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Patient identification.
 */
public class Hl7PID extends Hl7Segment
{
	public Hl7PID()
	{
		super("PID");
	}

	public void fill(DicomObject dcm)
	{
		put(3, dcm, Tag.PatientID);
		put(5, dcm, Tag.PatientName);
		put(7, dcm, Tag.PatientBirthDate);
		put(8, dcm, Tag.PatientSex);
	}
}
