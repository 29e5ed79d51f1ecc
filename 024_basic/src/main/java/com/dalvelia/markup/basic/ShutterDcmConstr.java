package com.dalvelia.markup.basic;

import com.dalvelia.markup.markups.IMarkupDcmConstr;
import com.dalvelia.markup.style.MarkupStyle;
import com.dalvelia.markup.style.MarkupStyleFactory;

import java.awt.Color;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public abstract class ShutterDcmConstr implements IMarkupDcmConstr {

	protected void restoreStyle(InteractiveMarkup markup, DicomObject graAno) {
		MarkupStyle style=MarkupStyleFactory.getInstance().createStyle();
		
		//Description & Style
		style.setShowAnnotation(false);
		style.setLineWidth(1); //default
		style.setShadowStyle(MarkupStyle.ShadowStyle.Off);
		
		style.setFillStyle(MarkupStyle.FillStyle.Shutter);
		
		int gCol=graAno.getInt(Tag.ShutterPresentationValue);
		// Negative means no value was present; the presentation value is 16 bit, so shifting by 8
		// gives 0..255, e.g. 0xFFFF gives 255.
		if (gCol>=0) {
			//grey value reduced to 8 bit
			int g=gCol>>8;
			style.setColor(new Color(g,g,g));
		}
		
		int[] cCol=graAno.getInts(0x00700401); //Graphic Layer Recommended Display CIELab Value
		// A CIELab value overrides the grey color set above.
		if (cCol!=null) {
			//CIELab values are not converted; a colored shutter is shown in red
			style.setColor(new Color(255,0,0));
			
		}
		
		markup.setStyle(style);
		
	}

}
