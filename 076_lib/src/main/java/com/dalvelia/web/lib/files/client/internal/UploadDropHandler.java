package com.dalvelia.web.lib.files.client.internal;

import com.google.gwt.dom.client.DataTransfer;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragLeaveHandler;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.dalvelia.web.lib.files.client.UploadDrop;

import org.vectomatic.dnd.DataTransferExt;

/**
 * Uploads the files dropped; while files are dragged over, the drop widget shows it.
 */
public class UploadDropHandler implements DragOverHandler, DropHandler, DragLeaveHandler {

	protected UploadDrop drop;
	protected Uploader uploader;

	public UploadDropHandler(UploadDrop drop, Uploader uploader) {
		this.drop = drop;
		this.uploader = uploader;
	}

	@Override
	public void onDragOver(DragOverEvent event) {
		// cancelling dragover lets the browser accept the drop
		event.preventDefault();
		event.stopPropagation();
		drop.setValidOver();
	}

	@Override
	public void onDragLeave(DragLeaveEvent event) {
		event.preventDefault();
		event.stopPropagation();
		drop.setLeave();
	}

	@Override
	public void onDrop(DropEvent event) {
		// keeps the browser from opening the file itself
		event.preventDefault();
		event.stopPropagation();
		drop.setLeave();
		DataTransfer dt = event.getDataTransfer();
		if (dt != null)
			uploader.upload(dt.<DataTransferExt> cast().getFiles());
	}
}
