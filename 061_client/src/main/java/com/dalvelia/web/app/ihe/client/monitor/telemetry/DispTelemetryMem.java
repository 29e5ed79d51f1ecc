/*
 * Shows memory use as a bar plus megabyte text, with "mem" treated as the used fraction and "mea"
 * as the total in MB.
 */
package com.dalvelia.web.app.ihe.client.monitor.telemetry;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;

public class DispTelemetryMem extends FlowPanel {

    protected StatusBar bar = new StatusBar();
    protected Label txt = new Label();

    public DispTelemetryMem() {
        setStylePrimaryName("telem-item-mem");
        Label cap;
        add(cap = new Label("MEM"));
        cap.setStylePrimaryName("telem-cap");
        bar.setStylePrimaryName("telem-bar");
        txt.setStylePrimaryName("telem-txt");
        add(bar);
        add(txt);
    }

    public void updateTelemetry(JSONObject tel) {
        double load = tel.get("mem").isNumber().doubleValue();
        double avai = tel.get("mea").isNumber().doubleValue();

        bar.setFrac(load / 1.0d);
        // Used MB is the fraction times the total, rounded half up, so mem 0.25 and mea 2048 give
        // 512 over the total.
        txt.setText((int) (load * avai + 0.5d) + " / " + avai + " MB");
    }
}
