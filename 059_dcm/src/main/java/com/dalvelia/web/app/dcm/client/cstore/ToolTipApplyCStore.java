/*
 * Supplies the tooltips for the upload controls from the cstore message bundle. getMultiFiles
 * returns the multi-file text, and each apply method sets the widget's title to its matching
 * message.
 */
package com.dalvelia.web.app.dcm.client.cstore;

import com.google.gwt.event.dom.client.HasAllMouseHandlers;
import com.google.gwt.user.client.ui.UIObject;
import com.dalvelia.web.app.dcm.client.CStoreMsgWrapper;
import com.dalvelia.web.lib.files.client.ITooltipApply;

public class ToolTipApplyCStore implements ITooltipApply
{
	/**
	 * Returns the same text that applyMultiFiles sets as the title.
	 */
	public String getMultiFiles()
	{
		return CStoreMsgWrapper.Msg.uploadTTMultiFiles();
	}
	
	/**
	 * Each apply method needs a widget that is also a UIObject; any other HasAllMouseHandlers
	 * makes the cast throw ClassCastException.
	 */
	public void applyMultiFiles( HasAllMouseHandlers wig )
	{
		((UIObject)wig).setTitle(CStoreMsgWrapper.Msg.uploadTTMultiFiles());
	}
	
	public void applySingleFile( HasAllMouseHandlers wig )
	{
		((UIObject)wig).setTitle(CStoreMsgWrapper.Msg.uploadTTSingleFile());
	}
	
	public void applyFolder(HasAllMouseHandlers wig)
	{
		((UIObject)wig).setTitle(CStoreMsgWrapper.Msg.uploadTTFolder());
	}

	public void applyFolderUnsupported(HasAllMouseHandlers wig)
	{
		((UIObject)wig).setTitle(CStoreMsgWrapper.Msg.uploadTTFolderUnsupported());
	}

	public void applyDragDrop(HasAllMouseHandlers wig)
	{
		((UIObject)wig).setTitle(CStoreMsgWrapper.Msg.uploadTTDragDrop());
	}

	public void applyDragDropUnsupported(HasAllMouseHandlers wig)
	{
		((UIObject)wig).setTitle(CStoreMsgWrapper.Msg.uploadTTDragDropUnsupported());
	}
}
