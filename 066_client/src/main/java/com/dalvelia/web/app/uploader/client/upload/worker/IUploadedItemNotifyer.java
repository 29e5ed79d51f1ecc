/*
 * A callback that reports an uploaded item by its number.
 */
package com.dalvelia.web.app.uploader.client.upload.worker;

public interface IUploadedItemNotifyer {
	public void itemUploaded(int nr);
}
