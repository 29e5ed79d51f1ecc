/*
 * Wraps a GWT PushButton that shows a normal icon and a hover icon, with the label as its tooltip.
 * Clicking it sends a preset mask event through EventComm, using the preset fixed at construction
 * and the id last passed to selected(). Until selected() is called, clicks send a null id.
 */
package com.dalvelia.web.app.maskeditor.client.gallery;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PushButton;
import com.dalvelia.web.app.maskeditor.client.EventComm;

public class MaskSideButton {
	protected Image imgNormal, imgHover;
	public PushButton btn;
	protected String id;
	
	public MaskSideButton(final String label, String iconUrl, String iconUrlOver, final String preset) {
		imgNormal = new Image(iconUrl);
		imgHover = new Image(iconUrlOver);
		
		ClickHandler handler = new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// The id field is read when the click happens, not when the handler is built, so
				// each click uses the latest selected() value.
				EventComm.sendPresetMaskEvent(id, preset);
				event.stopPropagation();
				event.preventDefault();
			}
		};
		
		btn = new PushButton(imgNormal, handler);
		btn.getUpHoveringFace().setImage(imgHover);
		btn.setTitle(label);
	}

	public void selected(String id) {
		this.id = id;	
	}
	
	/**
	 * Sets both images and the button to the same square size, for example 32 gives a 32px by 32px
	 * button.
	 */
	public void setSize(int side) {
		imgNormal.setPixelSize(side, side);
		imgHover.setPixelSize(side, side);
		btn.setSize(side+"px", side+"px");
		btn.setPixelSize(side, side);
	}
}
