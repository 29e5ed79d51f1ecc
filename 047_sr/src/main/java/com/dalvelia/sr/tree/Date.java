/*
 * A DATE content item keeps its value in the Date tag and reads the Observation DateTime tag as a
 * fallback. setDate writes only the Date tag, with the DA representation.
 */
package com.dalvelia.sr.tree;

import java.text.SimpleDateFormat;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class Date extends Node
{
	protected static int[] hanTags;
	
  public Date(DicomObject dcm, Root root)
  {
  	super(dcm, root);
  }
  
  public Date(Root root)
  {
  	super(new BasicDicomObject(), root);
  	dcm.putString(4235328, VR.CS, "DATE");	// Value Type
  }
  

	public java.util.Date getDate()
  {
  	java.util.Date d = dcm.getDate(4235553);	// Date
		if(d == null)
  		d = dcm.getDate(4235314);	// fall back to Observation DateTime

  	return d;
  }
  
	public void setDate(java.util.Date date)
	{
  	dcm.putDate(4235553, VR.DA, date);
	}

	
	@Override
	protected int[] handledTags()
	{
		if(hanTags == null)
		{
			// Lists the Date tag but not the Observation DateTime tag that getDate may fall back
			// on.
			int[] hTags = new int[]{4235328, 4235553};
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
	 	// Prints day.month.year with two-digit day and month, or an empty value when neither tag
	 	// holds a date; getDate is evaluated twice here.
	 	return toString(pre, "DATE", getDate()!=null ? new SimpleDateFormat("dd.MM.yyyy").format(getDate()) : "", rek);
	}


}
