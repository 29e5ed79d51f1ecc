/*
 * A DATETIME content item keeps its value in the DateTime tag and reads the Observation DateTime
 * tag as a fallback. setDate writes only the DateTime tag, with the DT representation.
 */
package com.dalvelia.sr.tree;

import java.text.SimpleDateFormat;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class DateTime extends Node
{
	protected static int[] hanTags;
	
  public DateTime(DicomObject dcm, Root root)
  {
  	super(dcm, root);
  }
  
  public DateTime(Root root)
  {
  	super(new BasicDicomObject(), root);
  	dcm.putString(4235328, VR.CS, "DATETIME");	// Value Type
  }
  

	public java.util.Date getDate()
  {
  	java.util.Date d = dcm.getDate(4235552);	// DateTime
		if(d == null)
  		d = dcm.getDate(4235314);	// fall back to Observation DateTime

  	return d;
  }
  
	public void setDate(java.util.Date date)
	{
  	dcm.putDate(4235552, VR.DT, date);
	}

	
	@Override
	protected int[] handledTags()
	{
		if(hanTags == null)
		{
			// Lists the DateTime tag but not the Observation DateTime tag that getDate may fall
			// back on.
			int[] hTags = new int[]{4235328, 4235552};
			int[] pTags = super.handledTags();
			hanTags = new int[pTags.length + hTags.length];
			System.arraycopy(hTags, 0, hanTags, 0, hTags.length);
			System.arraycopy(pTags, 0, hanTags, hTags.length, pTags.length);
		}
		return hanTags;
	}
	
	@Override
	public String toString(String pre, boolean rek)
	{
	 	// Formats as 24-hour time followed by day.month.year, or an empty value when neither tag
	 	// holds a date.
	 	return toString(pre, "DATE", getDate()!=null ? new SimpleDateFormat("HH:mm:ss dd.MM.yyyy").format(getDate()) : "", rek);
	}


}
