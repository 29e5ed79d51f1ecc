package com.dalvelia.renderer.tail.neuro.internal.therapy;

import com.dalvelia.renderer.tail.neuro.internal.force.ForceDataContainer;

public class NeuroTherapyClientState {

	public boolean autoScroll = true;
	public long autoScrollStartTimeMillis = 0;
	public double autoScrollSpeed = 1;
	public long autoScrollCorrectionMillis = 0;
	public long requestedMillis = -1;
	/** sample time of first sample on complete data window */
	public long firstSampleMillis = 0;
	/** sample time of last sample on complete data window */
	public long lastSampleMillis = 0;
	/** time windows that we wish to see on screen (may differ from available on server) millis */
	public long dataViewMillis = 0;
	/** time of the latest sample that MAY be available on the server millis */
	public long serverTimeMillis = 0;

	/** cached forces from server */
	public ForceDataContainer forceData;
	/**
	 * -1 means no pressure plate data has been received yet.
	 */
	private double dataLastSampleMillis = -1;

	public NeuroTherapyClientState(ForceDataContainer forceData) {
		if(forceData == null) {
			throw new NullPointerException();
		}

		this.forceData = forceData;
	}

	/**
	 * Returns the time to display. It is always clamped to between 0 and one sample period before
	 * the latest available sample.
	 */
	public long getNextRequestedMillis() {
		long availableTo;
		double sampleMs;
		// Both values are read under the same lock so they describe the same state of forceData.
		synchronized(forceData) {
			availableTo = forceData.getGCC().getLatestSampleMillis();
			sampleMs = forceData.getSampleMillis();
		}
		// For example, with samples available up to 5000 and a 20 ms period, the result is 4980.
		long lastAvailableSampleMillis = (long) Math.max(0, availableTo - sampleMs);

		long req = 0;
		if(this.autoScroll) {
			// A start time of 0 means auto-scroll has not been anchored yet. Without a requested
			// position, the start is shifted back by availableTo so scrolling begins at the newest
			// data.
			if(autoScrollStartTimeMillis == 0) {
				autoScrollCorrectionMillis = 0;
				if(requestedMillis == -1) {
					autoScrollStartTimeMillis = System.currentTimeMillis()-availableTo;
				}
				else {
					autoScrollStartTimeMillis = System.currentTimeMillis();
				}
			}
			long currentTimeMillis = System.currentTimeMillis();
			req = currentTimeMillis - autoScrollStartTimeMillis;
			req *= autoScrollSpeed;
			if(requestedMillis != -1) {
				req += requestedMillis;
			}
			req -= autoScrollCorrectionMillis;

			// Once the view passes the end of the data window, the overshoot is accumulated as a
			// correction. The view then holds at the last sample and resumes from there instead of
			// jumping ahead.
			if(req > lastSampleMillis && lastSampleMillis > 0) {
				autoScrollCorrectionMillis += (req - lastSampleMillis);
				req = lastSampleMillis;
			}
		}
		else {
			req = Math.max(0, requestedMillis);
		}

		req = Math.min(lastAvailableSampleMillis, Math.max(0, req));
		return req;
	}

	public void newData() {
		synchronized(forceData) {
			double lastSample = dataLastSampleMillis;
			dataLastSampleMillis = forceData.getPPData().getLastSampleMillis();

			if(!autoScroll) {
				return;
			}

			if(requestedMillis != -1) {
				return;
			}

			// no data has been received before
			if(lastSample == -1) {
				return;
			}

			long view = getNextRequestedMillis();
			// This is how far the view lags behind the previous last sample. Removing it from the
			// correction lets scrolling catch up, and the correction never goes below 0.
			long diff = (long)lastSample - view;
			autoScrollCorrectionMillis = Math.max(0, autoScrollCorrectionMillis-diff);
		}
	}

}
