/*
 * Passes the files chosen in a file input to a LocalHandler each time the input's selection
 * changes.
 */
package com.dalvelia.web.app.uploader.client.upload.action;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.dalvelia.web.app.uploader.client.upload.local.LocalHandler;

import org.vectomatic.file.FileUploadExt;

public class FileUploadChangeHandler implements ChangeHandler
{
	protected FileUploadExt fU;
	protected LocalHandler fH;
	
	public FileUploadChangeHandler(FileUploadExt fU, LocalHandler fH)
	{
		this.fU = fU;
		this.fH = fH;
	}

	@Override
	public void onChange(ChangeEvent event)
	{
		// Reads the input's whole current selection when the event fires, not only the files added
		// since the last change.
		fH.addFiles(fU.getFiles());
	}
}
