/*
 * Button that toggles between an up and a down state on each click, swapping its label and CSS
 * classes and applying the optional text and background colours only while down. If an event name
 * was given, each click also sends that event asynchronously to destination, with a payload from
 * createPayload(), which is the boolean down state by default.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;

public class NeuroToggle extends Button implements ClickHandler {

	private String lblUp;
	private String lblDown;
	private String destination;
	private String event;
	private boolean isDown;
	private String colorDown;
	private String colorBackDown;

	public NeuroToggle(String destination, String event, String lbl) {
		this(destination, event, lbl, lbl);
	}

	public NeuroToggle(String destination, String event, String lblUp, String lblDown) {
		super(lblUp);

		this.lblUp = lblUp;
		this.lblDown = lblDown;
		this.destination = destination;
		this.event = event;

		// Applies the initial up style and label.
		updateStyle();

		addClickHandler(this);
	}

	public void setColorDown(String colorDown) {
		// Takes effect at the next state change, since updateStyle() is not called here.
		this.colorDown = colorDown;
	}

	public void setColorBackDown(String colorBackDown) {
		this.colorBackDown = colorBackDown;
	}

	public boolean isDown() {
		return isDown;
	}

	public void setDown(boolean down) {
		// Returns early when the state is unchanged, so no restyling happens.
		if (isDown == down) return;
		isDown = down;

		updateStyle();
	}

	protected void updateStyle() {
		String style;
		String lbl;

		if (!isDown) {
			style = "gwt-ToggleButton gwt-ToggleButton-up neuro-togglebutton-up";
			lbl = lblUp;
		}
		else {
			style = "gwt-ToggleButton gwt-ToggleButton-down neuro-togglebutton-down";
			lbl = lblDown;
		}

		setStyleName(style);
		setText(lbl);

		if (isDown && colorDown != null)
			getElement().getStyle().setColor(colorDown);
		else
			getElement().getStyle().clearColor();

		if (isDown && colorBackDown != null)
			getElement().getStyle().setBackgroundColor(colorBackDown);
		else
			getElement().getStyle().clearBackgroundColor();
	}

	protected Object createPayload() {
		return isDown();
	}

	@Override
	public void onClick(ClickEvent clickEvent) {
		// The state flips before the payload is built, so the event carries the new state.
		setDown(!isDown);
		if (event == null) return;

		IEvent e = EventManager.getInstance().createEvent(event);
		e.setDestination(destination);
		e.setDiscardInfo(EventDiscardInfo.Single);
		e.setPayload(createPayload());
		e.sendAsync();
	}

}
