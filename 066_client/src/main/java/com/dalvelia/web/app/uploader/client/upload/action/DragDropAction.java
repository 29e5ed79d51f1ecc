/*
 * Shows a drop-target icon in a vertical panel and routes drag events to a DragDropHandler that
 * passes dropped files to a LocalHandler. setFileHandler must run first, because it creates the
 * icon and registers one shared handler for drag-over, drop and drag-leave on both the icon and
 * the panel. The handler then calls setValidOver and setLeave to swap the icon between its full
 * and empty images. isSupported returns true here, and the unsupported variant returns false.
 */
package com.dalvelia.web.app.uploader.client.upload.action;

import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragLeaveHandler;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DragOverHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.event.dom.client.HasDragLeaveHandlers;
import com.google.gwt.event.dom.client.HasDragOverHandlers;
import com.google.gwt.event.dom.client.HasDropHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.uploader.client.upload.local.LocalHandler;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;

public class DragDropAction extends VerticalPanel implements
		HasDragOverHandlers, HasDropHandlers, HasDragLeaveHandlers
{
	
	/**
	 * Assigned only in setFileHandler, so setValidOver or setLeave before that call throws a
	 * NullPointerException.
	 */
	protected Image img;
	public DragDropAction()
	{
		
	}
	
	public DragDropAction setFileHandler(LocalHandler fH)
	{
		img = new Image("icons/dragNdropEmpty.png");
		img.setStylePrimaryName("dragDropContainer");
		
		// A single handler instance serves the icon and the panel, so a drag over either one
		// updates the same icon.
		DragDropHandler dHan = new DragDropHandler(fH,this);
		img.addDragOverHandler(dHan);
		img.addDropHandler(dHan);
		img.addDragLeaveHandler(dHan);
		addDragOverHandler(dHan);
		addDropHandler(dHan);
		addDragLeaveHandler(dHan);
		
		add(img);
		img.setTitle(Wizard.Msg.uploadTTDragDrop());
		return this;
		
	}
	
	public void setValidOver()
	{
		img.setUrl("icons/dragNdropFull.png");
	}
	
	public void setLeave()
	{
		img.setUrl("icons/dragNdropEmpty.png");
	}

	/**
	 * These three overrides satisfy the Has*Handlers interfaces by registering on the panel's own
	 * handler manager under each event type.
	 */
	@Override
	public HandlerRegistration addDragLeaveHandler(DragLeaveHandler handler)
	{
		return addHandler(handler, DragLeaveEvent.getType());
	}

	@Override
	public HandlerRegistration addDragOverHandler(DragOverHandler handler)
	{
		return addHandler(handler, DragOverEvent.getType());
	}

	@Override
	public HandlerRegistration addDropHandler(DropHandler handler)
	{
		return addHandler(handler, DropEvent.getType());
	}
	
	public boolean isSupported()
	{
		return true;
	}
}
