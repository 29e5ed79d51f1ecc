/*
 * Image button whose click runs a newly built WizardClickHandler's mouse-up action. Its picture
 * swaps between a plain and a highlighted image as the pointer enters and leaves. The same object
 * is registered as its own click, over and out handler.
 */
package com.dalvelia.web.app.capture.client.btns;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.capture.client.Capture;
import com.dalvelia.web.app.capture.client.internal.cap.WizardClickHandler;

public class AddKeyFrameBtn extends Image implements ClickHandler,MouseOutHandler,MouseOverHandler {
	/**
	 * Records which image is showing, so repeated over or out events do not set the same URL
	 * again.
	 */
	protected boolean over = false;
	
	public AddKeyFrameBtn() {
		super("btnCaptureMovie_plain.png");
		setTitle(Capture.Msg.Add_key_frame());
		addClickHandler(this);
		addMouseOverHandler(this);
		addMouseOutHandler(this);
	}

	@Override
	public void onClick(ClickEvent sender) {
		WizardClickHandler handCap = new WizardClickHandler();
		// A fresh handler is built on every click, so nothing carries over from one click to the
		// next.
		handCap.onMouseUp(null);
	}
	
	@Override
	public void onMouseOver(MouseOverEvent event) {
		if (!over) {
			setUrl("btnCaptureMovie_over.png");
			over=true;
		}
	}

	@Override
	public void onMouseOut(MouseOutEvent event) {
		if(over) {
			setUrl("btnCaptureMovie_plain.png");
			over=false;
		}
	}
}
