package com.dalvelia.renderer.patientspace;

import com.dalvelia.dicom.IInstance;

import java.util.List;

/**
 * Size and spacing of the data a renderer shows; the source of its patient space.
 */
public interface IPatientSpaceInfo {

	/**
	 * @return the (first) instance the data comes from
	 */
	public IInstance getDicomObject();

	/**
	 * @return all instances of a volume, null for a single image
	 */
	public List<IInstance> getImageSet();

	/** @return distance of two columns [mm] */
	public double getXSpacing();

	/** @return distance of two rows [mm] */
	public double getYSpacing();

	/** @return distance of two slices [mm] */
	public double getZSpacing();

	public double getZScale();

	public int getXSize();

	public int getYSize();

	public int getZSize();

	/**
	 * @return the calibration a user may set for data without spacing, null for calibrated data
	 */
	public Calibration getCalibration();

	public boolean isMeasureable();
}
