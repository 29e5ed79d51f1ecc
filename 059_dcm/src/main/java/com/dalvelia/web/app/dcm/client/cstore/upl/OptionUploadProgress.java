package com.dalvelia.web.app.dcm.client.cstore.upl;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.dcm.client.CStoreMsgWrapper;
import com.dalvelia.web.app.dcm.client.cstore.ServerState;
import com.dalvelia.web.lib.files.client.IUploadProgress;
import com.dalvelia.web.lib.shared.client.gui.progressbar.ProgressBar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shows local files left, files stored on the server, a progress bar and an estimated time left;
 * all counters reset once the last announced file has finished.
 */
public class OptionUploadProgress extends AbsolutePanel implements IUploadProgress {
	
	
	/**
	 * Per-series file count as last reported by the server, keyed by series uid.
	 */
	protected class SeriesInfo {
		public SeriesInfo() { }
		public int count = 0;
	}
	protected Map<String, SeriesInfo> series = new HashMap<String, SeriesInfo>();
	
	
	protected HTML loc;
	protected ProgressBar prgr;
	protected Label time;
	protected HTML serv;
	
	
	protected int filesToUpload = 0;
	/**
	 * Fraction of the current file already sent, from 0 to 1.
	 */
	protected double fileFrac = 0;
	protected int filesUploaded = 0;
	protected int filesOnServer = 0;
	
	
	protected long timeStarted = 0;
	protected long timeOutput = 0;
	
	
	protected long bytesToUpload = 0;
	protected long bytesFrac = 0;
	protected long bytesUploaded = 0;
	
	
	protected boolean visible = false;
	
	
	protected ServerState state;
	
	
	public OptionUploadProgress(ServerState state) {
		
		this.state = state;
		
		if (state.containsData()) {
			setStylePrimaryName("option-upload-progress");
			visible = true;
		} else
			setStylePrimaryName("option-upload-progress-hidden");
		
		loc = new HTML("0" + CStoreMsgWrapper.Msg.uploadProgrLocal());
		loc.setStylePrimaryName("option-progr-font-loc");
		
		// Position -1, -1 adds the widgets without absolute placement, so they flow in order.
		add(loc, -1, -1);
		
		prgr = new ProgressBar(0, 1, 0);
		prgr.setVisible(false);
		
		add(prgr, -1, -1);
		
		time = new Label();
		time.setStylePrimaryName("option-progr-time");
		time.setVisible(false);
		add(time, -1, -1);
		
		serv = new HTML("0" + CStoreMsgWrapper.Msg.uploadProgrServer());
		serv.setStylePrimaryName("option-progr-font-serv");
		
		add(serv, -1, -1);
		
	}
	
	
	/*
	 * returns a formatted time string for a time period of seconds
	 */
	protected static String formatTime(long seconds) {
		// Strict comparisons: exactly 3600 s shows as "60 m  0 s", and 3 s or less shows the
		// nearly-finished text.
		if (seconds > 3600)
			return (seconds / 3600) + " h  " + ((seconds / 60) % 60) + " m";
		if (seconds > 60)
			return (seconds / 60) + " m  " + (seconds % 60) + " s";
		if (seconds > 3)
			return seconds + " s";
		return CStoreMsgWrapper.Msg.uploadProgrNearlyFinished();
	}
	
	
	/*
	 * Sets the progress on the progressbar, the time left and the status text
	 */
	protected void updateProgressbar() {
		double total = (double)filesToUpload;
		double done = (double)filesUploaded + fileFrac;
		// Bar and time stay visible while announced files remain unfinished.
		boolean visible = (filesUploaded != filesToUpload);
		prgr.setMaxProgress(total);
		prgr.setVisible(visible);
		prgr.setProgress(done);
		// The first update starts the clock, so elapsed time counts from the first progress
		// report.
		if (timeStarted == 0)
			timeStarted = timeOutput = System.currentTimeMillis();
		// The estimate is refreshed at most about once a second to keep the text steady.
		if ((System.currentTimeMillis() - timeOutput) > 1000) {
			timeOutput = System.currentTimeMillis();
			long elapsedTime = (timeOutput - timeStarted);
			long remainingBytes = bytesToUpload - (bytesUploaded + bytesFrac);
			// Skipped until time has passed and bytes have moved, which avoids dividing by zero.
			if ((elapsedTime > 0) && ((bytesUploaded + bytesFrac) > 0)) {
				double bytesPerMilli = (double)(bytesUploaded + bytesFrac) / (double)(elapsedTime);
				// Example: 2,000,000 bytes in 4000 ms gives 500 bytes/ms; 3,000,000 bytes left
				// gives 6000 ms, shown as 6 s.
				double remainingMilli = ((double)(remainingBytes) / bytesPerMilli);
				long remainingSec = (long)(remainingMilli / (double)1000);
				time.setText(formatTime(remainingSec));
			}
		}
		time.setVisible(visible);
		serv.setHTML(filesOnServer + CStoreMsgWrapper.Msg.uploadProgrServer());
		loc.setHTML((filesToUpload - filesUploaded) + CStoreMsgWrapper.Msg.uploadProgrLocal());
	}
	
	
	/* 
	 * Announces, that a file is going to be uplaoded to the server.
	 * This method has to be called before sending the file. 
	 * The information is used to display the progress of the upload process
	 */
	@Override
	public synchronized void addFileToUpload(long size) {
		if (!visible) {
			setStylePrimaryName("option-upload-progress");
			visible = true;
		}
		filesToUpload++;
		bytesToUpload += size;
		updateProgressbar();
	}
	
	
	/*
	 * Call this method to update the progress status of the current file upload
	 */
	@Override
	public void updateProgress(double currFrac, long bytes) {
		fileFrac = currFrac;
		bytesFrac = bytes;
		// At a fraction of 1 the refresh is left to updateValues, which moves the file into the
		// done count.
		if (fileFrac != 1)
			updateProgressbar();
	}
	
	
	/*
	 * This method updates the status values of the progress display.
	 * A file upload has to be announced first by using the addFileToUpload Method.
	 * When a file upload is over, the appended SeriesInfo JSON array holds information about its now stored series,
	 * allowing to update the progress display with the latest results.
	 * The method returns true, if the last file has been uploaded, so that the display can be reset.
	 */
	@Override
	public boolean updateValues(JSONArray sers) {
		int sum = 0;
		for (int i = 0; i < sers.size(); i++) {
			JSONObject ser = sers.get(i).isObject();
			if (ser != null) {
				if (ser.containsKey("uid")) {
					String serUid = ser.get("uid").isString().stringValue();
					SeriesInfo serItem = series.get(serUid);
					if (serItem == null) series.put(serUid, serItem = new SeriesInfo());
					// The server count replaces the stored value, so repeated reports for one
					// series are not counted twice.
					serItem.count = (int)(ser.get("cnt").isNumber().doubleValue());
					// The sum of all series is added once per series entry in the array, so with
					// several entries earlier totals are counted again.
					Iterator<SeriesInfo> itrInfos = series.values().iterator();
					while (itrInfos.hasNext()) sum += itrInfos.next().count;
					state.seriesUploaded(serUid, ser);
				}
			}
		}
		filesUploaded++;
		filesOnServer = sum;
		fileFrac = 0;
		bytesUploaded += bytesFrac;
		bytesFrac = 0;
		// Refreshed before the reset so the final counts are still displayed.
		updateProgressbar();
		boolean uplDone = (filesUploaded == filesToUpload);
		if (uplDone) {
			filesToUpload = 0;
			filesUploaded = 0;
			timeStarted = 0;
			timeOutput = 0;
			bytesToUpload = 0;
			bytesUploaded = 0;
		}
		return uplDone;
	}


	@Override
	public void announceFiles(int filesCount) {
		if (!visible) {
			setStylePrimaryName("option-upload-progress");
			visible = true;
		}
		// Only raises the total; the bar is refreshed on the next progress update.
		filesToUpload += filesCount;
	}


	@Override
	public void itemUploaded(int itemsLeft) {
		// Resets the fraction of the current item to zero.
		updateProgress(0, 0);
	}
	
	
}
