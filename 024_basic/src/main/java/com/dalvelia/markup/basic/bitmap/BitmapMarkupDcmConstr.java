/*
 * Restores a BitmapMarkup from a DICOM object in a fixed order: the raw bytes are decoded into
 * ints first, then the subclass-specific restoreStyle sets the style.
 */
package com.dalvelia.markup.basic.bitmap;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.IMarkup;
import com.dalvelia.markup.markups.IMarkupDcmConstr;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;

import org.dcm4che2.data.DicomObject;

public abstract class BitmapMarkupDcmConstr implements IMarkupDcmConstr {

	@Override
	public IMarkup restoreMarkup(int uid, String scope, PatientSpaceTrafo pTrafo, DicomObject graAno, IMarkupLayer layer) {
		BitmapMarkup markup = new BitmapMarkup(uid, pTrafo, layer);
		this.restoreGraData(markup, graAno);
		this.restoreStyle(markup, graAno);
		return markup;
	}

	protected void restoreGraData(BitmapMarkup markup, DicomObject graAno) {
		
		byte[] data = graAno.getBytes(0x60003000);
		
		// little endian conversion
		int[] shutterData = new int[data.length / 4];
		// Packs each group of four bytes little-endian, so 01 02 00 00 becomes 0x0201 = 513.
		// Trailing bytes beyond a multiple of four are dropped, so six bytes give one int.
		for(int i=0; i+3<data.length; i+=4) {
			int v = 0;
			v |= (data[i+0] & 0xff) << 0;
			v |= (data[i+1] & 0xff) << 8;
			v |= (data[i+2] & 0xff) << 16;
			v |= (data[i+3] & 0xff) << 24;
			shutterData[i/4] = v;
		}
		markup.setData(shutterData);
	}
	
	protected abstract void restoreStyle(BitmapMarkup markup, DicomObject graAno);
	

}
