package com.dalvelia.hl7.segments;

import com.dalvelia.hl7.Hl7Segment;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Imaging procedure control: accession number, requested procedure id, study instance UID,
 * scheduled procedure step id and modality (IPC-1 to IPC-5).
 */
public class Hl7IPC extends Hl7Segment
{
	public Hl7IPC()
	{
		super("IPC");
	}

	public void fill(DicomObject dcm)
	{
		put(1, dcm, Tag.AccessionNumber);
		put(2, dcm, Tag.RequestedProcedureID);
		put(3, dcm, Tag.StudyInstanceUID);
		put(4, dcm, Tag.ScheduledProcedureStepSequence, 0, Tag.ScheduledProcedureStepID);
		put(5, dcm, Tag.ScheduledProcedureStepSequence, 0, Tag.Modality);
	}
}
