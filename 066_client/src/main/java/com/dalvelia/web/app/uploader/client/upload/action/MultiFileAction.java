/*
 * Provides a file-upload button. setFileHandler adds an icon and a zero-sized file input, and a
 * change on the input sends the chosen files to the LocalHandler. Clicks on the icon or the panel
 * go to one UploadClickHandler, which opens the picker. The uidField, svDisp and show parameters
 * are not used in this class; the IE and Safari subclasses use them to post a form and apply the
 * server's reply.
 */
package com.dalvelia.web.app.uploader.client.upload.action;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.dalvelia.web.app.uploader.client.upload.IEnableable;
import com.dalvelia.web.app.uploader.client.upload.local.LocalHandler;
import com.dalvelia.web.app.uploader.client.upload.worker.IServerItemsRepresentation;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.app.uploader.client.wizard.steps.ICodeSource;

import org.vectomatic.file.FileUploadExt;

public class MultiFileAction extends VerticalPanel implements HasClickHandlers
{
	
	/**
	 * Set by setFileHandler, and by each subclass's override to its own handler type; null before
	 * that.
	 */
	protected UploadClickHandler upH;
	
	
	public MultiFileAction()
	{
		
	}
	
	public MultiFileAction setFileHandler(LocalHandler fH,
	            ICodeSource uidField, IServerItemsRepresentation svDisp, IEnableable show)
	{
		
		Image img = new Image("icons/uploadFiles.png");
		img.setStylePrimaryName("dropShadowIcon");
		
		FileUploadExt fu = new FileUploadExt();
		fu.addChangeHandler(new FileUploadChangeHandler(fu, fH));
		// Zero size hides the input but keeps it in the panel so its picker can be opened by
		// click().
		fu.setSize("0px", "0px");
		
		
		add(img);
		add(fu);
		
		upH = new UploadClickHandler(fu);
		img.addClickHandler(upH);
		addClickHandler(upH);
		img.setTitle(Wizard.Msg.uploadTTMultiFiles());
		
		return this;
	}


	
	@Override
    public HandlerRegistration addClickHandler(ClickHandler handler)
    {
	    return addHandler(handler,ClickEvent.getType());
    }
	
	/**
	 * Returns the handler that opens the picker, or null before setFileHandler.
	 */
	public ClickHandler getClickHandler()
	{
		return upH;
	}



	
}
