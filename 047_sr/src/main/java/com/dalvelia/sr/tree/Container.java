/*
 * A CONTAINER content item carries no value beyond its Value Type, so it only adds that tag to the
 * handled list and prints an empty value.
 */
package com.dalvelia.sr.tree;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class Container extends Node
{
	protected static int[] hanTags;
	
  public Container(DicomObject dcm, Root root)
  {
  	super(dcm, root);
  }
  
  public Container(Root root)
  {
  	super(new BasicDicomObject(), root);
  	dcm.putString(4235328, VR.CS, "CONTAINER");	// Value Type
  }
  

	
	@Override
	protected int[] handledTags()
	{
		// Static cache shared by all containers; the single own tag comes before the parent's
		// tags.
		if(hanTags == null)
		{
			int[] hTags = new int[]{4235328};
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
	 	return toString(pre, "CONTAINER", "", rek);
	}



}
