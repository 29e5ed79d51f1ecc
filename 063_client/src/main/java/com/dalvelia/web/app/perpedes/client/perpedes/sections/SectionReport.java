/*
 * Shows a report page in a borderless frame whose URL is rebuilt each time the page displayer
 * calls init, so it reflects the session active at that moment.
 */
package com.dalvelia.web.app.perpedes.client.perpedes.sections;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.FrameElement;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.Frame;
import com.dalvelia.web.app.perpedes.client.PerpedesApp;
import com.dalvelia.web.app.perpedes.client.common.Host;
import com.dalvelia.web.app.perpedes.client.perpedes.PageDisplayer;
import com.dalvelia.web.app.perpedes.client.trigger.TriggerSessionStart;

public class SectionReport extends Section {

	protected Frame report = new Frame();

	public SectionReport(String style) {
		super(style);
		report.setStylePrimaryName("report");
		Element el = report.getElement();
		((FrameElement) el).setFrameBorder(0);
		add(report);
	}

	@Override
	public void init(PageDisplayer.Pg prev, JSONObject jsn) {
		// With report URL R, session id abc and locale en the frame loads
		// R?sId=abc&locale=en&contentType=text/html; a null session id is appended as the text
		// null.
		report.setUrl(new StringBuilder(String.valueOf(Host.getInstance().getReportUrl())).append("?sId=")
				.append(TriggerSessionStart.getInstance().getSessionId()).append("&locale=").append(PerpedesApp.Msg.Locale()).append("&contentType=text/html").toString());
	}
}
