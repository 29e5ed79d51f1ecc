package com.dalvelia.markup.basic.demographics.formater;

import com.dalvelia.renderer.patientspace.Calibration;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.utils.math.MathUtils;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * The only purpose of this class is to make {@link #toString()} calculating the 
 * spacing value on the fly. Then we are invariant against changes like transformation
 * of the stack to another rendinstance
 */
public class SpacingDyn{

	protected PatientSpaceTrafo pTrafo;

	public SpacingDyn(PatientSpaceTrafo pTrafo){
		this.pTrafo = pTrafo;
	}
	
	/**
	 * Maps the data x and y unit vectors through data-to-patient and shows their lengths in mm, worked out anew at each
	 * call.
	 */
	@Override
	public String toString(){
		Calibration cal = pTrafo.getCalibration();
		if (cal == null  ||  !cal.isCalibrated()){
			return SpacingFormatter.HexTag + "not calibrated";
		}else {
			Matrix4d d2p = pTrafo.getDataToPatient();
			Vector3d v = new Vector3d(1,0,0);
			d2p.transform(v);
			Vector3d w = new Vector3d(0,1,0);
			d2p.transform(w);
			return SpacingFormatter.HexTag
					+ MathUtils.round2(v.length()) + "/"
					+ MathUtils.round2(w.length()) + " mm";
		}
			
	}
}
