/*
 * Shows the log queue as a bar only; the "log" field is taken as a ready fraction, and the text
 * label is cleared on each update.
 */
package com.dalvelia.web.app.ihe.client.monitor.telemetry;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;

public class DispTelemetryLog extends FlowPanel {

    protected StatusBar bar = new StatusBar();
    protected Label txt = new Label();

    public DispTelemetryLog() {
        setStylePrimaryName("telem-item-cpu");

        Label cap;
        add(cap = new Label("Log Queue"));
        cap.setStylePrimaryName("telem-cap");
        bar.setStylePrimaryName("telem-bar");
        txt.setStylePrimaryName("telem-txt");
        add(bar);
        add(txt);
    }

    public void updateTelemetry(JSONObject tel) {
        // Values above 1 are passed on unchanged and widen the bar past 100 percent.
        double frac = tel.get("log").isNumber().doubleValue();

        bar.setFrac(frac);
        txt.setText("");
    }
}
