/*
 * Panel that counts files waiting locally and files already on the server, shows a progress bar
 * over the file count, and estimates remaining time from bytes sent so far. Files enter through
 * addFileToUpload, addLocalItem or the count-only announceFiles. updateProgress reports the
 * fraction and bytes of the file in flight. updateValues runs once per finished file with the
 * server's per-series counts and returns true when the batch is complete, which resets the batch
 * counters. Local item bookkeeping is forwarded to a LocalDisplay, and the panel stays hidden
 * until the first file is added.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.upload;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.uploader.client.upload.local.LocalDisplay;
import com.dalvelia.web.app.uploader.client.upload.local.LocalItem;
import com.dalvelia.web.app.uploader.client.upload.worker.IAllCheckedHandler;
import com.dalvelia.web.app.uploader.client.upload.worker.IUploadItemsSource;
import com.dalvelia.web.app.uploader.client.upload.worker.IUploadedItemNotifyer;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.lib.files.client.IUploadProgress;
import com.dalvelia.web.lib.shared.client.gui.progressbar.ProgressBar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OptionUploadProgress extends AbsolutePanel implements IUploadProgress, IUploadedItemNotifyer,
				IUploadItemsSource {

	/**
	 * Latest count reported for one series, stored in series under its uid.
	 */
	protected class SeriesInfo {

		public int count = 0;
	}

	protected HTML loc;
	protected HTML serv;

	protected ProgressBar prgr;
	protected Label time;
	protected Map<String, SeriesInfo> series;
	/**
	 * filesUploaded counts finished files, fileFrac is the part of the file in flight, and
	 * bytesFrac holds that file's bytes so far.
	 */
	protected int filesToUpload;
	protected double fileFrac;
	protected int filesUploaded;
	protected int filesOnServer;
	/**
	 * timeStarted stays 0 until the first refresh of a batch; timeOutput records when the time
	 * text was last updated.
	 */
	protected long timeStarted;
	protected long timeOutput;
	protected long bytesToUpload;
	protected long bytesFrac;
	protected long bytesUploaded;
	/**
	 * Set once the shown style is applied and never turned back off.
	 */
	protected boolean visible;

	public OptionUploadProgress() {
		series = new HashMap<String, SeriesInfo>();

		filesToUpload = 0;
		fileFrac = 0.0;

		filesUploaded = 0;
		filesOnServer = 0;
		timeStarted = 0;
		timeOutput = 0;

		bytesToUpload = 0;
		bytesFrac = 0;
		bytesUploaded = 0;

		visible = false;

		this.setStylePrimaryName("option-upload-progress-hidden");

		loc = new HTML("0" + Wizard.Msg.uploadProgrLocal());
		loc.setStylePrimaryName("option-progr-font-loc");
		// -1, -1 leaves each child unpositioned, so the four children flow in the order added.
		this.add(loc, -1, -1);

		prgr = new ProgressBar(0.0, 1.0, 0.0);
		prgr.setVisible(false);
		this.add(prgr, -1, -1);

		time = new Label();
		time.setStylePrimaryName("option-progr-time");
		time.setVisible(false);
		this.add(time, -1, -1);

		serv = new HTML("0" + Wizard.Msg.uploadProgrServer());
		serv.setStylePrimaryName("option-progr-font-serv");
		this.add(serv, -1, -1);
	}

	/**
	 * 3725 gives "1 h  2 m", 125 gives "2 m  5 s", 45 gives "45 s", and 3 or less gives the
	 * nearly-finished message. Exactly 3600 falls to the minutes branch as "60 m  0 s".
	 */
	protected static String formatTime(long seconds) {
		if (seconds > 3600) {

			return (seconds / 3600) + " h  " + ((seconds / 60) % 60) + " m";
		} else if (seconds > 60) {

			return (seconds / 60) + " m  " + (seconds % 60) + " s";
		} else if (seconds > 3) {

			return seconds + " s";
		} else {
			return Wizard.Msg.uploadProgrNearlyFinished();
		}
	}

	protected void updateProgressbar() {
		// The bar runs from 0 to the file count: with 5 files, 2 done and the current one at 0.5,
		// it shows 2.5 of 5. The local visible shadows the field and hides the bar and time once
		// every file is done.
		double total = filesToUpload;
		double done = filesUploaded + fileFrac;
		boolean visible = (filesUploaded != filesToUpload);

		prgr.setMaxProgress(total);
		prgr.setVisible(visible);
		prgr.setProgress(done);

		if (timeStarted == 0) {
			timeStarted = timeOutput = System.currentTimeMillis();
		}

		// The estimate refreshes at most once a second. For example, 2,000,000 bytes in 4,000 ms
		// is 500 bytes/ms, so 3,000,000 remaining bytes give 6,000 ms, shown as "6 s".
		if ((System.currentTimeMillis() - timeOutput) > 1000) {
			timeOutput = System.currentTimeMillis();

			long elapsedTime = (timeOutput - timeStarted);
			long remainingBytes = (bytesToUpload - (bytesUploaded + bytesFrac));

			// Skipped until time has passed and some bytes are known, so the rate never divides by
			// zero.
			if (elapsedTime > 0 && (bytesUploaded + bytesFrac) > 0) {
				double bytesPerMilli = ((double) (bytesUploaded + bytesFrac) / (double) elapsedTime);
				double remainingMilli = remainingBytes / bytesPerMilli;
				long remainingSec = (long) (remainingMilli / 1000.0);

				time.setText(formatTime(remainingSec));
			}
		}

		time.setVisible(visible);
		serv.setHTML(filesOnServer + Wizard.Msg.uploadProgrServer());
		loc.setHTML((filesToUpload - filesUploaded) + Wizard.Msg.uploadProgrLocal());
	}

	/**
	 * Adds one file and its size to the batch totals. A size of 0 counts the file without changing
	 * the byte total.
	 */
	public synchronized void addFileToUpload(long size) {
		if (!visible) {
			this.setStylePrimaryName("option-upload-progress");
			visible = true;
		}

		filesToUpload++;
		bytesToUpload += size;
		updateProgressbar();
	}
	
	@Override
	public void announceFiles(int filesCount) {
		if (!visible) {
			this.setStylePrimaryName("option-upload-progress");
			visible = true;
		}

		filesToUpload += filesCount;
		updateProgressbar();
	}

	@Override
	public void updateProgress(double currFrac, long bytes) {
		this.fileFrac = currFrac;
		this.bytesFrac = bytes;

		// A fraction of exactly 1.0 does not refresh. The finished file is counted when
		// updateValues runs, which also folds bytesFrac into bytesUploaded.
		if (fileFrac != 1.0) {
			updateProgressbar();
		}

	}

	@Override
	public boolean updateValues(JSONArray sers) {

		// Each entry with a uid overwrites that series' count, and sum is recomputed over every
		// known series, so series missing from this array keep their earlier counts. If no entry
		// has a uid, sum stays 0 and filesOnServer becomes 0.
		int sum = 0;

		for (int i = 0; i < sers.size(); i++) {
			JSONObject ser = sers.get(i).isObject();

			if (ser != null && ser.containsKey("uid")) {
				String serUid = ser.get("uid").isString().stringValue();
				SeriesInfo serItem = series.get(serUid);

				if (serItem == null)
					series.put(serUid, serItem = new SeriesInfo());

				serItem.count = (int) ser.get("cnt").isNumber().doubleValue();

				// total over all known series
				sum = 0;
				Iterator<SeriesInfo> itrInfos = series.values().iterator();

				while (itrInfos.hasNext()) {
					sum += itrInfos.next().count;
				}
			}
		}

		// Counts one finished file per call, whatever the array holds.
		filesUploaded++;
		filesOnServer = sum;
		fileFrac = 0;
		bytesUploaded += bytesFrac;
		bytesFrac = 0;

		updateProgressbar();

		boolean uplDone = filesUploaded == filesToUpload;

		// The reset comes after the refresh above so the final counts are drawn. filesOnServer and
		// series are kept across batches.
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
	
	/**
	 * Holds the local items and answers the IUploadItemsSource queries; of the calls forwarded to
	 * it, only addLocalItem also touches the progress counters.
	 */
	protected LocalDisplay locDisp = new LocalDisplay();

	@Override
	public void announceFiles(int filesCount, IAllCheckedHandler announceHandler) {
		locDisp.announceFiles(filesCount, announceHandler);
	}

	@Override
	public int getValidItemCount() {
		return locDisp.getValidItemCount();
	}

	@Override
	public LocalItem getValidItem(int i) {
		return locDisp.getValidItem(i);
	}

	@Override
	public void addLocalItem(LocalItem item) {
		locDisp.addLocalItem(item);
		// Counts the item as one file with zero bytes.
		addFileToUpload(0);
	}

	@Override
	public void removeLocalItem(LocalItem item) {
		locDisp.removeLocalItem(item);
	}

	@Override
	public void itemUploaded(int itemsLeft) {
		// Clears the in-flight fraction and bytes and redraws, since 0 is not 1.0.
		updateProgress(0, 0);
	}
}
