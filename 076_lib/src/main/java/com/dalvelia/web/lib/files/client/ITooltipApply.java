package com.dalvelia.web.lib.files.client;

import com.google.gwt.event.dom.client.HasAllMouseHandlers;

/**
 * Gives the upload widgets their tooltips.
 */
public interface ITooltipApply {

	public void applyMultiFiles(HasAllMouseHandlers wig);

	public void applyFolder(HasAllMouseHandlers wig);

	public void applyFolderUnsupported(HasAllMouseHandlers wig);

	public void applyDragDrop(HasAllMouseHandlers wig);

	public void applyDragDropUnsupported(HasAllMouseHandlers wig);
}
