/*
 * Opens the file picker of a wrapped FileUploadExt by calling its click() on a click or mouse-up
 * event. The action widgets attach it to a visible icon and panel that front a hidden input.
 */
package com.dalvelia.web.app.uploader.client.upload.action;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;

import org.vectomatic.file.FileUploadExt;

public class UploadClickHandler implements ClickHandler, MouseUpHandler
{
	
	protected FileUploadExt fu;
	
	public UploadClickHandler(FileUploadExt fu)
	{
		this.fu = fu;
	}

	@Override
	public void onClick(ClickEvent event)
	{
		fu.click();
	}
	
	@Override
	public void onMouseUp(MouseUpEvent event)
	{
		fu.click();
		
	}
	
	
	
}
