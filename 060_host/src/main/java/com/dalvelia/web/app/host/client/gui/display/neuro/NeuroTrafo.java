/*
 * Converts between millimetres, screen pixels, milliseconds and microvolts for drawing signals.
 * init(boolean) must run first: it derives canvasScale from the device and backing-store pixel
 * ratios, reads mm-per-pixel calibration from cookies or falls back to 96 DPI, sets pixels per mm,
 * and then recomputes the time scale. Each scale setter stores a unit-per-mm value and caches the
 * pixel factors derived from it, and the conversion methods multiply by those cached factors. EEG
 * and EKG have separate vertical scales, and each must be set before its conversions are used.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class NeuroTrafo {

	private boolean isMonitorCalibrated;
	private double canvasScale;

	private double pixPerMmX;
	private double pixPerMmY;
	private double mmPerPixX;
	private double mmPerPixY;

	private double msPerMm;
	private double pixPerMs;
	private double msPerPix;

	private double eegUvPerMm;
	private double eegPixPerUv;
	private double eegUvPerPix;

	private double ekgUvPerMm;
	private double ekgPixPerUv;
	private double ekgUvPerPix;

	public final void init(boolean resetScaleX) {
		double devicePixelRatio = getDevicePixelRatio();
		double backingStorePixelRatio = getBackingStorePixelRatio();
		// Example: a device pixel ratio of 2 with a backing store ratio of 1 gives canvasScale 2,
		// which doubles pixels per mm for canvas drawing.
		canvasScale = devicePixelRatio / backingStorePixelRatio;

		log("devicePixelRatio       " + devicePixelRatio);
		log("backingStorePixelRatio " + backingStorePixelRatio);
		log("canvasScale            " + canvasScale);

		// Try reading calibrated mm per pixel values from cookies.
		double calibMmPerPixX = -1.0;
		double calibMmPerPixY = -1.0;
		// Both cookies must be present for the monitor to count as calibrated. A value that is not
		// a number leaves the monitor uncalibrated.
		String[] cookies = getCookies().split(";");
		try {
			for (int i = 0; i < cookies.length; i++) {
				cookies[i] = cookies[i].trim();
				if (cookies[i].startsWith("dalvelia.mmPixX="))
					calibMmPerPixX = Double.parseDouble(cookies[i].substring("dalvelia.mmPixX=".length()));
				if (cookies[i].startsWith("dalvelia.mmPixY="))
					calibMmPerPixY = Double.parseDouble(cookies[i].substring("dalvelia.mmPixY=".length()));
			}
		} catch (NumberFormatException ex) {
			calibMmPerPixX = -1.0;
			calibMmPerPixY = -1.0;
		}
		// -1.0 marks a missing value, so both cookies must be found and parsed for the monitor to
		// count as calibrated.
		if (calibMmPerPixX != -1.0 && calibMmPerPixY != -1.0)
			isMonitorCalibrated = true;
		else {
			// Default DPI.
			double dpi = 96.0;
			// 96 / 25.4 is about 3.78 px per mm, so mmPerPix is about 0.2646.
			double mmPerPix = 1.0 / (dpi / 25.4);
			calibMmPerPixX = mmPerPix;
			calibMmPerPixY = mmPerPix;
			isMonitorCalibrated = false;
		}

		log("calibMmPerPix " + calibMmPerPixX + ", " + calibMmPerPixY);
		// Example: uncalibrated with canvasScale 2 gives about 7.56 px per mm. The time scale is
		// then either reset to 1 ms per mm or reapplied with the previous msPerMm, so pixPerMs
		// follows the new pixel density.
		init(1.0 / calibMmPerPixX * canvasScale, 1.0 / calibMmPerPixY * canvasScale);

		// Default scale 1 ms per mm.
		if (resetScaleX)
			setViewScaleX(1.0);
		else
			setViewScaleX(msPerMm);
	}

	private final void init(double pixPerMmX, double pixPerMmY) {
		this.pixPerMmX = pixPerMmX;
		this.pixPerMmY = pixPerMmY;
		mmPerPixX = 1.0 / pixPerMmX;
		mmPerPixY = 1.0 / pixPerMmY;
	}

	public boolean isMonitorCalibrated() {
		return isMonitorCalibrated;
	}

	public double getCanvasScale() {
		return canvasScale;
	}

	public void setViewScaleX(double msPerMm) {
		this.msPerMm = msPerMm;
		// Example: 1 ms per mm at 3.78 px per mm gives 3.78 px per ms.
		pixPerMs = pixPerMmX / msPerMm;
		msPerPix = msPerMm / pixPerMmX;
	}

	public double getViewScaleX() {
		return msPerMm;
	}

	public void setViewScaleYEeg(double eegUvPerMm) {
		this.eegUvPerMm = eegUvPerMm;
		// Example: 50 uV per mm at 3.78 px per mm gives about 0.0756 px per uV.
		eegPixPerUv = pixPerMmY / eegUvPerMm;
		eegUvPerPix = eegUvPerMm / pixPerMmY;
	}

	public void setViewScaleYEkg(double ekgUvPerMm) {
		this.ekgUvPerMm = ekgUvPerMm;
		ekgPixPerUv = pixPerMmY / ekgUvPerMm;
		ekgUvPerPix = ekgUvPerMm / pixPerMmY;
	}

	public double getScaleYEeg() {
		return eegPixPerUv;
	}

	public double getScaleYEkg() {
		return ekgPixPerUv;
	}

	public final double mm2pixX(double mm) {
		return mm * pixPerMmX;
	}

	public final double pix2mmX(double pix) {
		return pix * mmPerPixX;
	}

	public final double ms2pix(double ms) {
		return ms * pixPerMs;
	}

	public final double pix2ms(double pix) {
		return pix * msPerPix;
	}

	public final double mm2ms(double mm) {
		return pix2ms(mm2pixX(mm));
	}

	public final double ms2mm(long ms) {
		// Depends only on the time scale, not on pixel density.
		return ms / msPerMm;
	}

	public final double pixPerMs() {
		return pixPerMs;
	}

	public final double pixPerSample(double sampleRate) {
		// Example: 256 Hz gives 0.256 samples per ms, so at 3.78 px per ms each sample is about
		// 14.8 px apart.
		double samplesPerMS = sampleRate / 1000.0;
		return pixPerMs / samplesPerMS;
	}

	public final double eegUv2pix(double uv) {
		return uv * eegPixPerUv;
	}

	public final double eegPix2uv(double pix) {
		return pix * eegUvPerPix;
	}

	public final double ekgUv2pix(double uv) {
		return uv * ekgPixPerUv;
	}

	public final double ekgPix2uv(double pix) {
		return pix * ekgUvPerPix;
	}

	protected void log(Object o) {
		ConsoleLog.log(Level.SEVERE, "NeuroTrafo: " + o);
	}

	public final native double getDevicePixelRatio() /*-{
		return window.devicePixelRatio;
	}-*/;

	public final native double getBackingStorePixelRatio() /*-{
		var canvas = $doc.getElementById('backingStorePixelRatioDummyCanvas');
		if (canvas == null) {
			canvas = $doc.createElement('CANVAS');
			canvas.id = 'backingStorePixelRatioDummyCanvas';
			var s = canvas.style;
			s.visibility = 'hidden';
			s.position = 'absolute';
			s.left = '-10000px';
			s.top = '-10000px';
			s.width = '1px';
			s.height = '1px';
			canvas.width = 1;
			canvas.height = 1;
			$doc.body.appendChild(canvas);
		}

		var context = canvas.getContext('2d');
		return context.webkitBackingStorePixelRatio
			|| context.mozBackingStorePixelRatio
			|| context.msBackingStorePixelRatio
			|| context.oBackingStorePixelRatio
			|| context.backingStorePixelRatio
			|| 1;
	}-*/;

	public final native String getCookies () /*-{
		return $wnd.document.cookie;
	}-*/;

}
