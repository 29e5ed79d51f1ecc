package com.dalvelia.hl7;

import java.util.ArrayList;
import java.util.List;

/**
 * An HL7 v2 message: its segments in the order they were added.
 */
public class Hl7Message
{
	protected final List<Hl7Segment> segments = new ArrayList<Hl7Segment>();

	public void add(Hl7Segment segment)
	{
		segments.add(segment);
	}

	/**
	 * The message in HL7 encoding: each segment ends with a carriage return.
	 */
	public String compose()
	{
		StringBuilder buf = new StringBuilder();
		for (Hl7Segment segment : segments) buf.append(segment.compose()).append('\r');
		return buf.toString();
	}
}
