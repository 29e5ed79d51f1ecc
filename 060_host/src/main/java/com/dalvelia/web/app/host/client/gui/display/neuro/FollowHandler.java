package com.dalvelia.web.app.host.client.gui.display.neuro;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Widget;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;

/**
 * The "Follow" toggle of a display: while on, the server keeps the view at the newest data. Moving
 * the view pauses following; it comes back when the view is left at the end of the data. Switching
 * it off by the toggle ends it until the user switches it on again.
 */
public class FollowHandler {

	protected String destination;
	protected NeuroToggle toggle;
	protected NeuroLabelPanel panel;
	protected NeuroTimeScroller scroller;
	/** Follow state last reported by the server or sent to it. */
	protected boolean isFollow;
	/** Following was switched off by moving the view, not by the user. */
	protected boolean isPaused;

	public FollowHandler(String uiPath) {
		this.destination = uiPath;
		toggle = new NeuroToggle(null, null, "Off", "On");
		toggle.setTitle("Follow the newest data");
		// NeuroToggle has already flipped its state when this handler runs.
		toggle.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				isPaused = false;
				sendFollow(toggle.isDown());
			}
		});
		panel = new NeuroLabelPanel("Follow", toggle);
		panel.setWidth("40px");
	}

	public Widget getWidget() {
		return panel;
	}

	/**
	 * Pauses following while the scroller is dragged or stepped and while the date or time is
	 * edited.
	 */
	public void init(NeuroTimeScroller scroller, NeuroText txtDate, NeuroText txtTime) {
		this.scroller = scroller;
		scroller.setListener(new NeuroTimeScroller.NeuroTimeScrollerListener() {
			@Override
			public void onKnobDragStart() {
				disableFollow();
			}

			@Override
			public void onKnobDragEndUpdated() {
				reEnableFollow();
			}

			@Override
			public void onButtonStart(Button btn) {
				disableFollow();
			}

			@Override
			public void onButtonEnd(Button btn) {
				reEnableFollow();
			}
		});
		FocusHandler focusHandler = new FocusHandler() {
			@Override
			public void onFocus(FocusEvent event) {
				disableFollow();
			}
		};
		txtDate.addFocusHandler(focusHandler);
		txtTime.addFocusHandler(focusHandler);
	}

	/**
	 * Shows the server's follow state.
	 */
	public void updateWidget(boolean follow) {
		isFollow = follow;
		toggle.setDown(follow);
	}

	/**
	 * A disabled toggle cannot be switched and following does not come back by itself.
	 */
	public void setEnabled(boolean enabled) {
		toggle.setEnabled(enabled);
		if (!enabled)
			isPaused = false;
	}

	/**
	 * Pauses following if it is on.
	 */
	public void disableFollow() {
		if (!isFollow)
			return;
		isPaused = true;
		toggle.setDown(false);
		sendFollow(false);
	}

	/**
	 * Resumes a paused following once the view stands at the end of the data.
	 */
	public void reEnableFollow() {
		if (!isPaused || scroller == null || scroller.getCurrentValue() < scroller.getMaxValue())
			return;
		isPaused = false;
		toggle.setDown(true);
		sendFollow(true);
	}

	protected void sendFollow(boolean follow) {
		isFollow = follow;
		IEvent e = EventManager.getInstance().createEvent("follow");
		e.setDestination(destination);
		e.setDiscardInfo(EventDiscardInfo.Single);
		e.setPayload(new JSONString(Boolean.toString(follow)));
		e.sendAsync();
	}

}
