package com.dalvelia.web.lib.files.client;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.lib.files.client.internal.Uploader;

import org.vectomatic.file.FileUploadExt;

/**
 * A button that lets the user choose files and uploads them.
 */
public class UploadFile extends FlowPanel {

	protected Image icon;
	protected FileUploadExt input;
	protected Uploader uploader;

	/**
	 * @param id names the file input
	 * @param show enabled once files are on the server
	 */
	public UploadFile setFileHandler(String id, ISessionSource source, IUploadProgress progress, IEnableable show,
			ITooltipApply tooltip) {
		uploader = new Uploader(source, progress, show);
		input = createInput(id);
		icon = new Image(getIconUrl());
		icon.setStylePrimaryName("upload-icon");
		icon.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				if (isAvailable())
					input.click();
			}
		});
		applyTooltip(tooltip, icon);
		add(icon);
		add(input);
		return this;
	}

	/**
	 * No Flash is needed for choosing files.
	 */
	public boolean displayMissingFlashWarning() {
		return false;
	}

	protected FileUploadExt createInput(String id) {
		final FileUploadExt in = new FileUploadExt(true);
		in.setName(id);
		in.setVisible(false);
		in.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				uploader.upload(in.getFiles());
				// the same files may be chosen again
				in.getElement().setPropertyString("value", "");
			}
		});
		return in;
	}

	protected boolean isAvailable() {
		return true;
	}

	protected String getIconUrl() {
		return "icons/uploadFiles.png";
	}

	protected void applyTooltip(ITooltipApply tooltip, Image icon) {
		tooltip.applyMultiFiles(icon);
	}
}
