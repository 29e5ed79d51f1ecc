/*
 * Sets a restored bitmap markup's color from the DICOM object: gray when a gray level is present,
 * overridden by red when the color element exists.
 */
package com.dalvelia.markup.basic.bitmap;

import com.dalvelia.markup.style.MarkupStyle;
import com.dalvelia.markup.style.MarkupStyleFactory;

import java.awt.Color;

import org.dcm4che2.data.DicomObject;

public class BitmapMarkupShtDcmConstr extends BitmapMarkupDcmConstr {

	@Override
	protected void restoreStyle(BitmapMarkup markup, DicomObject graAno) {
		
		MarkupStyle style = MarkupStyleFactory.getInstance().createStyle();
		int gCol = graAno.getInt(0x181622, Integer.MIN_VALUE);	if(gCol != Integer.MIN_VALUE) {
			// Scales 16-bit gray down to 8 bits: 0xFFFF >> 8 = 255.
			int g = gCol >> 8;
			style.setColor(new Color(g, g, g));
		}
		int[] cCol = graAno.getInts(0x700401);	if(cCol != null) {
			style.setColor(new Color(255, 0, 0));
		}
		markup.setStyle(style);
	}

}
