/*
 * Gives restored bitmap markups a plain factory default style; the DICOM object is not read for
 * color.
 */
package com.dalvelia.markup.basic.bitmap;

import com.dalvelia.markup.style.MarkupStyle;
import com.dalvelia.markup.style.MarkupStyleFactory;

import org.dcm4che2.data.DicomObject;

public class BitmapMarkupOvlDcmConstr extends BitmapMarkupDcmConstr {

	@Override
	protected void restoreStyle(BitmapMarkup markup, DicomObject graAno) {
		MarkupStyle style = MarkupStyleFactory.getInstance().createStyle();
		markup.setStyle(style);
	}

}
