/*
 * Handles a PNAME content item whose value is the Person Name attribute, formatted by
 * DcmValue.formatPersonNameFull; new items are created with Value Type PNAME. Rendering leaves out
 * Value Type and Person Name from the raw attribute dump and shows the formatted name instead.
 */
package com.dalvelia.sr.tree;

import com.dalvelia.dicom.util.DcmValue;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class PName extends Node
{
	/**
	 * Built on first use and shared by every PName: its own tags, then Node's.
	 */
	protected static int[] hanTags;
	
	public PName(DicomObject dcm, Root root)
	{
		super(dcm, root);
	}
	
	public PName(Root root)
	{
		super(new BasicDicomObject(), root);
		dcm.putString(Tag.ValueType, VR.CS, Node.PName);
	}
	
	public String getValue()
	{
		return DcmValue.formatPersonNameFull(dcm.getString(Tag.PersonName));
	}

	@Override
	protected int[] handledTags()
	{
		if (hanTags == null)
		{
			int[] hTags =
			{
				Tag.ValueType,
				Tag.PersonName
			};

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
		return toString(pre, "PNAME", getValue(), rek);
	}
}
