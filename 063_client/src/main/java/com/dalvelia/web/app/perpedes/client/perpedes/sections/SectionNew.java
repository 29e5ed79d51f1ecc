/*
 * A section with one button that leaves the current session: a click fires the session-finish
 * request, forgets the session id and shows the Select page with an empty JSON object.
 */
package com.dalvelia.web.app.perpedes.client.perpedes.sections;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONObject;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.perpedes.Button;
import com.dalvelia.web.app.perpedes.client.perpedes.PageDisplayer;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerSessionFinish;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerSessionStart;

public class SectionNew extends Section implements ClickHandler {

	protected Button btn = new Button("btn-new", PerpedesApp.Msg.NewSession(), true);

	public SectionNew(String style) {
		super(style);
		btn.addClickHandler(this);
		add(btn);
	}

	@Override
	public void onClick(ClickEvent event) {
		TriggerSessionFinish.getInstance().triggerRequest();
		// The id is cleared right after the finish request is fired, so later readers such as the
		// report frame URL see null until a new start response stores one.
		TriggerSessionStart.getInstance().setSessionId(null);
		PageDisplayer.getInstance().switchTo(PageDisplayer.Pg.Select, new JSONObject());
	}
}
