package com.dalvelia.hl7.segments;

import com.dalvelia.hl7.Hl7Segment;

/**
 * Patient visit.
 */
public class Hl7PV1 extends Hl7Segment
{
	public Hl7PV1()
	{
		super("PV1");
	}
}
