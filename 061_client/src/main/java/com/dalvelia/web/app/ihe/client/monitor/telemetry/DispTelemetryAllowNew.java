/*
 * Shows the numeric "new" state as a coloured word. Clicking the caption sends an "info" request
 * for source "new" with this object as the response handler. The reply is only written to the
 * console log.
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

public class DispTelemetryAllowNew extends FlowPanel implements ClickHandler, IMonitorResponseHander {

    protected Label txt = new Label();

    public DispTelemetryAllowNew() {
        setStylePrimaryName("telem-item-dcm");

        Label cap;
        add(cap = new Label("Dcm-Srv: "));
        cap.setStylePrimaryName("telem-cap");
        // addStyleName rather than setStylePrimaryName, so "telem-txt" stays on the label while
        // updateTelemetry swaps status styles in as the primary name.
        txt.addStyleName("telem-txt");
        add(txt);

        // Only the caption reacts to clicks, not the status text.
        cap.addClickHandler(this);
    }

    public void updateTelemetry(JSONObject tel) {
        try {
            // A missing key or a non-number makes get or isNumber yield null; the resulting
            // exception is caught below and N/A is shown.
            double load = tel.get("new").isNumber().doubleValue();

            // Codes are 0 Running, 1 Halted and 2 Stopped; any other number, such as 3 or 0.5,
            // shows Unknown.
            if (load == 0.0d) {
            	txt.setText("Running");
            	txt.setStylePrimaryName("status-ok");
            }
            else
            if (load == 1.0d) {
            	txt.setText("Halted");
            	txt.setStylePrimaryName("status-warning");
            }
            else
            if (load == 2.0d) {
            	txt.setText("Stopped");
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
			// The request is fire-and-forget; only a failure to send it is logged here.
			MonitorRequest.call("info", "src=new", new MonitorRequestCallback(this));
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
		ConsoleLog.log(Level.INFO, resp.toString());
	}

	@Override
	public void handleError(Status type) {
	}

	@Override
	public void handleAlways() {
	}
}
