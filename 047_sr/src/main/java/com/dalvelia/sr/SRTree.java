/*
 * Wraps one DICOM instance and creates the Root node of its content tree lazily. getRoot and
 * initRoot both build the root only when none exists yet, so whichever runs first decides which
 * Root constructor is used.
 */
package com.dalvelia.sr;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.sr.tree.Root;

import org.dcm4che2.data.DicomObject;

public class SRTree {
	protected IInstance inst;
	protected Root root;
	
	public SRTree(IInstance inst) {
		this.inst = inst;
	}
	
	public Root getRoot() {
		if(root == null)
			root = new Root(inst.getDicomObject());
		return root;
	}
	
	public Root initRoot() {
		if(root == null)
			root = new Root(inst.getDicomObject(), true);
		return root;
	}
	
	public IInstance getInst() {
		return inst;
	}
	
	public DicomObject getDcm() {
		return inst.getDicomObject();
	}
	
	public String toString() {
		return getRoot().toString("", true);
	}
}
