package com.dalvelia.hl7.segments;

import com.dalvelia.hl7.Hl7Segment;

/**
 * Message header. MSH-1 is the field separator itself and MSH-2 the encoding characters; the
 * message is of HL7 version 2.5 (MSH-12).
 */
public class Hl7MSH extends Hl7Segment
{
	public Hl7MSH()
	{
		super("MSH");
		put(2, "^~\\&");
		put(12, "2.5");
	}

	@Override
	public String compose()
	{
		// MSH-1 is the "|" right after the name, so the fields are written from MSH-2 on
		StringBuilder buf = new StringBuilder(name);
		for (int i = 2; i < fields.size(); i++)
		{
			buf.append('|');
			if (fields.get(i) != null) buf.append(fields.get(i));
		}
		return buf.toString();
	}
}
