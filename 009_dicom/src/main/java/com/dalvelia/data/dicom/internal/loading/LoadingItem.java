/*
 * Mutable holder for four public strings, sty, ser, inst and cuid, set by the constructor.
 */
package com.dalvelia.data.dicom.internal.loading;

public class LoadingItem {

	public String sty;
	public String ser;
	public String inst;
	public String cuid;
	
	public LoadingItem(String sty, String ser, String inst, String cuid) {
		this.sty = sty;
		this.ser = ser;
		this.inst = inst;
		this.cuid = cuid;		
	}
}
