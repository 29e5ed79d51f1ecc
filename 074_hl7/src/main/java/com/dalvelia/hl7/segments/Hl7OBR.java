package com.dalvelia.hl7.segments;

import com.dalvelia.hl7.Hl7Segment;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Observation request: order numbers as in ORC, then accession number (OBR-18), requested
 * procedure id (OBR-19) and scheduled procedure step id (OBR-20).
 */
public class Hl7OBR extends Hl7Segment
{
	public Hl7OBR()
	{
		super("OBR");
		put(1, "1");
	}

	public void fill(DicomObject dcm)
	{
		put(2, dcm, Tag.AccessionNumber);
		put(3, dcm, Tag.RequestedProcedureID);
		put(18, dcm, Tag.AccessionNumber);
		put(19, dcm, Tag.RequestedProcedureID);
		put(20, dcm, Tag.ScheduledProcedureStepSequence, 0, Tag.ScheduledProcedureStepID);
	}
}
