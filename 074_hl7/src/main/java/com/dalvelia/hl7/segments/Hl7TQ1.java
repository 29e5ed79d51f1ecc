package com.dalvelia.hl7.segments;

import com.dalvelia.hl7.Hl7Segment;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Timing and quantity: the start of the first scheduled procedure step (TQ1-7).
 */
public class Hl7TQ1 extends Hl7Segment
{
	public Hl7TQ1()
	{
		super("TQ1");
		put(1, "1");
	}

	public void fill(DicomObject dcm)
	{
		String date = dcm.getString(new int[] {Tag.ScheduledProcedureStepSequence, 0, Tag.ScheduledProcedureStepStartDate});
		String time = dcm.getString(new int[] {Tag.ScheduledProcedureStepSequence, 0, Tag.ScheduledProcedureStepStartTime});
		if (date != null) put(7, time != null ? date + time : date);
	}
}
