/*
 * Builds iso-dose levels for an RT Dose volume, each with a label, a color and a threshold in
 * stored data values. createIsoDoses takes the reference dose in cGy and turns the nine fixed
 * percentages into thresholds through the volume's value transform. It then adds a level at the
 * maximum dose rounded down to 50 cGy, and a last 0 percent level with threshold
 * Integer.MAX_VALUE.
 */
package com.dalvelia.seg.dcm.segmenters;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IValueTrafo;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.renderer.vol.util.RTUtils;

/**
 * An iso dose is an identifier used for masks produced from loading a DICOM RT Dose object.
 *
 */
public class IsoDose {
	
	public static class ISO {
		public int percent;
		public int color;
				
		public ISO(int percent, int color){
			this.percent = percent;
			this.color = color;
		}
	}
	
	protected static ISO[] isos = new ISO[9];	
	static {
		isos[8] = new ISO(102, 0xaa0000);	
		isos[7] = new ISO(100, 0xee4500);
		isos[6] = new ISO(98, 0xffa500);
		isos[5] = new ISO(95, 0xffff00);
		isos[4] = new ISO(90, 0x00ff00);
		isos[3] = new ISO(80, 0x008b00);
		isos[2] = new ISO(70, 0x00ffff);
		isos[1] = new ISO(50, 0x0000ff);
		isos[0] = new ISO(30, 0x000080);
	}	
	
	protected IsoDose(ISO iso, double maxDose, double datDose) {
		this.iso = iso;
		this.datDose = (int) datDose;
		this.name = iso.percent + "% - " + (int)(maxDose * iso.percent / 100) + " cGy";
	}
	
	public static IsoDose[] createIsoDoses(IVolume vol) {
		double Rx = referenceDose(vol);
		
		IValueTrafo valTra = vol.getValueTrafo();
		IsoDose[] isoDoses = new IsoDose[isos.length + 2];
		for(int i = 0; i < isos.length; ++i) {					
			// Rx is in cGy, and da2lo times 100 gives cGy below, so percent*Rx/10000 is in the
			// logical unit, e.g. 95 % of 6000 cGy gives 57.
			isoDoses[i] = new IsoDose(isos[i], Rx, valTra.lo2da(isos[i].percent * Rx / 10000));
		}
		
		int maxVal = vol.getPixelContainer().getHistogram(null).getMaxValue();
		double maxValcGy = valTra.da2lo(maxVal) * 100;
		// e.g. a maximum of 6234 cGy clamps to 6200, labeled 103 % at an Rx of 6000.
		int maxValcGyClamp = (int)(maxValcGy / 50) * 50; 
		int maxValcGyPercent = (int)((maxValcGyClamp / Rx) * 100);
		
		isoDoses[isos.length + 0] = new IsoDose(new ISO(maxValcGyPercent, 0xa51ba7), Rx, valTra.lo2da(maxValcGyClamp / 100.0));
		isoDoses[isos.length + 1] = new IsoDose(new ISO(0, 0xffffff), 0, Integer.MAX_VALUE);
		return isoDoses;
	}
	
	protected static double referenceDose(IVolume vol){
		IInstance dose = vol.getInstances().get(0);
		return RTUtils.referenceDoseCGy(dose, vol);		
	}
	
	protected String name;	
	public int datDose;
	protected ISO iso;
	
	public String getLabel() {
		return name;
	}
	
	public String getId() {
		if(iso.percent < 100) return "dose.0" + iso.percent;
		else if(iso.percent > 999) return "dose.999";
		else return "dose." + iso.percent;
	}
	
	public int getColor() {
		return iso.color;
	}
}
