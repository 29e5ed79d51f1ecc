/*
 * Describes a fixed patient space around one DICOM instance: a single slice 2048 wide and 1024
 * high, with unit spacing and scale, flagged as not measurable, and with a null image set and
 * calibration.
 */
package com.dalvelia.renderer.tail.neuro.patientspace;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.patientspace.Calibration;
import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;

import java.util.List;

public class NeuroPatientSpaceInfo implements IPatientSpaceInfo {

	/**
	 * Stored as given, even if null; within this class, only getDicomObject reads it.
	 */
	protected IInstance inst;

	public NeuroPatientSpaceInfo(IInstance inst) {
		this.inst = inst;
	}

	public boolean isMeasureable() {
		return false;
	}

	public double getZSpacing() {
		return 1;
	}

	public int getZSize() {
		return 1;
	}

	public double getZScale() {
		return 1;
	}

	public double getYSpacing() {
		return 1;
	}

	public int getYSize() {
		return 1024;
	}

	public double getXSpacing() {
		return 1;
	}

	public int getXSize() {
		return 2048;
	}

	public List<IInstance> getImageSet() {
		return null;
	}

	public IInstance getDicomObject() {
		return inst;
	}

	public Calibration getCalibration() {
		return null;
	}

}
