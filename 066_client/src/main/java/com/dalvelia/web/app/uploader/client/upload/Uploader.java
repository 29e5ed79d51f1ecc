/*
 * Entry point that builds the upload page as a vertical stack of rows: the info text and code
 * field, the file selection actions, the local display, the server display, and the submit and
 * show buttons. The code field, the first action and both button handlers share the same server
 * display and show button. The whole stack sits in a drop panel that gets drag handlers only when
 * drag and drop is supported. The panel is then added to the host page element uploadContainer.
 */
package com.dalvelia.web.app.uploader.client.upload;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.uploader.client.upload.action.DragDropAction;
import com.dalvelia.web.app.uploader.client.upload.action.DragDropHandler;
import com.dalvelia.web.app.uploader.client.upload.action.FolderAction;
import com.dalvelia.web.app.uploader.client.upload.action.MultiFileAction;
import com.dalvelia.web.app.uploader.client.upload.local.LocalDisplay;
import com.dalvelia.web.app.uploader.client.upload.local.LocalHandler;
import com.dalvelia.web.app.uploader.client.upload.server.ServerDisplay;

import org.vectomatic.dnd.DropPanel;

/**
 * Entry point classes define <code>onModuleLoad()</code>.
 */
public class Uploader implements EntryPoint
{
	private static final String SERVER_ERROR = "An error occurred while "
		+ "attempting to contact the server. Please check your network "
		+ "connection and try again.";

	/**
	 * This is the entry point method.
	 */
	public void onModuleLoad()
	{
		LocalDisplay localDisplay = new LocalDisplay();
		localDisplay.setHeight("250px");
		
		ServerDisplay serverDisplay = new ServerDisplay();
		serverDisplay.setHeight("200px");

		final ShowAction show = new ShowAction();
		// The button is already disabled, so this call changes nothing and starts no blink.
		show.setEnabled(false);

		HTML info = new HTML("If you already have a code you may enter the code here. Otherwise<BR> upload data below, your new code will be generated automatically.");
		info.setStylePrimaryName("uploader-info");

		final UidField uidField = new UidField(serverDisplay, show);
		uidField.setStylePrimaryName("uploader-uidfield");
		
		final SubmitAction submit = new SubmitAction();
		
		final VerticalPanel vPan = new VerticalPanel();
		vPan.setStylePrimaryName("uploader-frame");

		final HorizontalPanel hUidPan = new HorizontalPanel();
		hUidPan.setStylePrimaryName("uploader-slot");
		hUidPan.setWidth("100%");
		
		info.setWidth("100%");
		info.setHeight("100%");
		
		hUidPan.add(info);
		hUidPan.setCellWidth(info, "100%");
		hUidPan.add(uidField);
		hUidPan.setCellHorizontalAlignment(uidField, HasHorizontalAlignment.ALIGN_RIGHT);
		
		vPan.add(hUidPan);
		
		HorizontalPanel hActionPan = new HorizontalPanel();
		hActionPan.setStylePrimaryName("uploader-slot");
		hActionPan.setWidth("100%");

		// One LocalHandler, tied to the submit button, serves all three file actions and the drop
		// handler.
		LocalHandler fH = new LocalHandler(localDisplay, submit);

		// GWT.create picks each action class by deferred binding, so the chosen implementation can
		// differ per browser.
		hActionPan.add(((MultiFileAction) GWT.create(MultiFileAction.class)).setFileHandler(fH, uidField, serverDisplay, show));
		//if supported, add folder action
		hActionPan.add(((FolderAction) GWT.create(FolderAction.class)).setFileHandler(fH));
		//if supported, add draganddrop action
		hActionPan.add(((DragDropAction) GWT.create(DragDropAction.class)).setFileHandler(fH));

		vPan.add(hActionPan);
		
		// Index 2 is the third widget added above; the cast holds only while setFileHandler
		// returns the action itself and the add order stays the same.
		DragDropAction ddA = (DragDropAction) hActionPan.getWidget(2);
		
		HorizontalPanel hDataPan = new HorizontalPanel();
		hDataPan.setStylePrimaryName("uploader-slot");
		hDataPan.setWidth("100%");
		hDataPan.add(localDisplay);
		vPan.add(hDataPan);
		
		HorizontalPanel hServerPan = new HorizontalPanel();
		hServerPan.setStylePrimaryName("uploader-slot");
		
		hServerPan.setWidth("100%");
		hServerPan.add(serverDisplay);
		vPan.add(hServerPan);

		HorizontalPanel hButtonPan = new HorizontalPanel();
		hButtonPan.setStylePrimaryName("uploader-slot");
		hButtonPan.setWidth("100%");
		
		submit.addClickHandler(new SubmitHandler(
				localDisplay, uidField, serverDisplay, submit, show)
		);
		hButtonPan.add(submit);
		
		// ShowHandler reads the code through UidField.getText, so the opened page gets the code
		// only once it is verified.
		show.addClickHandler(new ShowHandler(uidField, show));
		hButtonPan.add(show);
		
		vPan.add(hButtonPan);
		
		DropPanel dragDropPanel = new DropPanel();
		dragDropPanel.setHeight("100%");
		
		// Without support, the panel still wraps the page but reacts to no drag events.
		if(ddA.isSupported()){
			DragDropHandler ddH = new DragDropHandler(fH,ddA);
			dragDropPanel.addDragOverHandler(ddH);
			dragDropPanel.addDropHandler(ddH);
			dragDropPanel.addDragLeaveHandler(ddH);
		}

		dragDropPanel.add(vPan);

		// The host page must contain an element with id uploadContainer; RootPanel.get returns
		// null otherwise.
		RootPanel.get("uploadContainer").add(dragDropPanel);
	}
	
}
