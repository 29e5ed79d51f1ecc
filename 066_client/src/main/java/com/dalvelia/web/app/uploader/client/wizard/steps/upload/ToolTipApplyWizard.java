/*
 * Supplies the wizard's localized tooltip texts to the upload actions. Supported features get a
 * hover tooltip through ToolTipHandler. Unsupported folder and drag-and-drop features only set the
 * widget's title attribute, so the widget passed must also be a UIObject, or the cast throws
 * ClassCastException.
 */
package com.dalvelia.web.app.uploader.client.wizard.steps.upload;

import com.google.gwt.event.dom.client.HasAllMouseHandlers;
import com.google.gwt.user.client.ui.UIObject;
import com.dalvelia.web.app.uploader.client.ToolTipHandler;
import com.dalvelia.web.app.uploader.client.wizard.Wizard;
import com.dalvelia.web.lib.files.client.ITooltipApply;

public class ToolTipApplyWizard implements ITooltipApply {

	public String getMultiFiles() {
		return Wizard.Msg.uploadTTMultiFiles();
	}

	public void applyMultiFiles(HasAllMouseHandlers wig) {
		ToolTipHandler.simpleToolTip(wig, Wizard.Msg.uploadTTMultiFiles());
	}

	public void applySingleFile(HasAllMouseHandlers wig) {
		ToolTipHandler.simpleToolTip(wig, Wizard.Msg.uploadTTSingleFile());
	}

	public void applyFolder(HasAllMouseHandlers wig) {
		ToolTipHandler.simpleToolTip(wig, Wizard.Msg.uploadTTFolder());
	}

	public void applyFolderUnsupported(HasAllMouseHandlers wig) {
		((UIObject)wig).setTitle(Wizard.Msg.uploadTTFolderUnsupported());
	}

	public void applyDragDrop(HasAllMouseHandlers wig) {
		ToolTipHandler.simpleToolTip(wig, Wizard.Msg.uploadTTDragDrop());
	}

	public void applyDragDropUnsupported(HasAllMouseHandlers wig) {
		((UIObject)wig).setTitle(Wizard.Msg.uploadTTDragDropUnsupported());
	}
}
