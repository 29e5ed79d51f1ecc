/*
 * An IMAGE content item references an image through the first item of the Referenced SOP Sequence.
 * Besides reading and writing the class and instance UIDs, it registers itself with the root under
 * the instance UID, so the root can look the node up by that UID. Registration is tried from
 * onAdded and from setRefInsUid, and takes effect only once the node has both a parent and a UID.
 */
package com.dalvelia.sr.tree;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class Image extends Node
{
	protected static int[] hanTags;
	
  public Image(DicomObject dcm, Root root)
  {
  	super(dcm, root);
  }
  
  public Image(Root root)
  {
  	super(new BasicDicomObject(), root);
  	dcm.putString(4235328, VR.CS, "IMAGE");	// Value Type
  }
  
  
  @Override
  protected void onAdded()
  {
  	// Covers a UID that was set before the node had a parent, when register returned early.
  	register();
  }
  

	public String getRefInsUid()
  {
  	DicomElement refSeq = dcm.get(528793);	// Referenced SOP Sequence
  	if(refSeq == null || refSeq.isEmpty())
  		return null;

  	return refSeq.getDicomObject().getString(528725);	// Referenced SOP Instance UID
  }

	public void setRefClassUid(String refSopClassUid)
	{
  	// Does not register, because only the instance UID serves as the registration key.
  	DicomElement refSeq = dcm.get(528793);
  	if(refSeq == null)
  		refSeq = dcm.putSequence(528793);
  	DicomObject refObj = refSeq.getDicomObject(); 
  	if(refObj == null)
  		refObj = refSeq.addDicomObject(new BasicDicomObject());
  	refObj.putString(528720, VR.UI, refSopClassUid);	// Referenced SOP Class UID
	}

	
	
	public void setRefInsUid(String refSopInstUid)
	{
  	DicomElement refSeq = dcm.get(528793);
  	if(refSeq == null)
  		refSeq = dcm.putSequence(528793);
  	DicomObject refObj = refSeq.getDicomObject(); 
  	if(refObj == null)
  		refObj = refSeq.addDicomObject(new BasicDicomObject());
  	refObj.putString(528725, VR.UI, refSopInstUid);
  	// Registers under the new UID; any entry under an earlier UID is not removed here.
  	register();
	}

	
	protected void register()
	{
		// Without a parent nothing is registered; onAdded tries again later.
		if(parent == null)
			return;
		
		String insUid = getRefInsUid();
		if(insUid == null)
			return;
		
		root.setReferenceable(insUid, this);
	}

  
	@Override
	protected int[] handledTags()
	{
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
	 	return toString(pre, "IMAGE", getRefInsUid(), rek);
	}


}
