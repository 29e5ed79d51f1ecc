package com.dalvelia.hl7;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dcm4che2.data.DicomObject;

/**
 * One segment of an HL7 v2 message: its name and its fields by number. Values are taken as they
 * are, so "^" keeps its meaning as component separator (a DICOM person name "Family^Given" is an
 * HL7 name too).
 */
public class Hl7Segment
{
	protected final String name;
	protected final List<String> fields = new ArrayList<String>();

	public Hl7Segment(String name)
	{
		this.name = name;
	}

	public void put(int idx, String value)
	{
		while (fields.size() <= idx) fields.add(null);
		fields.set(idx, value);
	}

	/**
	 * An HL7 time stamp, e.g. 20240305143000.
	 */
	public void putTS(int idx, Date date)
	{
		put(idx, new SimpleDateFormat("yyyyMMddHHmmss").format(date));
	}

	/**
	 * The value of the DICOM attribute at the tag path, if the data set has one.
	 */
	protected void put(int idx, DicomObject dcm, int... tagPath)
	{
		String value = dcm.getString(tagPath);
		if (value != null) put(idx, value);
	}

	/**
	 * The segment name and its fields from 1 on, separated by "|".
	 */
	public String compose()
	{
		StringBuilder buf = new StringBuilder(name);
		for (int i = 1; i < fields.size(); i++)
		{
			buf.append('|');
			if (fields.get(i) != null) buf.append(fields.get(i));
		}
		return buf.toString();
	}
}
