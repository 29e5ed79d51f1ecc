package com.dalvelia.hl7.segments;

import com.dalvelia.hl7.Hl7Segment;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Common order: the accession number is the placer order number (ORC-2), the requested procedure
 * id the filler order number (ORC-3).
 */
public class Hl7ORC extends Hl7Segment
{
	public Hl7ORC()
	{
		super("ORC");
	}

	public void fill(DicomObject dcm)
	{
		put(2, dcm, Tag.AccessionNumber);
		put(3, dcm, Tag.RequestedProcedureID);
	}
}
