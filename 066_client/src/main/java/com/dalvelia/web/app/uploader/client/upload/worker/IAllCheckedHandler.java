/*
 * A callback fired once every announced local file has been checked.
 */
package com.dalvelia.web.app.uploader.client.upload.worker;

public interface IAllCheckedHandler {
	public void allFilesChecked();
}
