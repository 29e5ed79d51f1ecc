/*
 * Provides a folder-upload button. setFileHandler adds an icon and a zero-sized FolderUpload input
 * to the panel and wires a change handler that sends chosen files to the LocalHandler. Clicks on
 * the icon or the panel go to one UploadClickHandler, which opens the hidden input's picker.
 * getClickHandler exposes that same handler and returns null before setFileHandler runs.
 */
package com.dalvelia.web.app.uploader.client.upload.action;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.uploader.client.upload.local.LocalHandler;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;

import org.vectomatic.file.FileUploadExt;

public class FolderAction extends VerticalPanel implements HasClickHandlers
{
	
	protected UploadClickHandler upH;
	
	public FolderAction()
	{
		
	}
	
	public FolderAction setFileHandler(LocalHandler fH)
	{
		
		Image img = new Image("icons/uploadFolder.png");
		img.setStylePrimaryName("dropShadowIcon");
		
		FileUploadExt fu = new FolderUpload();
		fu.addChangeHandler(new FileUploadChangeHandler(fu, fH));
		// Zero size hides the input but keeps it in the panel, so click() can still open its
		// picker.
		fu.setSize("0px", "0px");
		
		add(img);
		add(fu);
		
		upH = new UploadClickHandler(fu);
		img.addClickHandler(upH);
		addClickHandler(upH);
		
		img.setTitle(Wizard.Msg.uploadTTFolder());
		
		return this;
	}
	
	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler)
	{
		return addHandler(handler, ClickEvent.getType());
	}
	
	/**
	 * Returns true here; the unsupported variant returns false.
	 */
	public boolean isAvailable()
	{
		return true;
	}
	
	public ClickHandler getClickHandler()
	{
		return upH;
	}
	
}
