package com.dalvelia.renderer.monitorspace;

import org.json.JSONObject;

/**
 * Size of a display pixel; calibrated when the client tells it ("cx", "cy" in mm per pixel),
 * otherwise that of a 96 dpi display.
 */
public class MonitorSpaceTrafo implements Cloneable {

	protected static final double DefaultMMperPix = 25.4 / 96.0;

	protected double mmPerPixX = DefaultMMperPix;
	protected double mmPerPixY = DefaultMMperPix;
	protected boolean calibrated = false;
	protected JSONObject info;

	/**
	 * @param info display info of the client, may be null
	 */
	public synchronized void calibrate(JSONObject info) {
		if (info != null && info.has("cx") && info.has("cy")) {
			mmPerPixX = info.getDouble("cx");
			mmPerPixY = info.getDouble("cy");
			calibrated = true;
			this.info = info;
		}
	}

	/**
	 * @return the display info the calibration came from, null when not calibrated
	 */
	public synchronized JSONObject getCalibration() {
		return info;
	}

	public synchronized boolean isCalibrated() {
		return calibrated;
	}

	public synchronized double getMMperPixX() {
		return mmPerPixX;
	}

	public synchronized double getMMperPixY() {
		return mmPerPixY;
	}

	public synchronized MonitorSpaceTrafo clone() {
		try {
			return (MonitorSpaceTrafo) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
