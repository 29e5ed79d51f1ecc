/*
 * Lets a trafo stack choose how a ScaleToFitTrafo sizes the image: fit to the display, one pixel
 * per pixel, or true physical size. For true size it checks whether the monitor and the data are
 * calibrated. It derives monitor millimetres per data unit from the stack's monitor and patient
 * space trafos and passes them to the trafo. No blending is done.
 */
package com.dalvelia.renderer.img.trafo.scaletofit;

import com.dalvelia.renderer.Warning;
import com.dalvelia.renderer.monitorspace.MonitorSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Vector3d;

/** 
 * View on a ScaleToFitTrafo within a trafo stack
 *  */
public class ScaleToFit implements ITrafoView {

	public static final int ModeFit = 0;
	public static final int ModePix = 1;
	public static final int ModeTru = 2;

	protected ScaleToFitTrafo trafo;
	protected TrafoStack stack;
	
	public ScaleToFit(ScaleToFitTrafo trafo, TrafoStack stack) {
		this.trafo = trafo;
		this.stack = stack;
	}

	/** 
	 * 
	 * @param mode
	 * @param chan
	 * @param dsNr
	 * @return true if mode switched, false if already in correct state 
	 */	
	public boolean setFitMode(int mode, String chan, int dsNr) {
		if(mode == ModeTru){
			MonitorSpaceTrafo monTra = stack.getMonitorSpaceTrafo();
			// Uncalibrated monitor or data only raise warnings; the rescale and the mode switch
			// still happen.
			if(!monTra.isCalibrated()){				
				Warning.showGlobalWarning(chan, "MonNotCalib");
			}

			PatientSpaceTrafo patTra = stack.getPatientSpaceTrafo();
			if(!patTra.isCalibrated()){
				Warning.showWarning(chan, dsNr, "DataNotCalib", "@DatNotCalib", null);
			}

			rescale(monTra, patTra);
		}
		return trafo.setFitMode(mode);
	}

	public int getFitMode() {
		return trafo.getFitMode();
	}

	public void recalibrate(String chan, int dsNr){
		MonitorSpaceTrafo monTra = stack.getMonitorSpaceTrafo();
		// An uncalibrated monitor is an error here. Uncalibrated data just leaves the current
		// spacing and the warning untouched.
		if(!monTra.isCalibrated()){
			throw new RuntimeException("Not calibrated");
		}

		PatientSpaceTrafo patTra = stack.getPatientSpaceTrafo();
		if(!patTra.isCalibrated()){
			return;
		}
		
		rescale(monTra, patTra);
		Warning.hideGlobalWarning(chan, "MonNotCalib");
	}


	private void rescale(MonitorSpaceTrafo monTra, PatientSpaceTrafo patTra){
		Vector3d row = new Vector3d(1,0,0);
		Vector3d col = new Vector3d(0,1,0);
		patTra.getDataToPatient().transform(row);
		patTra.getDataToPatient().transform(col);		
		// The lengths are the patient-space sizes of one data step in x and y. Example: lengths
		// 0.5 and 0.8 with 0.25 mm per monitor pixel give 0.25/0.5 = 0.5, which ScaleToFitTrafo
		// turns into a factor of 2 in ModeTru.
		double r = row.length();
		double c = col.length();
		double min = Math.min(r, c);
		trafo.setMonitorSpacing(monTra.getMMperPixX() / min, monTra.getMMperPixY() / min);
	}
	
	public void blend(TrafoStack prev, TrafoStack next, TrafoStack prevPrev, TrafoStack nextNext, ITrafoView mine, ITrafoView other, double w) {
		// no blending possible
	}
	
}
