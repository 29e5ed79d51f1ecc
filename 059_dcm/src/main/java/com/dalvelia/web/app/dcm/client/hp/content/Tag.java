/*
 * Holds one dictionary entry: tag number, VR, multiplicity, short and full display names and an
 * extra array. The fields are protected, so Value, Tags and DcmObj in this package read them
 * directly.
 */
package com.dalvelia.web.app.dcm.client.hp.content;

public class Tag {
	
	protected int tag;
	protected String vr;
	protected int vm;
	protected String sName, fName;
	protected Object[] en;
	
	public Tag(int tag, String vr, int vm, String shortName, String fullName, Object[] en) {
		this.tag = tag;
		this.vr = vr;
		this.vm = vm;
		this.sName = shortName;
		this.fName = fullName;
		this.en = en;
	}
	
	public String getFullName() {
		return fName;
	}
	
	public String getShortName() {
		return sName;
	}
	
	public int getVm() {
		return vm;
	}

}
