/*
 * Wraps a COMPOSITE content item that points to another object through the first item of the
 * Referenced SOP Sequence. Getters return null when the sequence is missing or empty. Each setter
 * creates the sequence and item on demand, so the class and instance UIDs end up in the same item
 * whichever is set first. handledTags and toString follow the same pattern as the other node
 * types.
 */
package com.dalvelia.sr.tree;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class Composite extends Node
{
	protected static int[] hanTags;
	
  public Composite(DicomObject dcm, Root root)
  {
  	super(dcm, root);
  }
  
  public Composite(Root root)
  {
  	super(new BasicDicomObject(), root);
  	dcm.putString(4235328, VR.CS, "COMPOSITE");	// Value Type
  }
  

	public String getRefSopClassUid()
  {
  	DicomElement refSeq = dcm.get(528793);	// Referenced SOP Sequence
  	if(refSeq == null || refSeq.isEmpty())
  		return null;

  	return refSeq.getDicomObject().getString(528720);	// Referenced SOP Class UID
  }
  
	public String getRefSopInstUid()
  {
  	DicomElement refSeq = dcm.get(528793);
  	if(refSeq == null || refSeq.isEmpty())
  		return null;

  	return refSeq.getDicomObject().getString(528725);	// Referenced SOP Instance UID
  }
  
	public void setRefSopClassUid(String refSopClassUid)
	{
  	// Only the first item is read or written; any further items in the sequence are left
  	// untouched.
  	DicomElement refSeq = dcm.get(528793);
  	if(refSeq == null)
  		refSeq = dcm.putSequence(528793);
  	DicomObject refObj = refSeq.getDicomObject(); 
  	if(refObj == null)
  		refObj = refSeq.addDicomObject(new BasicDicomObject());
  	refObj.putString(528720, VR.UI, refSopClassUid);
	}

	
	
	public void setRefSopInstUid(String refSopInstUid)
	{
  	DicomElement refSeq = dcm.get(528793);
  	if(refSeq == null)
  		refSeq = dcm.putSequence(528793);
  	DicomObject refObj = refSeq.getDicomObject(); 
  	if(refObj == null)
  		refObj = refSeq.addDicomObject(new BasicDicomObject());
  	refObj.putString(528725, VR.UI, refSopInstUid);
	}

	
	@Override
	protected int[] handledTags()
	{
		// Cached once in a static array shared by all Composite instances: the value-type and
		// sequence tags come first, then the parent's tags.
		if(hanTags == null)
		{
			int[] hTags = new int[]{4235328, 528793};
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
	 	return toString(pre, "COMPOSITE", new StringBuilder().append("Ref SOP Class UID ").append(getRefSopClassUid()).append(" Ref SOP Inst UID ").append(getRefSopInstUid()).toString(), rek);
	}


}
