/*
 * Variant of FolderAction whose setFileHandler shows only an unsupported icon with a fixed tooltip
 * and no input, while isAvailable reports false and getClickHandler stays null.
 */
package com.dalvelia.web.app.uploader.client.upload.action;

import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.uploader.client.upload.local.LocalHandler;

public class FolderActionUnsupported extends FolderAction
{
	public FolderActionUnsupported()
	{
		
	}
	
	@Override
	public FolderAction setFileHandler(LocalHandler fH)
	{
		Image img = new Image("icons/uploadFolderUnsupported.png");
		img.setStylePrimaryName("dropShadowIcon");
		add(img);
		img.setTitle("Convenient folder upload is only supported with Google Chrome browser.");
		return this;
	}
	
	@Override
	public boolean isAvailable()
	{
		return false;
	}
	
}
