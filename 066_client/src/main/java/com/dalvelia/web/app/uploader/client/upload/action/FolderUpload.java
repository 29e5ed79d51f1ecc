/*
 * File input that asks the browser for directory selection by setting the element's
 * webkitdirectory property through native JavaScript.
 */
package com.dalvelia.web.app.uploader.client.upload.action;

import com.google.gwt.dom.client.Element;

import org.vectomatic.file.FileUploadExt;

public class FolderUpload extends FileUploadExt
{
	public FolderUpload()
	{
		super(true);
		setFolderSelect(true);
	}
	
	public void setFolderSelect(boolean value)
	{
		setFolderSelect(getElement(), value);
	}
	
	/**
	 * Writes the property straight onto the DOM element, because the input widget offers no setter
	 * for it.
	 */
	private final static native void setFolderSelect(Element element,
	            boolean value) /*-{
	               element.webkitdirectory = value;
	}-*/;
}
