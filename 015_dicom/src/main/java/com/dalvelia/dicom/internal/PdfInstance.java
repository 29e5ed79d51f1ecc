/*
 * An instance built with a fixed true flag that reports the renderer type "pdf".
 */
package com.dalvelia.dicom.internal;

import org.dcm4che2.data.DicomObject;

public class PdfInstance extends Instance {
	
	public PdfInstance(DicomObject reference) {
		super(reference, true);
	}

	@Override
	public String getRendererType() {
		return "pdf";
	}
	
}
