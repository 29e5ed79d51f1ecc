/*
 * Wraps one content item whose Value Type is CODE, reading and writing its coded concept (scheme,
 * value, meaning) in the first item of the Concept Code Sequence. Getters return null when that
 * sequence is missing or empty, and setCode builds it on demand. handledTags extends the parent's
 * tag list with the two tags this class manages, and toString renders the concept for a tree dump.
 */
package com.dalvelia.sr.tree;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class Code extends Node
{
	protected static int[] hanTags;
	
  public Code(DicomObject dcm, Root root)
  {
  	super(dcm, root);
  }
  
  public Code(Root root)
  {
  	super(new BasicDicomObject(), root);
  	dcm.putString(4235328, VR.CS, "CODE");	// Value Type
  }
  

	public String getCode()
  {
  	DicomElement cdSeq = dcm.get(4235624);	// Concept Code Sequence
  	if(cdSeq == null || cdSeq.isEmpty())
  		return null;

  	return cdSeq.getDicomObject().getString(524544);	// Code Value
  }
  
	public String getCodeMeaning()
  {
  	DicomElement cdSeq = dcm.get(4235624);
  	if(cdSeq == null || cdSeq.isEmpty())
  		return null;

  	return cdSeq.getDicomObject().getString(524548);	// Code Meaning
  }
  	
	public String getSchema()
  {
  	DicomElement cdSeq = dcm.get(4235624);
  	if(cdSeq == null || cdSeq.isEmpty())
  		return null;

  	return cdSeq.getDicomObject().getString(524546);	// Coding Scheme Designator
  }
	
	public void setCode(Coding cd)
	{
		setCode(cd.schema, cd.code, cd.meaning);
	}

	/**
	 * Creates the sequence and its first item only if absent, then overwrites all three strings in
	 * that item, so repeated calls replace the concept rather than adding items.
	 */
	public void setCode(String schema, String code, String meaning)
	{
		DicomElement ccSeq = dcm.get(4235624);
		if(ccSeq == null)
			ccSeq = dcm.putSequence(4235624);
		DicomObject ccObj = ccSeq.getDicomObject(); 
		if(ccObj == null)
			ccObj = ccSeq.addDicomObject(new BasicDicomObject());
		ccObj.putString(524546, VR.SH, schema);
		ccObj.putString(524544, VR.SH, code);
		ccObj.putString(524548, VR.LO, meaning);
	}
	
	@Override
	protected int[] handledTags()
	{
		// Built once and cached in a static array shared by every Code, with own tags first; for
		// example, two own tags plus three parent tags give length five, with the parent's at
		// indexes 2 to 4.
		if(hanTags == null)
		{
			int[] hTags = new int[]{4235328, 4235624};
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
	 	// Null parts print as the text null; meaning M, scheme S and code 1 give M [S 1].
	 	return toString(pre, "CODE", new StringBuilder().append(getCodeMeaning()).append(" [").append(getSchema()).append(" ").append(getCode()).append("]").toString(), rek);
	}


}
