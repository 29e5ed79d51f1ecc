/*
 * Shows whether storing is enabled, taken from the numeric "sto" field. Clicking the caption
 * requests "info" for source "sto", and the reply is logged to the console. It works like
 * DispTelemetryAllowNew but has two known codes and different wording.
 */
package com.dalvelia.web.app.ihe.client.monitor.telemetry;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.dalvelia.web.app.ihe.client.monitor.comm.IMonitorResponseHander;
import com.dalvelia.web.app.ihe.client.monitor.comm.MonitorRequest;
import com.dalvelia.web.app.ihe.client.monitor.comm.MonitorRequestCallback;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.logging.Level;

public class DispTelemetryAllowStore extends FlowPanel implements ClickHandler, IMonitorResponseHander {

    protected Label txt = new Label();

    public DispTelemetryAllowStore() {
        setStylePrimaryName("telem-item-dcm");

        Label cap;
        add(cap = new Label("Storing: "));
        cap.setStylePrimaryName("telem-cap");
        // Added as a secondary style so that it survives the status styles later set as the
        // primary name.
        txt.addStyleName("telem-txt");
        add(txt);

        cap.addClickHandler(this);
    }

    public void updateTelemetry(JSONObject tel) {
        try {
            double load = tel.get("sto").isNumber().doubleValue();

            // 0 means YES and 1 means NO, and any other number shows Unknown; a missing or
            // non-numeric field lands in the catch and shows N/A.
            if (load == 0.0d) {
            	txt.setText("YES");
            	txt.setStylePrimaryName("status-ok");
            }
            else
            if (load == 1.0d) {
            	txt.setText("NO");
            	txt.setStylePrimaryName("status-error");
            }
            else {
            	txt.setText("Unknown");
            	txt.setStylePrimaryName("status-unknown");
            }
        }
        catch (Throwable th) {
            txt.setText("N/A");
            txt.setStylePrimaryName("status-error");
        }
    }

    @Override
	public void onClick(ClickEvent event) {
		try {
			MonitorRequest.call("info", "src=sto", new MonitorRequestCallback(this));
		}
		catch (RequestException e) {
			ConsoleLog.log(Level.SEVERE, "Request failed: " + e.toString());
		}
	}

    /**
     * IMonitorResponseHander implementation
     */
	@Override
	public void handleSuccess(JSONObject resp) {
		// The reply is only logged; errors and completion are ignored by the empty handlers below.
		ConsoleLog.log(Level.INFO, resp.toString());
	}

	@Override
	public void handleError(Status type) {
	}

	@Override
	public void handleAlways() {
	}
}
