/*
 * Wraps a DICOM object that updateDicomObject can swap for another.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IDicomNode;

import org.dcm4che2.data.DicomObject;

public class DicomNode<T extends DicomObject> implements IDicomNode {

	protected T reference;
	
	public DicomNode(T reference) {
		this.reference = reference;
	}
	
	/**
	 * Replaces the object only when the held one has "QUERY" under tag 0x00000800 and the new one
	 * does not. Returns true only when both have it.
	 */
	public boolean updateDicomObject(T reference) {
		if (!"QUERY".equals(this.reference.getString(0x00000800)))
			return false;
		if ("QUERY".equals(reference.getString(0x00000800)))
			return true;
		this.reference = reference;
		return false;
	}
	
	@Override
	public T getDicomObject() {
		return reference;
	}
	
	@Override
	public String toString() {
		return  super.toString() + "\n" +
				(reference == null ? "No reference instance." : reference.toString()); 
	}
	
}
