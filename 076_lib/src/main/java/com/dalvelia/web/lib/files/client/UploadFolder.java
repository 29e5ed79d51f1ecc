package com.dalvelia.web.lib.files.client;

import com.google.gwt.user.client.ui.Image;

import org.vectomatic.file.FileUploadExt;

/**
 * A button that lets the user choose a folder and uploads all files in it (where the browser can
 * choose folders).
 */
public class UploadFolder extends UploadFile {

	@Override
	public UploadFolder setFileHandler(String id, ISessionSource source, IUploadProgress progress, IEnableable show,
			ITooltipApply tooltip) {
		super.setFileHandler(id, source, progress, show, tooltip);
		return this;
	}

	@Override
	public boolean isAvailable() {
		return isDirectorySupported();
	}

	@Override
	protected FileUploadExt createInput(String id) {
		FileUploadExt in = super.createInput(id);
		in.getElement().setAttribute("webkitdirectory", "");
		return in;
	}

	@Override
	protected String getIconUrl() {
		return "icons/uploadFolder.png";
	}

	@Override
	protected void applyTooltip(ITooltipApply tooltip, Image icon) {
		if (isAvailable())
			tooltip.applyFolder(icon);
		else
			tooltip.applyFolderUnsupported(icon);
	}

	private static native boolean isDirectorySupported() /*-{
		return "webkitdirectory" in $doc.createElement("input");
	}-*/;
}
