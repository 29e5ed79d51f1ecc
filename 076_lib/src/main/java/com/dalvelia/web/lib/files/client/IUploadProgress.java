package com.dalvelia.web.lib.files.client;

import com.google.gwt.json.client.JSONArray;

/**
 * Shows the progress of the uploads.
 */
public interface IUploadProgress {

	/**
	 * A file of the size is going to be uploaded; called before it is sent.
	 */
	public void addFileToUpload(long size);

	public void announceFiles(int filesCount);

	/**
	 * @param currFrac the share of the current file sent
	 * @param bytes the bytes of the current file sent
	 */
	public void updateProgress(double currFrac, long bytes);

	/**
	 * A file is uploaded; the series the server stored it in.
	 *
	 * @return true if it was the last file announced
	 */
	public boolean updateValues(JSONArray sers);

	public void itemUploaded(int itemsLeft);
}
