package com.dalvelia.hl7.segments;

import com.dalvelia.hl7.Hl7Segment;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * The study instance UID as reference pointer to a DICOM application (ZDS-1).
 */
public class Hl7ZDS extends Hl7Segment
{
	public Hl7ZDS()
	{
		super("ZDS");
	}

	public void fill(DicomObject dcm)
	{
		String uid = dcm.getString(Tag.StudyInstanceUID);
		if (uid != null) put(1, uid + "^^Application^DICOM");
	}
}
