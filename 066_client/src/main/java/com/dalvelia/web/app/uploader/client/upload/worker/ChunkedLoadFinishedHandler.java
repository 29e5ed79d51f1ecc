/*
 * Removes one local item from the upload source when its chunked upload reports that loading has
 * finished.
 */
package com.dalvelia.web.app.uploader.client.upload.worker;

import com.dalvelia.web.app.uploader.client.upload.local.LocalItem;

public class ChunkedLoadFinishedHandler {
	protected IUploadItemsSource localDisplay;
	protected LocalItem li;
	
	public ChunkedLoadFinishedHandler(IUploadItemsSource localDisplay, LocalItem li) {
		this.localDisplay = localDisplay;
		this.li = li;
	}
	
	public void finishedLoading() {
		localDisplay.removeLocalItem(li);
	}
}
