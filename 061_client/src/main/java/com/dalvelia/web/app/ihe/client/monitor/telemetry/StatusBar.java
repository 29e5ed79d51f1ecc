/*
 * Draws a horizontal gauge as an inner panel inside a background panel, with the inner width set
 * as a percentage.
 */
package com.dalvelia.web.app.ihe.client.monitor.telemetry;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.SimplePanel;

public class StatusBar extends FlowPanel {

    protected SimplePanel bgnd = new SimplePanel();
    protected SimplePanel valu = new SimplePanel();

    public StatusBar() {
        bgnd.setStylePrimaryName("st-bng");
        valu.setStylePrimaryName("st-val");
        add(bgnd);
        bgnd.add(valu);
    }

    public void setFrac(double frac) {
        // For example, frac 0.5 sets the width to 50 percent; values are not clamped.
        valu.setWidth(frac * 100.0d + "%");
    }
}
