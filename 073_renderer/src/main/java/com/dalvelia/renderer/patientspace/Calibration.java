package com.dalvelia.renderer.patientspace;

/**
 * Spacing set by a user for data that carries no calibrated spacing (e.g. by a calibration
 * markup); until then the data is measured in pixels.
 */
public class Calibration {

	protected double[] spacing;

	/**
	 * raised with every change
	 */
	protected int ticket;

	public synchronized void setSpacing(double xSpacing, double ySpacing, double zSpacing) {
		spacing = new double[] { xSpacing, ySpacing, zSpacing };
		ticket++;
	}

	public synchronized void removeSpacing() {
		spacing = null;
		ticket++;
	}

	public synchronized boolean isCalibrated() {
		return spacing != null;
	}

	/**
	 * @return x, y and z spacing, null when not calibrated
	 */
	public synchronized double[] getSpacing() {
		return spacing == null ? null : spacing.clone();
	}

	public int getTicket() {
		return ticket;
	}
}
