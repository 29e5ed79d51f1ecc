/*
 * Holds the start-session button, enabled only while a patient is selected. The section registers
 * as both change handler and response handler on the session-start trigger. Selection changes
 * toggle the button, and a click fires the start request. The response stores the returned session
 * id and moves to the Monitor page, or to the Error page when the status is missing or "failed".
 */
package com.dalvelia.web.app.perpedes.client.perpedes.sections;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.perpedes.Button;
import com.dalvelia.web.app.perpedes.client.perpedes.PageDisplayer;
import com.dalvelia.web.app.perpedes.client.trigger.IChangeHandler;
import com.dalvelia.web.app.perpedes.client.trigger.IResponseHandler;
import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerSessionStart;

public class SectionStart extends Section implements IChangeHandler, ClickHandler, IResponseHandler {

	protected Button btn;

	public SectionStart(String style) {
		super(style);

		TriggerSessionStart.getInstance().addChangeHandler(this);
		TriggerSessionStart.getInstance().addHandler(this);

		btn = new Button("btn-start", PerpedesApp.Msg.StartSession(), false);
		btn.addClickHandler(this);
		add(btn);
	}

	@Override
	public void onChange(Patient pat) {
		// The button state comes from the trigger's selected id, not from the pat argument, so any
		// null id disables it.
		String id = TriggerSessionStart.getInstance().getSelectedId();
		if (id == null) {
			btn.setEnabled(false);
		} else {
			btn.setEnabled(true);
		}
	}

	@Override
	public void onClick(ClickEvent event) {
		TriggerSessionStart.getInstance().getSelectedId();
		TriggerSessionStart.getInstance().triggerRequest();
	}

	@Override
	public void handleResponse(JSONObject resp) {
		// The session id is stored before the status is checked, so it is kept even when the page
		// then switches to Error.
		JSONValue valSessionId = resp.get("sId");
		if (valSessionId != null) {
			TriggerSessionStart.getInstance().setSessionId(valSessionId.isString().stringValue());
		}

		JSONValue valStatus = resp.get("s");
		if (valStatus == null) {
			PageDisplayer.getInstance().switchTo(PageDisplayer.Pg.Error, resp);
			return;
		}
		String status = valStatus.isString().stringValue();
		if ("failed".equals(status)) {
			PageDisplayer.getInstance().switchTo(PageDisplayer.Pg.Error, resp);
			return;
		}
		PageDisplayer.getInstance().switchTo(PageDisplayer.Pg.Monitor, resp);
	}

	@Override
	public void handleError(int status, String reason, RequestInfo reqInfo) {
		// nothing
	}
}
