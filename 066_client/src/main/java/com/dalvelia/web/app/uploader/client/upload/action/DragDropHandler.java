/*
 * Reacts to drag events for one DragDropAction. Drag-over and drag-leave swap its icon, and a drop
 * reads the dropped file list and passes it to the LocalHandler. Every handler cancels the default
 * action and stops propagation, so the browser neither opens the dropped file nor lets enclosing
 * elements react.
 */
package com.dalvelia.web.app.uploader.client.upload.action;

import com.google.gwt.dom.client.DataTransfer;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragLeaveHandler;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.user.client.Window;
import com.dalvelia.web.app.uploader.client.upload.local.LocalHandler;

import org.vectomatic.dnd.DataTransferExt;
import org.vectomatic.file.FileList;

public class DragDropHandler implements DropHandler, DragOverHandler,
		DragLeaveHandler
{
	
	protected LocalHandler fH;
	protected DragDropAction ddA;
	
	public DragDropHandler(LocalHandler fH, DragDropAction ddA)
	{
		this.fH = fH;
		this.ddA = ddA;
	}
	
	@Override
	public void onDragOver(DragOverEvent event)
	{
		// Cancelling dragover marks the element as a valid drop target; without it the browser
		// does not fire drop.
		event.preventDefault();
		event.stopPropagation();
		ddA.setValidOver();
	}
	
	@Override
	public void onDragLeave(DragLeaveEvent event)
	{
		event.preventDefault();
		event.stopPropagation();
		ddA.setLeave();
	}
	
	@Override
	public void onDrop(DropEvent event)
	{
		event.preventDefault();
		event.stopPropagation();
		
		DataTransfer dt = event.getDataTransfer();
		
		if(dt == null)
		{
			Window.alert("transfer is null");
			return;
		}
		
		try
		{
			
			// Reinterprets the native transfer object so the file list can be read from it.
			DataTransferExt dte = dt.cast();
			FileList files = dte.getFiles();
			
			fH.addFiles(files);
		}
		catch(Throwable th)
		{
			// Any failure while reading or adding files is shown with its message and the
			// transfer's text data instead of propagating.
			Window.alert(th.getMessage() + "\n\n" + dt.getData("Text"));
			
		}
		// Runs after both success and failure, so the icon always returns to empty after a drop.
		ddA.setLeave();
	}
}
