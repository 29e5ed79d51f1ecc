/*
 * Builds the upload page: file, folder and drop upload widgets in a horizontal bar, with the
 * progress display and the select-data option below it. All three uploaders get the same progress
 * display, select option and tooltip applier, so every upload path reports into one set of
 * counters. The page also forwards drag-over, drop and drag-leave events on its own element to the
 * drop widget's handler, so files dropped anywhere on the page reach it.
 */
package com.dalvelia.web.app.dcm.client.cstore.upl;

import com.google.gwt.core.client.GWT;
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
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.dcm.client.cstore.CStorePanel;
import com.dalvelia.web.app.dcm.client.cstore.Page;
import com.dalvelia.web.app.dcm.client.cstore.ToolTipApplyCStore;
import com.dalvelia.web.lib.files.client.ITooltipApply;
import com.dalvelia.web.lib.files.client.UploadDrop;
import com.dalvelia.web.lib.files.client.UploadFile;
import com.dalvelia.web.lib.files.client.UploadFolder;

public class PgUpload extends Page implements HasDragOverHandlers, HasDropHandlers, HasDragLeaveHandlers {
	
	
	protected VerticalPanel querysPlane;
	
	
	public PgUpload(CStorePanel sto) {
		
		// One instance of each is created and passed to all three uploaders below.
		OptionUploadProgress optProgr = new OptionUploadProgress(sto.serverState);
		OptionSelectData optPreview = new OptionSelectData(sto);
		
		ITooltipApply toolTip = new ToolTipApplyCStore();
		
		HorizontalPanel hActionPan = new HorizontalPanel();
		hActionPan.setStylePrimaryName("option-white");
		
		// GWT.create lets deferred binding pick the implementation class, and setFileHandler's
		// result is what gets stored. The first argument differs per widget: "uploadFiles",
		// "uploadFolder" or "uploadDrop".
		final UploadFile mA = ((UploadFile)GWT.create(UploadFile.class)).setFileHandler("uploadFiles", sto.codeSource, optProgr, optPreview,
				toolTip);
		final UploadFolder fA = ((UploadFolder)GWT.create(UploadFolder.class)).setFileHandler("uploadFolder", sto.codeSource, optProgr,
				optPreview, toolTip);
		final UploadDrop dA = ((UploadDrop)GWT.create(UploadDrop.class)).setFileHandler("uploadDrop", sto.codeSource, optProgr, optPreview,
				toolTip);
		
		hActionPan.add(mA);
		hActionPan.add(fA);
		hActionPan.add(dA);
		
		mA.setStylePrimaryName("align-left");
		fA.setStylePrimaryName("align-center");
		dA.setStylePrimaryName("align-right");
		
		// The fixed offsets stack the widgets in one column at x 0: the action bar at 50 px,
		// progress at 250 px and the select option at 375 px.
		add(hActionPan, 0, 50);
		
		add(optProgr, 0, 250);
		add(optPreview, 0, 375);
		
		
		// The same handler object is registered for all three drag event types.
		addDragOverHandler(dA.getDropHandler());
		addDropHandler(dA.getDropHandler());
		addDragLeaveHandler(dA.getDropHandler());
		
		
	}

	@Override
	public HandlerRegistration addDragOverHandler(DragOverHandler handler) {
		// addDomHandler binds the handler directly to this page's DOM element for the given event
		// type.
		return addDomHandler(handler, DragOverEvent.getType());
	}


	@Override
	public HandlerRegistration addDropHandler(DropHandler handler) {
		return addDomHandler(handler, DropEvent.getType());
	}


	@Override
	public HandlerRegistration addDragLeaveHandler(DragLeaveHandler handler) {
		return addDomHandler(handler, DragLeaveEvent.getType());
	}
	
	
}
