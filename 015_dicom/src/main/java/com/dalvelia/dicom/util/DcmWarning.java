package com.dalvelia.dicom.util;

// holds a simple string warning
public class DcmWarning {
	/**
	 * Null until a warning is set; each setWarning replaces the previous text.
	 */
	protected String warn = null;
	public void setWarning(String warn){ 
		this.warn = warn; 
	}
	public String getWarning(){ 
		return warn;
	}
}
