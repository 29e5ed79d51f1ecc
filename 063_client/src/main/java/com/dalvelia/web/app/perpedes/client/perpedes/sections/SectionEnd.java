/*
 * Offers the End session button and chooses the page that follows the server's answer. A click
 * fires the session-end request; this section is registered on that trigger, so handleResponse
 * gets the reply. A missing or "failed" status "s" leads to the Error page, any other status to
 * the Report page, each with the same response; network errors go to the shared error handling.
 */
package com.dalvelia.web.app.perpedes.client.perpedes.sections;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.error.ErrorHandling;
import com.dalvelia.web.app.perpedes.client.perpedes.Button;
import com.dalvelia.web.app.perpedes.client.perpedes.PageDisplayer;
import com.dalvelia.web.app.perpedes.client.trigger.IResponseHandler;
import com.dalvelia.web.app.perpedes.client.trigger.RequestInfo;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerSessionEnd;

/**
 * The SectionEnd offers a button to end the active session.
 */
public class SectionEnd extends Section implements IResponseHandler, ClickHandler {
	protected Button btn;
	
	public SectionEnd(String style) {
		super(style);
		
		TriggerSessionEnd.getInstance().addHandler(this);
		
		btn = new Button("btn-end", PerpedesApp.Msg.EndSession(), true);
		btn.addClickHandler(this);
		
		add(btn);
	}
	
    @Override
    public void onClick(ClickEvent event) {
    	TriggerSessionEnd.getInstance().triggerRequest();
    }
    
	@Override
	public void handleResponse(JSONObject resp) {
		JSONValue valStatus = resp.get("s");
		if (valStatus == null) {
			// Missing status is handled as failed by showing the error page directly.
			PageDisplayer.getInstance().switchTo(PageDisplayer.Pg.Error, resp);
			return;
		}
		// Any status other than "failed", including an unexpected value, falls through to the
		// Report page.
		String status = valStatus.isString().stringValue();
		if ("failed".equals(status)) {
			// Failed status shows the error page directly.
			PageDisplayer.getInstance().switchTo(PageDisplayer.Pg.Error, resp);
			return;
		}
		
		PageDisplayer.getInstance().switchTo(PageDisplayer.Pg.Report, resp);
	}

	@Override
	public void handleError(int status, String reason, RequestInfo reqInfo) {
		ErrorHandling.getInstance().handleNetworkError("End session", status, reason, reqInfo);
	}

}
