/*
 * Back button that leaves the current session. A click disables the button, requests the session
 * finish, clears the session id and switches to the Select page with an empty JSON; init enables
 * it again.
 */
package com.dalvelia.web.app.perpedes.client.perpedes.sections;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Image;
import com.dalvelia.web.app.perpedes.client.perpedes.Button;
import com.dalvelia.web.app.perpedes.client.perpedes.PageDisplayer;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerSessionFinish;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerSessionStart;

public class SectionBack extends Section implements ClickHandler {
	protected Button btn;
	
	public SectionBack(String style) {
		super(style);
		
		Image img = new Image("back.svg");
		img.setStylePrimaryName("btn-refresh-img");
		// == compares references, so only the Section.L constant itself gives btn-left; any other
		// string, even one with equal text, gives btn-right.
		btn = new Button((Section.L == style) ? "btn-left" : "btn-right", img, false);
		btn.addHandler(this);
		
		add(btn);
	}

	@Override
	public void onClick(ClickEvent event) {
		btn.setEnabled(false);
		TriggerSessionFinish.getInstance().triggerRequest();
		TriggerSessionStart.getInstance().setSessionId(null);
		PageDisplayer.getInstance().switchTo(PageDisplayer.Pg.Select, new JSONObject());
	}
	
    @Override
    public void init(PageDisplayer.Pg prev, JSONObject jsn) {
    	btn.setEnabled(true);
    }
}
