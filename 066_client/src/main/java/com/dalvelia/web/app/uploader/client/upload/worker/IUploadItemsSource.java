/*
 * The upload source of local files: files are announced, added after checking, read back by index
 * among the valid ones, and removed when sent.
 */
package com.dalvelia.web.app.uploader.client.upload.worker;

import com.dalvelia.web.app.uploader.client.upload.local.LocalItem;

public interface IUploadItemsSource {
	public int getValidItemCount();
	public LocalItem getValidItem(int nr);
	public void removeLocalItem(LocalItem li);
	public void announceFiles(int count, IAllCheckedHandler handler);
	public void addLocalItem(LocalItem li);
}
