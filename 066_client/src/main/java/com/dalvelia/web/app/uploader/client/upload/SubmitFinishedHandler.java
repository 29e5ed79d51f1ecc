/*
 * Counts finished uploads down from the given total, passes the remaining count to the notifier if
 * one is set, and enables the show control once the count reaches zero or below; with a total of
 * 3, the third call enables it.
 */
package com.dalvelia.web.app.uploader.client.upload;

import com.dalvelia.web.app.uploader.client.upload.worker.IUploadedItemNotifyer;

/**
 * This class is an auxiliary class for handling
 * the post submit handling events.
 * 
 */
public class SubmitFinishedHandler
{
	protected IEnableable show;
	protected int totalCount;
	protected IUploadedItemNotifyer notifyer;
	
	public SubmitFinishedHandler(IEnableable show, int totalCount, IUploadedItemNotifyer notifyer)
	{
		super();
		this.show = show;
		this.totalCount = totalCount;
		this.notifyer = notifyer;
	}

	public synchronized void uploadFinished()
	{
		totalCount--;
		if (notifyer != null)
		{
			notifyer.itemUploaded(totalCount);
		}
		if (totalCount <= 0)
		{
			show.setEnabled(true);
		}
	}
}
