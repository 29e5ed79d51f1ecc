package com.dalvelia.web.lib.files.client;

import com.google.gwt.event.dom.client.DragDropEventBase;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.lib.files.client.internal.UploadDropHandler;
import com.dalvelia.web.lib.files.client.internal.Uploader;

/**
 * A place to drop files on for upload; its drop handler can serve other widgets (a whole page)
 * too.
 */
public class UploadDrop extends FlowPanel {

	protected Image icon;
	protected UploadDropHandler dropHandler;

	public UploadDrop setFileHandler(String id, ISessionSource source, IUploadProgress progress, IEnableable show,
			ITooltipApply tooltip) {
		icon = new Image("icons/dragNdropEmpty.png");
		icon.setStylePrimaryName("upload-icon");
		add(icon);
		if (isSupported()) {
			dropHandler = new UploadDropHandler(this, new Uploader(source, progress, show));
			addDomHandler(dropHandler, DragOverEvent.getType());
			addDomHandler(dropHandler, DropEvent.getType());
			addDomHandler(dropHandler, DragLeaveEvent.getType());
			tooltip.applyDragDrop(icon);
		} else
			tooltip.applyDragDropUnsupported(icon);
		return this;
	}

	/**
	 * True if the browser can drop files.
	 */
	public boolean isSupported() {
		return DragDropEventBase.isSupported() && isFileReaderSupported();
	}

	/**
	 * Null if dropping is not supported.
	 */
	public UploadDropHandler getDropHandler() {
		return dropHandler;
	}

	/**
	 * Shows that dropping here is possible.
	 */
	public void setValidOver() {
		icon.setUrl("icons/dragNdropFull.png");
	}

	public void setLeave() {
		icon.setUrl("icons/dragNdropEmpty.png");
	}

	private static native boolean isFileReaderSupported() /*-{
		return !!$wnd.FileReader;
	}-*/;
}
