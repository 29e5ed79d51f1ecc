/*
 * Lets the user reload the worklist. A click disables the button, drops the patient selection on
 * the session-start trigger and fires the worklist-refresh request. The section is registered as a
 * handler of that same trigger, so either the refresh response or an error re-enables the button.
 */
package com.dalvelia.web.app.perpedes.client.perpedes.sections;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.perpedes.client.perpedes.Button;
import com.dalvelia.web.app.perpedes.client.trigger.IResponseHandler;
import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerSessionStart;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerWorklistRefresh;

/**
 * Refresh button that reloads the worklist and stays disabled until the refresh response or error
 * arrives.
 */
public class SectionRefresh extends Section implements ClickHandler, IResponseHandler {

	protected Button btn;

	public SectionRefresh(String style) {
		super(style);
		Image img = new Image("worklist-refresh.svg");
		img.setStylePrimaryName("btn-refresh-img");
		// A section built with style "sec-l" gets the left-side button class; anything else gets
		// the right-side one.
		btn = new Button("sec-l" == style ? "btn-left" : "btn-right", img, false);
		btn.addHandler(this);
		add(btn);

		TriggerWorklistRefresh.getInstance().addHandler(this);
	}

	@Override
	public void onClick(ClickEvent event) {
		btn.setEnabled(false);
		// Both arguments are null, which drops the current selection before the list is reloaded.
		TriggerSessionStart.getInstance().selectPatient(null, null);
		TriggerWorklistRefresh.getInstance().triggerRequest();
	}

	@Override
	public void handleResponse(JSONObject resp) {
		JSONValue statVal = resp.get("s");
		String statStr = statVal.isString().stringValue();
		// The button is enabled again whatever the status; handleError does the same after a
		// transport error.
		btn.setEnabled(true);
	}

	@Override
	public void handleError(int status, String reason, RequestInfo reqInfo) {
		btn.setEnabled(true);
	}
}
