/*
 * Variant of DragDropAction whose setFileHandler ignores the LocalHandler and only shows an
 * unsupported icon and tooltip, with no drag handlers, while isSupported reports false.
 */
package com.dalvelia.web.app.uploader.client.upload.action;

import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.uploader.client.upload.local.LocalHandler;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;

public class DragDropActionUnsupported extends DragDropAction
{
	public DragDropActionUnsupported()
	{
		
	}
	
	@Override
	public DragDropAction setFileHandler(LocalHandler fH)
	{
		// A local variable, so the inherited img field stays null.
		Image img = new Image("icons/dragNdropUnsupported.png");
		img.setStylePrimaryName("dragDropContainer");
		add(img);
		img.setTitle(Wizard.Msg.uploadTTDragDropUnsupported());
		return this;
	}
	
	public boolean isSupported()
	{
		return false;
	}
	
}
