/*
 * Shows CPU load as a bar filled to load divided by available capacity, with text giving the load
 * formatted by QRndDouble.rnd2 over the capacity.
 */
package com.dalvelia.web.app.ihe.client.monitor.telemetry;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;

public class DispTelemetryCpu extends FlowPanel {

    protected StatusBar bar = new StatusBar();
    protected Label txt = new Label();

    public DispTelemetryCpu() {
        setStylePrimaryName("telem-item-cpu");

        Label cap;
        add(cap = new Label("CPU"));
        cap.setStylePrimaryName("telem-cap");
        bar.setStylePrimaryName("telem-bar");
        txt.setStylePrimaryName("telem-txt");
        add(bar);
        add(txt);
    }

    public void updateTelemetry(JSONObject tel) {
        double load = tel.get("cpu").isNumber().doubleValue();
        double avai = tel.get("cpa").isNumber().doubleValue();

        // For example, cpu 1.5 and cpa 4 fill the bar to 0.375; there is no catch, so missing
        // fields throw to the caller.
        bar.setFrac(load / avai);
        txt.setText(QRndDouble.rnd2(load) + " / " + avai);
    }
}
