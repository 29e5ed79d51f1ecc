/*
 * Base class for the capture toolbar buttons. It sets the label, tooltip and button styles,
 * handles its own clicks, and registers with EventComm to receive capture and movie notifications.
 * Its three notification methods do nothing, so subclasses override only the ones they need.
 */
package com.dalvelia.web.app.capture.client.btns;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.capture.client.EventComm;
import com.dalvelia.web.app.capture.client.ICaptureHandler;

public abstract class CaptureButton extends Button implements ClickHandler,ICaptureHandler {
	public CaptureButton(String label, String title) {
        super(label);
        addClickHandler(this);
        setTitle(title);
        setStylePrimaryName("button");
        addStyleName("gwt-Button");
		EventComm.registerCaptureHandler(this);
	}
	
	@Override
	public void notifyCaptureAvailable(int mov, int fraId, Image image, String docUid) {
		// NOOP
	}

	@Override
	public void notifyCapturesReordered(int mov, int []frameIds) {
		// NOOP
	}

	@Override
	public void notifyMovieUpdate(int mov, String name, int hDim, int vDim, int nrOfFrames, int fps) {
		// NOOP
	}
}
