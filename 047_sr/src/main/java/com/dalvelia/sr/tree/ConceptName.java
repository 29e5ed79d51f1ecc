/*
 * Read-only view of the Concept Name Code Sequence in a content item's dataset. Each getter takes
 * the first item and returns one of its code strings, or null when the sequence is missing or
 * empty.
 */
package com.dalvelia.sr.tree;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;

public class ConceptName
{
	protected DicomObject dcm;
	
  public ConceptName(DicomObject dcm)
  {
  	this.dcm =  dcm;
  }
  

	public String getCode()
  {
  	DicomElement cnSeq = dcm.get(4235331);	// Concept Name Code Sequence
  	if(cnSeq == null || cnSeq.isEmpty())
  		return null;

  	DicomObject cnObj = cnSeq.getDicomObject();
  	return cnObj.getString(524544);	// Code Value
  }
  
	public String getSchema()
  {
  	DicomElement cnSeq = dcm.get(4235331);
  	if(cnSeq == null || cnSeq.isEmpty())
  		return null;

  	DicomObject cnObj = cnSeq.getDicomObject();
  	return cnObj.getString(524546);	// Coding Scheme Designator
  }
  	
	public String getMeaning()
  {
  	DicomElement cnSeq = dcm.get(4235331);
  	if(cnSeq == null || cnSeq.isEmpty())
  		return null;

  	DicomObject cnObj = cnSeq.getDicomObject();
  	return cnObj.getString(524548);	// Code Meaning
  }
	
	@Override
	public String toString()
	{
  	// Returns the empty string rather than null when there is no concept name, so callers can
  	// concatenate it directly; a present item without a meaning still yields null.
  	DicomElement cnSeq = dcm.get(4235331);
  	if(cnSeq == null || cnSeq.isEmpty())
  		return "";

  	DicomObject cnObj = cnSeq.getDicomObject();
  	return cnObj.getString(524548);
	}



}
